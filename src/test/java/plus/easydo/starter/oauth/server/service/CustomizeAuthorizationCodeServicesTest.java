/*
 * Exercises the authorization code service against the live context. Codes must be 12 characters
 * long, be reused for the same authentication, and come back with the client, redirect parameter,
 * user name and authorities intact. Each code can be consumed only once, including under
 * concurrent calls.
 */
package plus.easydo.starter.oauth.server.service;

import static org.junit.jupiter.api.Assertions.*;

import java.util.*;
import java.util.concurrent.*;

import javax.annotation.Resource;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.authority.AuthorityUtils;
import org.springframework.security.core.userdetails.User;
import org.springframework.security.oauth2.common.exceptions.InvalidGrantException;
import org.springframework.security.oauth2.provider.OAuth2Authentication;
import org.springframework.security.oauth2.provider.OAuth2Request;

import plus.easydo.starter.oauth.server.properties.Oauth2ServerProperties;

@SpringBootTest
class CustomizeAuthorizationCodeServicesTest {

	private static final String REDIRECT_URI = "http://localhost/callback";

	@Resource
	CustomizeAuthorizationCodeServices codeServices;

	@Resource
	Oauth2ServerProperties properties;

	@ParameterizedTest
	@ValueSource(booleans = {false, true})
	void codeIsReusedForTheSameAuthenticationAndConsumedOnce(boolean enableFastJsonSerializer) {
		// Runs once per serializer choice by flipping the shared properties bean; the fastjson
		// path must still restore the user name and roles.
		properties.setEnableFastJsonSerializer(enableFastJsonSerializer);
		String code = codeServices.createAuthorizationCode(authentication("user"));
		assertEquals(12, code.length());
		assertEquals(code, codeServices.createAuthorizationCode(authentication("user")));
		// A different user name yields a different code, so reuse is keyed on the authentication,
		// not only on the client.
		assertNotEquals(code, codeServices.createAuthorizationCode(authentication("other")));

		OAuth2Authentication consumed = codeServices.consumeAuthorizationCode(code);
		assertEquals("test-client", consumed.getOAuth2Request().getClientId());
		assertEquals(REDIRECT_URI, consumed.getOAuth2Request().getRequestParameters().get("redirect_uri"));
		assertEquals("user", consumed.getName());
		assertEquals(Set.of("ROLE_USER"), AuthorityUtils.authorityListToSet(consumed.getAuthorities()));
		// A second consume and an unknown code both raise InvalidGrantException rather than
		// returning null.
		assertThrows(InvalidGrantException.class, () -> codeServices.consumeAuthorizationCode(code));
		assertThrows(InvalidGrantException.class, () -> codeServices.consumeAuthorizationCode("unknown-code"));
	}

	@Test
	void concurrentCallsConsumeACodeOnce() throws Exception {
		String code = codeServices.createAuthorizationCode(authentication("user"));
		// The barrier holds all eight callers until each is ready, so the consumes overlap as
		// closely as the pool allows; exactly one may succeed.
		CyclicBarrier together = new CyclicBarrier(8);
		Callable<Object> consume = () -> {
			together.await();
			return codeServices.consumeAuthorizationCode(code);
		};
		int redeemed = 0;
		for (Future<Object> call : Executors.newFixedThreadPool(8).invokeAll(Collections.nCopies(8, consume))) {
			try {
				call.get();
				redeemed++;
			} catch (ExecutionException e) {
				// Every losing call must fail with InvalidGrantException; any other error fails
				// the test.
				assertInstanceOf(InvalidGrantException.class, e.getCause());
			}
		}
		assertEquals(1, redeemed);
	}

	private static OAuth2Authentication authentication(String username) {
		// The principal is a full User object while the fastjson path restores only its name, so
		// the assertions check getName rather than the principal itself.
		OAuth2Request request = new OAuth2Request(Map.of("redirect_uri", REDIRECT_URI), "test-client", null, true,
				Set.of("all"), null, REDIRECT_URI, Set.of("code"), null);
		User user = new User(username, "", AuthorityUtils.createAuthorityList("ROLE_USER"));
		return new OAuth2Authentication(request, new UsernamePasswordAuthenticationToken(user, null, user.getAuthorities()));
	}
}

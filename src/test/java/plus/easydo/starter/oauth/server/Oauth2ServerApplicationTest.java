/*
 * End-to-end checks through MockMvc against the full application context. A user signs in by form
 * login, that session calls the authorize endpoint, the code is cut from the redirect, and the
 * token endpoint is called with HTTP Basic client credentials. The error cases check that token
 * failures come back as a JSON body with a message field.
 */
package plus.easydo.starter.oauth.server;

import static org.hamcrest.Matchers.*;
import static org.junit.jupiter.api.Assertions.*;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestBuilders.formLogin;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.httpBasic;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.*;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.*;

import javax.annotation.Resource;

import org.junit.jupiter.api.Test;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultActions;

@SpringBootTest
@AutoConfigureMockMvc
class Oauth2ServerApplicationTest {

	private static final String REDIRECT_URI = "http://localhost:8080/oauthUtil";

	@Resource
	MockMvc mvc;

	@Test
	void oauthUtilPageIsShown() throws Exception {
		mvc.perform(get("/oauthUtil").session(signIn())).andExpect(status().isOk())
				.andExpect(content().string(containsString("/oauth/authorize?response_type=code&client_id=client")));
	}

	@Test
	void authorizeRedirectsWithTheSameStoredCode() throws Exception {
		MockHttpSession session = signIn();
		String code = authorize(session);
		// A second authorize in the same session is expected to return the same code, not a fresh
		// one.
		assertEquals(code, authorize(session));
	}

	@Test
	void codeIsTradedForAnAccessTokenOnlyOnce() throws Exception {
		// The same form is posted twice: the first exchange returns a token, and the second finds
		// the code already consumed and must answer 400.
		String form = "grant_type=authorization_code&redirect_uri=" + REDIRECT_URI + "&code=" + authorize(signIn());
		token(form).andExpect(status().isOk()).andExpect(jsonPath("$.access_token").isNotEmpty());
		token(form).andExpect(status().isBadRequest()).andExpect(jsonPath("$.message", startsWith("请求类型或参数错误:")));
	}

	@Test
	void tokenErrorsComeBackAsDataResult() throws Exception {
		token("grant_type=password&username=user&password=wrong").andExpect(status().isBadRequest()).andExpect(jsonPath("$.message").value("账号或密码错误"));
		token("grant_type=unknown").andExpect(jsonPath("$.message").value("不支持的验证方式"));
	}

	private MockHttpSession signIn() throws Exception {
		// The session comes from the login request, so the authenticated security context carries
		// into the later requests.
		return (MockHttpSession) mvc.perform(formLogin().user("user").password("123456")).andReturn().getRequest().getSession();
	}

	private String authorize(MockHttpSession session) throws Exception {
		String location = mvc.perform(get("/oauth/authorize").session(session).param("response_type", "code")
				.param("client_id", "client").param("redirect_uri", REDIRECT_URI)).andReturn().getResponse().getRedirectedUrl();
		assertTrue(location.startsWith(REDIRECT_URI + "?code="), location);
		// Skips the redirect URI plus the six characters of ?code=; anything after the code would
		// stay in the result.
		return location.substring(REDIRECT_URI.length() + 6);
	}

	private ResultActions token(String form) throws Exception {
		return mvc.perform(post("/oauth/token").with(httpBasic("client", "secret"))
				.contentType(MediaType.APPLICATION_FORM_URLENCODED).content(form));
	}
}

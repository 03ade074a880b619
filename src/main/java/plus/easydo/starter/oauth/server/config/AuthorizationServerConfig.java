/*
 * Sets up the OAuth2 authorization server: one in-memory client, the password grant checked
 * against the application's authentication manager, authorization codes handled by the injected
 * code service, and token endpoint errors passed through the custom exception translator. The
 * nested web security class has no overrides, so it keeps the adapter's default login for every
 * other request, and the authorize endpoint relies on that login to know the user.
 */
package plus.easydo.starter.oauth.server.config;

import javax.annotation.Resource;

import org.springframework.context.annotation.Configuration;
import org.springframework.security.config.annotation.authentication.configuration.AuthenticationConfiguration;
import org.springframework.security.config.annotation.web.configuration.WebSecurityConfigurerAdapter;
import org.springframework.security.oauth2.config.annotation.configurers.ClientDetailsServiceConfigurer;
import org.springframework.security.oauth2.config.annotation.web.configuration.AuthorizationServerConfigurerAdapter;
import org.springframework.security.oauth2.config.annotation.web.configuration.EnableAuthorizationServer;
import org.springframework.security.oauth2.config.annotation.web.configurers.AuthorizationServerEndpointsConfigurer;

import plus.easydo.starter.oauth.server.exception.CustomizeOauth2WebResponseExceptionTranslator;
import plus.easydo.starter.oauth.server.service.CustomizeAuthorizationCodeServices;

/**
 * <p> 授权服务配置:内存中的 client,授权码存 redis,异常转为 DataResult </p>
 *
 */
@Configuration
@EnableAuthorizationServer
public class AuthorizationServerConfig extends AuthorizationServerConfigurerAdapter {

	@Resource
	CustomizeAuthorizationCodeServices customizeAuthorizationCodeServices;

	@Resource
	AuthenticationConfiguration authenticationConfiguration;

	@Override
	public void configure(ClientDetailsServiceConfigurer clients) throws Exception {
		// The noop prefix makes the client secret compare as plain text; authorize requests must
		// send this exact redirect URI, and autoApprove skips the consent page so authorize
		// redirects straight back with a code.
		clients.inMemory().withClient("client").secret("{noop}secret")
				.authorizedGrantTypes("authorization_code", "password")
				.redirectUris("http://localhost:8080/oauthUtil").scopes("all").autoApprove(true);
	}

	@Override
	public void configure(AuthorizationServerEndpointsConfigurer endpoints) throws Exception {
		endpoints.authenticationManager(authenticationConfiguration.getAuthenticationManager())
				.authorizationCodeServices(customizeAuthorizationCodeServices)
				.exceptionTranslator(new CustomizeOauth2WebResponseExceptionTranslator());
	}

	/**
	 * 其余请求需登录:表单登录,用户见 spring.security.user
	 */
	@Configuration
	static class WebSecurityConfig extends WebSecurityConfigurerAdapter {
	}
}

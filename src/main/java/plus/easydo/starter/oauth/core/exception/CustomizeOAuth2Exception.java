/*
 * OAuth2Exception subclass that only passes a message, and optionally a cause, through to the
 * parent constructors.
 */
package plus.easydo.starter.oauth.core.exception;

import org.springframework.security.oauth2.common.exceptions.OAuth2Exception;

/**
 * <p> 自定义 oauth2 异常 </p>
 *
 */
public class CustomizeOAuth2Exception extends OAuth2Exception {

	public CustomizeOAuth2Exception(String msg) {
		super(msg);
	}

	public CustomizeOAuth2Exception(String msg, Throwable t) {
		super(msg, t);
	}
}

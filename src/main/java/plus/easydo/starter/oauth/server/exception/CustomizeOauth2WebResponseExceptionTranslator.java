/*
 * Turns any exception raised on the OAuth2 endpoints into an HTTP response whose body is a
 * DataResult failure rather than the standard OAuth2 error JSON. translate picks the first
 * security-related throwable from the cause chain. It then chooses a CustomizeOAuth2Exception with
 * a Chinese message based on that throwable's type, and for invalid grants also on its message
 * text. It passes the result to handleOauth2Exception, which sets the status, the JSON content
 * type and, where needed, a WWW-Authenticate header.
 */
package plus.easydo.starter.oauth.server.exception;

import java.util.Arrays;

import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.authentication.InternalAuthenticationServiceException;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.oauth2.common.DefaultThrowableAnalyzer;
import org.springframework.security.oauth2.common.OAuth2AccessToken;
import org.springframework.security.oauth2.common.exceptions.InsufficientScopeException;
import org.springframework.security.oauth2.common.exceptions.InvalidGrantException;
import org.springframework.security.oauth2.common.exceptions.OAuth2Exception;
import org.springframework.security.oauth2.common.exceptions.UnsupportedGrantTypeException;
import org.springframework.security.oauth2.provider.error.WebResponseExceptionTranslator;
import org.springframework.security.web.util.ThrowableAnalyzer;
import org.springframework.web.HttpRequestMethodNotSupportedException;

import plus.easydo.core.result.DataResult;
import plus.easydo.starter.oauth.core.exception.CustomizeOAuth2Exception;

/**
 * oauth2 异常拦截转换
 *
 */
public class CustomizeOauth2WebResponseExceptionTranslator implements WebResponseExceptionTranslator<OAuth2Exception> {

	/**
	 * 不支持当前验证方式
	 */
	private static final String UNSUPPORTED_GRANT_TYPE = "Unsupported grant type";
	/**
	 * 账号或密码错误
	 */
	private static final String BAD_CREDENTIALS = "Bad credentials";

	private final ThrowableAnalyzer throwableAnalyzer = new DefaultThrowableAnalyzer();

	@Override
	public ResponseEntity<OAuth2Exception> translate(Exception e) {
		// Try to extract a SpringSecurityException from the stacktrace
		Throwable[] causeChain = throwableAnalyzer.determineCauseChain(e);
		// The chain runs from the outermost exception inward, so the outermost matching type wins;
		// if none of the four types appears, the original exception is used and ends in the last
		// branch.
		Exception ase = (Exception) Arrays.stream(causeChain).filter(t -> t instanceof AuthenticationException || t instanceof AccessDeniedException
				|| t instanceof OAuth2Exception || t instanceof HttpRequestMethodNotSupportedException).findFirst().orElse(e);
		// Order matters: InternalAuthenticationServiceException is an AuthenticationException, and
		// the two grant exceptions are OAuth2Exceptions, so these subtypes must be tested before
		// their broader branches below.
		if (ase instanceof InternalAuthenticationServiceException) {
			// 认证失败
			return handleOauth2Exception(new CustomizeOAuth2Exception("内部认证服务异常:" + ase.getMessage()));
		} else if (ase instanceof UnsupportedGrantTypeException) {
			//不支持当前验证方式
			return handleOauth2Exception(new CustomizeOAuth2Exception("不支持的验证方式", ase));
		} else if (ase instanceof InvalidGrantException) {
			String msg = ase.getMessage();
			// Chooses the message by substring, e.g. a message containing "Bad credentials" yields
			// "账号或密码错误"; any other text falls through to the generic parameter-error message that
			// keeps the original text.
			if (msg.contains(UNSUPPORTED_GRANT_TYPE)) {
				return handleOauth2Exception(new CustomizeOAuth2Exception("不支持的验证方式", ase));
			} else if (msg.contains(BAD_CREDENTIALS)) {
				return handleOauth2Exception(new CustomizeOAuth2Exception("账号或密码错误", ase));
			}
			return handleOauth2Exception(new CustomizeOAuth2Exception("请求类型或参数错误:" + ase.getMessage(), ase));
		} else if (ase instanceof AccessDeniedException) {
			// Access exception
			return handleOauth2Exception(new CustomizeOAuth2Exception("拒绝被访问:" + ase.getMessage(), ase));
		} else if (ase instanceof AuthenticationException) {
			// Authentication exception
			return handleOauth2Exception(new CustomizeOAuth2Exception("验证异常:" + ase.getMessage()));
		} else if (ase instanceof OAuth2Exception) {
			// Other OAuth2 exceptions go out unchanged, keeping their own status and message.
			return handleOauth2Exception((OAuth2Exception) ase);
		} else if (ase instanceof HttpRequestMethodNotSupportedException) {
			// method not supported
			return handleOauth2Exception(new CustomizeOAuth2Exception(ase.getMessage(), ase));
		}
		return handleOauth2Exception(new CustomizeOAuth2Exception(HttpStatus.INTERNAL_SERVER_ERROR.getReasonPhrase(), ase));
	}

	private ResponseEntity<OAuth2Exception> handleOauth2Exception(OAuth2Exception e) {
		int status = e.getHttpErrorCode();
		HttpHeaders headers = new HttpHeaders();
		headers.set("Content-Type", "application/json;charset=UTF-8");
		// Adds "Bearer <summary>" as WWW-Authenticate for 401 responses, and for
		// insufficient-scope errors whatever their status.
		if (status == HttpStatus.UNAUTHORIZED.value() || (e instanceof InsufficientScopeException)) {
			headers.set("WWW-Authenticate", String.format("%s %s", OAuth2AccessToken.BEARER_TYPE, e.getSummary()));
		}

		// HttpStatus.valueOf throws for a code with no matching enum constant; the raw
		// ResponseEntity lets the DataResult body travel in the OAuth2Exception-typed response.
		return new ResponseEntity(DataResult.fail(status,  e.getMessage()), headers, HttpStatus.valueOf(status));
	}
}

/*
 * Unit test of the exception translator with no Spring context. Each response body must be a
 * DataResult whose code equals the HTTP status. A plain runtime error must read Internal Server
 * Error, and an invalid token must keep its 401 status and Bearer challenge header.
 */
package plus.easydo.starter.oauth.server.exception;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;
import org.springframework.http.ResponseEntity;
import org.springframework.security.oauth2.common.exceptions.InvalidTokenException;

import plus.easydo.core.result.DataResult;

class CustomizeOauth2WebResponseExceptionTranslatorTest {

	private final CustomizeOauth2WebResponseExceptionTranslator translator = new CustomizeOauth2WebResponseExceptionTranslator();

	@Test
	void otherErrorsBecomeDataResultWithTheirStatus() {
		translate(new RuntimeException("boom"), "Internal Server Error");

		ResponseEntity<?> response = translate(new InvalidTokenException("expired"), "expired");
		assertEquals(401, response.getStatusCodeValue());
		assertTrue(response.getHeaders().getFirst("WWW-Authenticate").startsWith("Bearer error=\"invalid_token\""));
	}

	private ResponseEntity<?> translate(Exception e, String message) {
		ResponseEntity<?> response = translator.translate(e);
		DataResult result = (DataResult) response.getBody();
		// Ties the body code to the actual status instead of a fixed value, so one helper serves
		// every case.
		assertEquals(response.getStatusCodeValue(), result.code);
		assertEquals(message, result.message);
		return response;
	}
}

/*
 * Immutable code-and-message pair; the private constructor leaves fail as the only way to build
 * one.
 */
package plus.easydo.core.result;

/**
 * <p> 接口返回结果 </p>
 *
 */
public class DataResult {

	public final int code;
	public final String message;

	private DataResult(int code, String message) {
		this.code = code;
		this.message = message;
	}

	public static DataResult fail(int code, String message) {
		return new DataResult(code, message);
	}
}

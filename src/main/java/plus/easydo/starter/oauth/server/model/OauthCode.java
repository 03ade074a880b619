/*
 * Serializable holder pairing an authorization code with its client id and the authentication as
 * raw bytes, so this class never needs to know which serializer produced those bytes.
 */
package plus.easydo.starter.oauth.server.model;

import java.io.Serializable;

/**
 * <p> 存入 redis 的授权码 </p>
 *
 */
public class OauthCode implements Serializable {

	private String clientId;
	private String code;
	private byte[] authentication;

	public String getClientId() {
		return clientId;
	}

	public void setClientId(String clientId) {
		this.clientId = clientId;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public byte[] getAuthentication() {
		return authentication;
	}

	public void setAuthentication(byte[] authentication) {
		this.authentication = authentication;
	}
}

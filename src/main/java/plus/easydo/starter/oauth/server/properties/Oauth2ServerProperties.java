/*
 * Settings bound from oauth2.server.*: two redis key prefixes with defaults, and a flag that
 * selects the fastjson serializer.
 */
package plus.easydo.starter.oauth.server.properties;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * <p> 授权服务配置 </p>
 *
 */
@ConfigurationProperties(prefix = "oauth2.server")
public class Oauth2ServerProperties {

	private String oauthCodePrefix = "oauth:code:";
	private String codeClientPrefix = "oauth:code_client:";
	/**
	 * Left unset it is false; the code service test flips it at runtime on the shared bean, so
	 * both serialization paths run against one context.
	 */
	private boolean enableFastJsonSerializer;

	public String getOauthCodePrefix() {
		return oauthCodePrefix;
	}

	public void setOauthCodePrefix(String oauthCodePrefix) {
		this.oauthCodePrefix = oauthCodePrefix;
	}

	public String getCodeClientPrefix() {
		return codeClientPrefix;
	}

	public void setCodeClientPrefix(String codeClientPrefix) {
		this.codeClientPrefix = codeClientPrefix;
	}

	public boolean isEnableFastJsonSerializer() {
		return enableFastJsonSerializer;
	}

	public void setEnableFastJsonSerializer(boolean enableFastJsonSerializer) {
		this.enableFastJsonSerializer = enableFastJsonSerializer;
	}
}

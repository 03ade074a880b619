/*
 * Issues and redeems authorization codes kept in Redis. Each code lives under two keys:
 * codeClientPrefix+clientId holds the client's current code, and oauthCodePrefix+code holds an
 * OauthCode with the client id and the serialized authentication. Both keys get a five-minute
 * expiry. createAuthorizationCode hands back the client's current code when its stored
 * authentication bytes equal the new ones, and otherwise issues a fresh code.
 * consumeAuthorizationCode deletes both keys before deserializing, so it must read with the same
 * serializer setting that wrote.
 */
package plus.easydo.starter.oauth.server.service;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import javax.annotation.Resource;

import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.oauth2.common.exceptions.InvalidGrantException;
import org.springframework.security.oauth2.common.util.RandomValueStringGenerator;
import org.springframework.security.oauth2.common.util.SerializationUtils;
import org.springframework.security.oauth2.provider.OAuth2Authentication;
import org.springframework.security.oauth2.provider.code.AuthorizationCodeServices;

import plus.easydo.starter.oauth.server.model.OauthCode;
import plus.easydo.starter.oauth.server.properties.Oauth2ServerProperties;
import plus.easydo.starter.oauth.server.serializer.FastJsonRedisTokenStoreSerializationStrategy;
import plus.easydo.starter.redis.service.RedisService;

/**
 * <p> 授权码模式 code 处理 </p>
 *
 */
@EnableConfigurationProperties(value = Oauth2ServerProperties.class)
@Configuration
public class CustomizeAuthorizationCodeServices implements AuthorizationCodeServices {

	/**
	 * Codes are 12 random characters; a fresh one is drawn for every code that is not reused.
	 */
	private final RandomValueStringGenerator randomValueStringGenerator = new RandomValueStringGenerator(12);
	private final FastJsonRedisTokenStoreSerializationStrategy<OAuth2Authentication> serializations = new FastJsonRedisTokenStoreSerializationStrategy<>(OAuth2Authentication.class);

	@Resource
	Oauth2ServerProperties oAuth2Properties;

	@Resource
	RedisService redisService;

	@Override
	public String createAuthorizationCode(OAuth2Authentication oAuth2Authentication) {
		String clientId = oAuth2Authentication.getOAuth2Request().getClientId();
		return saveCode(clientId, oAuth2Authentication);
	}

	@Override
	public OAuth2Authentication consumeAuthorizationCode(String code) {
		String oauthCodePrefix = oAuth2Properties.getOauthCodePrefix();
		OauthCode oauthCode = redisService.getCacheObject(oauthCodePrefix + code);
		if (oauthCode != null && remove(code, oauthCode.getClientId())) {
			// Both keys are deleted before the result is returned, so a code works only once. A
			// second call finds nothing, or loses the delete, and throws InvalidGrantException.
			// Must use the same serializer setting as saveCode. Codes written under the other
			// setting cannot be read back.
			if (oAuth2Properties.isEnableFastJsonSerializer()) {
				return serializations.deserialize(oauthCode.getAuthentication(), OAuth2Authentication.class);
			}

			return SerializationUtils.deserialize(oauthCode.getAuthentication());
		}
		throw new InvalidGrantException("授权码无效: " + code);
	}

	private String saveCode(String clientId, OAuth2Authentication oAuth2Authentication) {
		String codeClientPrefix = oAuth2Properties.getCodeClientPrefix();
		String oauthCodePrefix = oAuth2Properties.getOauthCodePrefix();
		byte[] authentication;
		// Serialized before the lookup because reuse below compares these exact bytes with the
		// stored ones.
		if (oAuth2Properties.isEnableFastJsonSerializer()) {
			authentication = serializations.serialize(oAuth2Authentication);
		} else {
			authentication = SerializationUtils.serialize(oAuth2Authentication);
		}
		// Returns the client's code only when both keys still exist, and in that case also resets
		// both expiries to five minutes, even if the code ends up not being reused.
		String cacheCode = validatorClientIdCode(clientId, codeClientPrefix, oauthCodePrefix);
		if (cacheCode != null) {
			// 仅当已缓存的授权码属于同一认证信息时才复用
			OauthCode cachedOauthCode = redisService.getCacheObject(oauthCodePrefix + cacheCode);
			// Example: an identical authentication for the same client within five minutes gets
			// the existing code back. A different authentication for that client yields a new
			// code, which replaces the client mapping while the old code key stays until it
			// expires.
			if (cachedOauthCode != null && Arrays.equals(cachedOauthCode.getAuthentication(), authentication)) {
				return cacheCode;
			}
		}
		String code = randomValueStringGenerator.generate();
		OauthCode oauthCode = new OauthCode();
		oauthCode.setClientId(clientId);
		oauthCode.setCode(code);
		oauthCode.setAuthentication(authentication);
		// 将授权码存储 redis
		redisService.setCacheObject(codeClientPrefix + clientId, code);
		redisService.expire(codeClientPrefix + clientId, 5L,TimeUnit.MINUTES);
		redisService.setCacheObject(oauthCodePrefix + code, oauthCode);
		redisService.expire(oauthCodePrefix + code, 5L,TimeUnit.MINUTES);
		return code;
	}


	private boolean remove(String code, String clientId) {
		// 删除授权码
		if (!Boolean.TRUE.equals(redisService.deleteObject(oAuth2Properties.getOauthCodePrefix() + code))) {
			return false;
		}
		// 删除client和自动返回的code的映射
		redisService.deleteObject(oAuth2Properties.getCodeClientPrefix() + clientId);
		return true;
	}

	private String validatorClientIdCode(String clientId, String codeClientPrefix, String oauthCodePrefix) {
		// 查询 client 对应的 code 是否存在
		String cacheCode = redisService.getCacheObject(codeClientPrefix + clientId);
		if (cacheCode != null) {
			OauthCode oauthCode = redisService.getCacheObject(oauthCodePrefix + cacheCode);
			if (oauthCode != null) {
				// 重置过期时间
				redisService.expire(codeClientPrefix + clientId, 5L,TimeUnit.MINUTES);
				redisService.expire(oauthCodePrefix + cacheCode, 5L,TimeUnit.MINUTES);
				// Returns the code stored in the record, not the value read from the client key.
				return oauthCode.getCode();
			}
		}
		return null;
	}
}

/*
 * Wraps a RedisTemplate that it builds itself instead of taking a bean. Keys go through the string
 * serializer and values through the template's default JDK serializer. afterPropertiesSet must run
 * before use so that those defaults are applied.
 */
package plus.easydo.starter.redis.service;

import java.util.concurrent.TimeUnit;

import org.springframework.data.redis.connection.RedisConnectionFactory;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.serializer.RedisSerializer;
import org.springframework.stereotype.Component;

/**
 * <p> redis 缓存操作,key 为字符串,value 用 jdk 序列化 </p>
 *
 */
@Component("redisService")
public class RedisService {

	private final RedisTemplate<String, Object> redisTemplate = new RedisTemplate<>();

	public RedisService(RedisConnectionFactory redisConnectionFactory) {
		redisTemplate.setConnectionFactory(redisConnectionFactory);
		redisTemplate.setKeySerializer(RedisSerializer.string());
		redisTemplate.afterPropertiesSet();
	}

	public void setCacheObject(String key, Object value) {
		redisTemplate.opsForValue().set(key, value);
	}

	@SuppressWarnings("unchecked")
	public <T> T getCacheObject(String key) {
		// The cast is unchecked, so a wrong T only fails where the caller uses the value; a
		// missing key gives null.
		return (T) redisTemplate.opsForValue().get(key);
	}

	public Boolean expire(String key, long timeout, TimeUnit unit) {
		return redisTemplate.expire(key, timeout, unit);
	}

	public Boolean deleteObject(String key) {
		return redisTemplate.delete(key);
	}
}

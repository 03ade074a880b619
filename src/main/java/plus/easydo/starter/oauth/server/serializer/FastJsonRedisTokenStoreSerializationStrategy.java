/*
 * Turns an OAuth2Authentication into fastjson bytes and back. Serializing writes the object
 * through its getters; deserializing reads the bytes as a plain JSON tree and rebuilds the request
 * and the user token by hand from named fields. On the way back the principal becomes just the
 * user name string, credentials become null, and authorities are rebuilt from their authority
 * strings.
 */
package plus.easydo.starter.oauth.server.serializer;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.AuthorityUtils;
import org.springframework.security.oauth2.provider.OAuth2Authentication;
import org.springframework.security.oauth2.provider.OAuth2Request;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;
import com.alibaba.fastjson2.TypeReference;

/**
 * <p> fastjson 序列化认证信息 </p>
 * SimpleGrantedAuthority 等类没有无参构造,fastjson 不能直接还原:按字段重建,用户只留用户名和权限。
 *
 */
public class FastJsonRedisTokenStoreSerializationStrategy<T> {

	public FastJsonRedisTokenStoreSerializationStrategy(Class<T> clazz) {
	}

	public byte[] serialize(Object object) {
		return JSON.toJSONBytes(object);
	}

	@SuppressWarnings("unchecked")
	public T deserialize(byte[] bytes, Class<T> clazz) {
		JSONObject json = JSON.parseObject(bytes);
		JSONObject request = json.getJSONObject("OAuth2Request");
		JSONObject user = json.getJSONObject("userAuthentication");
		OAuth2Request storedRequest = new OAuth2Request(request.getObject("requestParameters", new TypeReference<Map<String, String>>() {}),
				request.getString("clientId"), authorities(request), request.getBooleanValue("approved"), strings(request, "scope"),
				strings(request, "resourceIds"), request.getString("redirectUri"), strings(request, "responseTypes"),
				(Map<String, Serializable>) (Map<String, ?>) request.getJSONObject("extensions"));
		// A client-only authentication has no user part, so null is kept and the result stays a
		// client authentication.
		UsernamePasswordAuthenticationToken userAuthentication = user == null ? null
				: new UsernamePasswordAuthenticationToken(user.getString("name"), null, authorities(user));
		return clazz.cast(new OAuth2Authentication(storedRequest, userAuthentication));
	}

	private static Set<String> strings(JSONObject json, String key) {
		return json.getObject(key, new TypeReference<Set<String>>() {});
	}

	/**
	 * Each authority element is read as an object with an authority field, e.g.
	 * [{"authority":"ROLE_USER"}] yields one ROLE_USER authority; if the array is missing, a
	 * NullPointerException is thrown.
	 */
	private static List<GrantedAuthority> authorities(JSONObject json) {
		return AuthorityUtils.createAuthorityList(json.getJSONArray("authorities").stream()
				.map(authority -> ((JSONObject) authority).getString("authority")).toArray(String[]::new));
	}
}

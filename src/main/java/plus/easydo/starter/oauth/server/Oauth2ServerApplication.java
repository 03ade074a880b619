/*
 * Boot entry point; scanning the wider plus.easydo.starter package also registers beans outside
 * this one, such as the redis service.
 */
package plus.easydo.starter.oauth.server;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * <p> 授权服务启动类,扫描也取得 RedisService </p>
 *
 */
@SpringBootApplication(scanBasePackages = "plus.easydo.starter")
public class Oauth2ServerApplication {

	public static void main(String[] args) {
		SpringApplication.run(Oauth2ServerApplication.class, args);
	}
}

/*
 * Maps requests on /oauthUtil to the view named oauthUtil, which Spring's configured view resolver
 * then renders.
 */
package plus.easydo.starter.oauth.server.controller;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

/**
 * <p> 授权中心页相关入口控制器 </p>
 *
 */
@Controller
public class AuthCenterController {

	@RequestMapping("/oauthUtil")
	public String home() {
		return "oauthUtil";
	}

}

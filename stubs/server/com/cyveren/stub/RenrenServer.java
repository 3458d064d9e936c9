/*
 * Stand-in for Renren's sign-in host, which cannot be reached. BakingServer serves it under /renren/; the system
 * property "renren.host" points RenrenOAuthObject at it.
 *   /renren/oauth/authorize?...&redirect_uri=R   a page that asks for the account to sign in as; sent back with
 *                                                "account", it grants: a redirect to R#access_token=...&expires_in=...
 *   /renren/renren_api/session_key               oauth_token=<a token it issued>:
 *                                                {"renren_token":{"session_key","session_secret","expires_in"},"user":{"id"}};
 *                                                any other token: {"error":...}
 * Tokens are StubService's; an account keeps its user id.
 */
package com.cyveren.stub;

import com.cyveren.stub.sdk.StubService;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.json.JSONObject;

public class RenrenServer {

	private static final Random random = new Random();

	static void handle(HttpExchange ex) throws IOException {
		Map<String, String> f = new HashMap<String, String>();
		BakingServer.readForm(ex.getRequestURI().getRawQuery(), f);
		BakingServer.readForm(new String(BakingServer.readAll(ex.getRequestBody()), StandardCharsets.UTF_8), f);
		String path = ex.getRequestURI().getPath();
		String account = f.getOrDefault("account", "").trim();
		try {
			if (path.equals("/renren/oauth/authorize") && f.containsKey("redirect_uri") && account.isEmpty()) {
				String page = "<html><body><form method=\"post\" action=\"" + ex.getRequestURI()
						+ "\">账号 <input name=\"account\"> <input type=\"submit\" value=\"授权\"></form></body></html>";
				BakingServer.send(ex, 200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
			} else if (path.equals("/renren/oauth/authorize") && f.containsKey("redirect_uri")) {
				ex.getResponseHeaders().set("Location", f.get("redirect_uri") + "#access_token="
						+ URLEncoder.encode(StubService.issueToken("renren", account), StandardCharsets.UTF_8)
						+ "&expires_in=" + StubService.TOKEN_LIFETIME);
				BakingServer.send(ex, 302, "text/plain", new byte[0]);
			} else if (path.equals("/renren/renren_api/session_key")) {
				String user = StubService.account("renren", f.get("oauth_token"));
				JSONObject out = new JSONObject();
				if (user == null) {
					out.put("error", "invalid_token");
				} else {
					out.put("renren_token", new JSONObject().put("session_key", StubService.issueToken("renren", user))
							.put("session_secret", Long.toHexString(random.nextLong()))
							.put("expires_in", StubService.TOKEN_LIFETIME));
					out.put("user", new JSONObject().put("id",
							Long.parseLong(StubService.openId("renren", user).substring(0, 12), 16)));
				}
				BakingServer.send(ex, 200, "application/json; charset=utf-8", out.toString().getBytes(StandardCharsets.UTF_8));
			} else {
				BakingServer.send(ex, 404, "text/plain", "no such page".getBytes(StandardCharsets.UTF_8));
			}
		} catch (Exception e) {
			BakingServer.send(ex, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
		}
	}
}

// Stand-in for the Tencent Weibo open API (the user, a new message), answering for the account behind the token.
package com.tencent.weibo;

import com.cyveren.stub.sdk.StubService;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Calls block like a network call and answer JSON text: {"ret":0,"msg":"ok","data":{...}}, or a
 * non-zero ret with a msg when the token is not valid or the openid is not its account's.
 */
public class WeiboAPI {

	static final String SERVICE = "tencent_weibo";

	public static String userInfo(String appKey, String accessToken, String openId) {
		String account = account(accessToken, openId);
		if (account == null) {
			return invalid();
		}
		JSONObject user = new JSONObject();
		try {
			user.put("openid", openId);
			user.put("name", account);
			user.put("nick", account);
		} catch (JSONException e) {
			throw new RuntimeException(e.getMessage(), e);
		}
		return answer(user);
	}

	/** Posts a message, with the address of its picture or null. */
	public static String addTweet(String appKey, String accessToken, String openId, String content, String picUrl) {
		if (account(accessToken, openId) == null) {
			return invalid();
		}
		JSONObject tweet = new JSONObject();
		try {
			tweet.put("openid", openId);
			tweet.put("content", content);
			tweet.put("pic_url", picUrl);
		} catch (JSONException e) {
			throw new RuntimeException(e.getMessage(), e);
		}
		return answer(StubService.take(SERVICE, tweet));
	}

	private static String account(String accessToken, String openId) {
		String account = StubService.account(SERVICE, accessToken);
		return account != null && StubService.openId(SERVICE, account).equals(openId) ? account : null;
	}

	private static String answer(JSONObject data) {
		try {
			return new JSONObject().put("ret", 0).put("msg", "ok").put("data", data).toString();
		} catch (JSONException e) {
			throw new RuntimeException(e.getMessage(), e);
		}
	}

	private static String invalid() {
		return "{\"ret\":3,\"msg\":\"access token is not valid\"}";
	}
}

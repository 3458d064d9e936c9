/*
 * Fills login user fields from result.user when it exists, otherwise from the result object
 * itself.
 */
package com.cyveren.recipe.bean;

import com.cyveren.lib.util.ReflectionFactory;
import com.cyveren.webapi.bean.Bean;

import org.json.JSONObject;

public class UserLoginBean extends Bean {

	private static final long serialVersionUID = -9198545035276586707L;
	public String user_id;
	public String user_photo;
	public String user_large_photo;
	public String nick;
	public String email;
	public int gender;
	public int setted_email;
	public int recipes_count;
	public int diaries_count;
	public int followers_count;
	public int following_count;
	public int verified;
	public String location;
	public String sign;
	public String user_cover;
	public String mobile;

	@Override
	protected void onParseJson(final JSONObject result) throws Exception {
		JSONObject obj = null;
		// A missing user key throws into the catch, which falls back to the result object; a
		// missing result makes that second lookup throw and the parse fail.
		try {
			obj = result.getJSONObject("result").getJSONObject("user");
		} catch (Exception e) {
			obj = result.getJSONObject("result");
		}

		ReflectionFactory.fillProperty(obj, this);
	}

}

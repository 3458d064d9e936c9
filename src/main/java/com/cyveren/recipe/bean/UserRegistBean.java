/*
 * Keeps only result.user_id from a registration response; getString throws when either key is
 * missing.
 */
package com.cyveren.recipe.bean;

import com.cyveren.webapi.bean.Bean;

import org.json.JSONObject;

public class UserRegistBean extends Bean {

	private static final long serialVersionUID = 4447014503282963711L;

	public String user_id;

	@Override
	protected void onParseJson(final JSONObject result) throws Exception {
		this.user_id = result.getJSONObject("result").getString("user_id");
	}

}

/*
 * Reads result.relationship and builds a Users.User from result.user by reflection, then copies
 * the relationship onto that user. A missing key throws before userBean is set.
 */
package com.cyveren.recipe.bean;

import com.cyveren.lib.util.ReflectionFactory;
import com.cyveren.webapi.bean.Bean;

import org.json.JSONObject;

public class UserInfoBean extends Bean {

	private static final long serialVersionUID = 268730803784848695L;
	public Users.User userBean;
	public int relationship = -1;

	@Override
	protected void onParseJson(final JSONObject result) throws Exception {
		JSONObject jsonObject = result.getJSONObject("result");
		this.relationship = jsonObject.getInt("relationship");
		this.userBean = (Users.User) ReflectionFactory.create(jsonObject.getJSONObject("user"), Users.User.class);
		this.userBean.relationship = this.relationship;
	}

}

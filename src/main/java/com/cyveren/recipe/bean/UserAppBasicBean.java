/*
 * Reads result.sign.validate into a nested SignValidate holder. If the sign object or the flag is
 * missing, validate keeps its default of true; a missing result still throws.
 */
package com.cyveren.recipe.bean;

import com.cyveren.webapi.bean.Bean;

import org.json.JSONObject;

public class UserAppBasicBean extends Bean {

	private static final long serialVersionUID = 4447014503282963711L;

	public class SignValidate {
		public boolean validate = true;
	}

	public SignValidate sign = new SignValidate();

	@Override
	protected void onParseJson(final JSONObject result) throws Exception {
		JSONObject jsonObject = result.getJSONObject("result");
		try {
			this.sign.validate = jsonObject.getJSONObject("sign").getBoolean("validate");
		} catch (Exception e) {
		}

	}

}

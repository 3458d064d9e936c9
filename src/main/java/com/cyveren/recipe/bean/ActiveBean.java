/*
 * Holds the sn value taken from the JSON answer's result object.
 */
package com.cyveren.recipe.bean;

import com.cyveren.webapi.bean.Bean;

import org.json.JSONObject;

public class ActiveBean extends Bean {

	private static final long serialVersionUID = 1893047712466520758L;

	public String sn;

	@Override
	protected void onParseJson(final JSONObject result) throws Exception {
		// Throws when result or its sn key is missing.
		this.sn = result.getJSONObject("result").getString("sn");
	}

}

/*
 * Fills its fields from result.broadcast in a response, then logs a summary at error level after
 * each parse.
 */
package com.cyveren.recipe.bean;

import com.cyveren.lib.util.Logger;
import com.cyveren.lib.util.ReflectionFactory;
import com.cyveren.webapi.bean.Bean;

import org.json.JSONObject;

public class BroadcastBean extends Bean {

	private static final long serialVersionUID = -6725933155858124495L;
	public String text;
	public int type;
	public String content;
	public String remark;
	public String id;
	public String confirm;
	public String cancel;
	public int obliged;
	public boolean isConfirmed;

	@Override
	protected void onParseJson(final JSONObject result) throws Exception {
		JSONObject obj = result.getJSONObject("result").getJSONObject("broadcast");
		ReflectionFactory.fillProperty(obj, this);
		Logger.e(toString());
	}

	@Override
	public String toString() {
		// Only text, type, content and remark appear; id, confirm, cancel, obliged and isConfirmed
		// are left out of the summary.
		return "text : " + text + " \n type : " + type + " \n content : " + content + " \nremark : " + remark;
	}

}

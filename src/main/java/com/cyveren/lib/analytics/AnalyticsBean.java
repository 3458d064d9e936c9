/*
 * Serializable record of one analytics event, converted to a JSON object for upload. When the
 * repository merges two events with the same item_id and data1, data2 and data3 are summed and
 * data4 takes the newer value.
 */
package com.cyveren.lib.analytics;

import com.cyveren.lib.util.Logger;
import com.cyveren.webapi.bean.Bean;

import org.json.JSONException;
import org.json.JSONObject;

public class AnalyticsBean extends Bean {
	private static final long serialVersionUID = -7226631103512491602L;
	public String ver;
	public String time;
	public int item_id;
	public int type;
	public int data1;
	public int data2;
	public int data3;
	public String data4;

	/**
	 * Returns null if any put fails; onUpload skips null results.
	 */
	public JSONObject toJSON() {
		JSONObject jsonObject = null;
		try {
			jsonObject = new JSONObject();
			jsonObject.put("type", type);
			jsonObject.put("time", time);
			jsonObject.put("ver", ver);
			jsonObject.put("item_id", item_id);
			jsonObject.put("data1", data1);
			jsonObject.put("data2", data2);
			jsonObject.put("data3", data3);
			jsonObject.put("data4", data4);
		} catch (JSONException e) {
			jsonObject = null;
			Logger.w(e);
		}
		return jsonObject;
	}

	public String toJSONString() {
		String jsonString = "";
		JSONObject jsonObject = toJSON();
		if (!jsonObject.equals(""))
			jsonString = jsonObject.toString();
		return jsonString;
	}
}

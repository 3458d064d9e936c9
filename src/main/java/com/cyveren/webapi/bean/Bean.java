package com.cyveren.webapi.bean;

import com.cyveren.webapi.json.WebAPIException;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * Base of every reply. The server wraps each reply as {"state":"success","result":{...}} or
 * {"state":"fail","message":"..."}.
 */
public class Bean implements Serializable {

	private static final long serialVersionUID = -3605284513967732041L;

	/**
	 * Throws a WebAPIException with the server's message when the state is not "success";
	 * otherwise hands the whole root object to onParseJson.
	 */
	public void parse(String json) throws Exception {
		JSONObject root = new JSONObject(json);
		// A missing state reads as "" and is also treated as a failure.
		if (!"success".equals(root.optString("state"))) {
			throw new WebAPIException(root.optString("message", "请求失败"));
		}
		// Subclasses get the root, not "result", so they must open "result" themselves.
		onParseJson(root);
	}

	/**
	 * Reads nothing by default, so a reply that only needs state "success" needs no override.
	 */
	protected void onParseJson(JSONObject json) throws Exception {

	}

}

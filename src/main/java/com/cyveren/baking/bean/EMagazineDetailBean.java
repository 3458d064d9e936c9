/*
 * Holds the detail of one item: onParseJson logs the whole response, then copies the object at
 * result.Ekan into this bean's fields by reflection.
 */
package com.cyveren.baking.bean;

import com.cyveren.lib.util.Logger;
import com.cyveren.lib.util.ReflectionFactory;
import com.cyveren.webapi.bean.Bean;

import org.json.JSONObject;

public class EMagazineDetailBean extends Bean {
	private static final long serialVersionUID = -399679106915930149L;
	public int blog_id;
	public int next;
	public int prev;
	public String title;
	public String content;
	public int cate_id;

	/**
	 * Leaves out content and cate_id, so the log stays short.
	 */
	public String toString() {
		return "blog_id: " + this.blog_id + "\nnext: " + this.next + "\nprev: " + this.prev + "\ntitle: " + this.title
				+ "\n";
	}

	protected void onParseJson(JSONObject json) throws Exception {
		Logger.e("-------------- result : " + json);
		ReflectionFactory.fillProperty(json.getJSONObject("result").getJSONObject("Ekan"), this);
	}
}

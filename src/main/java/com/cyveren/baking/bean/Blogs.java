/*
 * Turns a JSON response into a list of blog entries: onParseJson reads the array at result.blogs,
 * builds each element into a Blog by reflection, logs it, and appends it to blogs in array order.
 */
package com.cyveren.baking.bean;

import com.cyveren.lib.util.Logger;
import com.cyveren.lib.util.ReflectionFactory;
import com.cyveren.webapi.bean.Bean;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class Blogs extends Bean {
	private static final long serialVersionUID = -4306676978489926231L;

	/**
	 * Filled only by onParseJson; stays empty when the array has no elements.
	 */
	public ArrayList<Blog> blogs = new ArrayList<Blog>();

	protected void onParseJson(JSONObject json) throws Exception {
		JSONArray ja = json.getJSONObject("result").getJSONArray("blogs");
		for (int i = 0; i < ja.length(); i++) {
			JSONObject element = ja.getJSONObject(i);
			Blog b = (Blog) ReflectionFactory.create(element, Blog.class);
			Logger.e(b.toString());
			this.blogs.add(b);
		}
	}

	public static class Blog extends Bean {
		private static final long serialVersionUID = -8137140278820812538L;
		public String id;
		public String title;
		public String subtitle;
		public String url;

		/**
		 * Used by the log call in onParseJson; it leaves out id and url.
		 */
		public String toString() {
			return "title: " + this.title + " \n subtitle: " + this.subtitle + " \n";
		}
	}
}

/*
 * Parses result.items into PushObjectBean entries, kept in server order. Each entry fills its own
 * fields from the bare item. For type 5 it also builds an attached PushAppBean from the item's
 * object key; other types leave object null.
 */
package com.cyveren.recipe.bean;

import com.cyveren.lib.util.ReflectionFactory;
import com.cyveren.webapi.bean.Bean;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class PushObjectBeans extends Bean {

	private static final long serialVersionUID = -1944431868093924538L;
	public ArrayList<PushObjectBean> pushObjects = new ArrayList<PushObjectBean>();

	public static class PushAppBean extends Bean {

		private static final long serialVersionUID = 5536679600056741355L;
		public int id;
		public int type;
		public String name;
		public String icon;
		public String image;
		public String content;
		public String open_url;
		public String url;

	}

	public static class PushObjectBean extends Bean {
		private static final long serialVersionUID = 2793627595312840500L;
		public int id;
		public int item_id;
		public int type;
		public String alert;
		public String text;
		public Bean object;

		@Override
		protected void onParseJson(final JSONObject result) throws Exception {
			ReflectionFactory.fillProperty(result, this);
			// Type 5 is the only case that creates a nested bean. object is created even when the
			// item has no object key, so for type 5 it is non-null but may be empty.
			if (type == 5) {
				object = new PushAppBean();
				if (result.has("object")) {
					ReflectionFactory.fillProperty(result.getJSONObject("object"), object);
				}
			}

		}
	}

	@Override
	protected void onParseJson(final JSONObject result) throws Exception {
		JSONArray pushArray = result.getJSONObject("result").getJSONArray("items");
		for (int i = 0; i < pushArray.length(); i++) {
			JSONObject pushObject = pushArray.getJSONObject(i);
			PushObjectBean objectBean = new PushObjectBean();
			// Passes the bare item to onParseJson, because items are not wrapped in a result key
			// the way whole responses are.
			objectBean.onParseJson(pushObject);
			pushObjects.add(objectBean);
		}
	}
}

/*
 * Parses result.apps into BindApp entries built by ReflectionFactory.create. Where each entry goes
 * depends on its priority compared with the current first element. The bindApp field is not set by
 * this parse.
 */
package com.cyveren.recipe.bean;

import com.cyveren.lib.util.ReflectionFactory;
import com.cyveren.webapi.bean.Bean;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class BindAppBeanList extends Bean {
	private static final long serialVersionUID = -4781028197316161015L;
	public ArrayList<BindApp> apps = new ArrayList<BindApp>();
	public BindApp bindApp;

	public static class BindApp extends Bean {

		private static final long serialVersionUID = -2777310255230046205L;
		public String download_content;
		public String install_content;
		public String package_name;
		public int priority;
		public String name;
		public String url;
		public String apk_path;
		public boolean download = true;
	}

	@Override
	protected void onParseJson(final JSONObject result) throws Exception {
		JSONArray array = result.getJSONObject("result").getJSONArray("apps");
		for (int i = 0; i < array.length(); i++) {
			JSONObject obj = array.getJSONObject(i);
			BindApp bindApp = (BindApp) ReflectionFactory.create(obj, BindApp.class);
			// Each new app is compared only with the current head: a higher priority appends it,
			// while an equal or lower one makes it the new head. Example: 5, 3, 7 gives [3, 5, 7],
			// but 5, 7, 6 gives [5, 7, 6], so the list is not fully sorted.
			if (apps.size() == 0) {
				apps.add(bindApp);
			} else if (apps.get(0).priority < bindApp.priority) {
				apps.add(bindApp);
			} else {
				apps.add(0, bindApp);
			}
		}
	}

}

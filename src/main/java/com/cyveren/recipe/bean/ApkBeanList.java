/*
 * Parses a response into two lists of ApkBean. The result.apks array fills beans and
 * result.promo_apks fills promoBeans. Each element is unwrapped from its apk key and built with
 * ReflectionFactory.create. onParseJson only appends, so both lists keep server order.
 */
package com.cyveren.recipe.bean;

import com.cyveren.lib.util.ReflectionFactory;
import com.cyveren.webapi.bean.Bean;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ApkBeanList extends Bean {

	private static final long serialVersionUID = -9128199829381161273L;
	public ArrayList<ApkBean> promoBeans = new ArrayList<ApkBean>();
	public ArrayList<ApkBean> beans = new ArrayList<ApkBean>();

	public static class ApkBean extends Bean {
		private static final long serialVersionUID = 738723674599901613L;
		public String download_url;
		public String icon;
		public int client;
		public String version;
		public String name;
		public String content;
		public String title;
		public String app_open_url;
		public String vendor;

		@Override
		protected void onParseJson(final JSONObject result) throws Exception {
			// Expects a whole response and reads its fields from the result object, not from an
			// apk wrapper as the list parse below does.
			ReflectionFactory.fillProperty(result.getJSONObject("result"), this);
		}

	}

	@Override
	protected void onParseJson(final JSONObject result) throws Exception {

		JSONArray array = result.getJSONObject("result").getJSONArray("apks");
		for (int i = 0; i < array.length(); i++) {
			JSONObject obj = array.getJSONObject(i).getJSONObject("apk");
			ApkBean apkBean = (ApkBean) ReflectionFactory.create(obj, ApkBean.class);
			beans.add(apkBean);
		}

		// Runs after the apks loop, so a missing promo_apks array throws only after beans is
		// already filled.
		JSONArray promoAarray = result.getJSONObject("result").getJSONArray("promo_apks");
		for (int j = 0; j < promoAarray.length(); j++) {
			JSONObject promoObj = promoAarray.getJSONObject(j).getJSONObject("apk");
			ApkBean apkBean = (ApkBean) ReflectionFactory.create(promoObj, ApkBean.class);
			promoBeans.add(apkBean);
		}
	}
}

/*
 * Holds one error report for upload: platform id, severity level, time, app version, device model
 * with SDK, the called API and the error content. ErrorLog builds one with either constructor and
 * sends its toString output. Field initializers run before either constructor body, so the
 * exception constructor's assignments recompute time and module the same way and differ only by
 * setting level 100 and taking ver from WebAPI.VER.
 */
package com.cyveren.lib.analytics;

import com.cyveren.lib.util.Logger;
import com.cyveren.recipeframe.WebAPI;
import com.cyveren.webapi.bean.Bean;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 报错上传
 * 
 * 
 */
public class ErrorLogBean extends Bean {

	private static final long serialVersionUID = -7478294690536613450L;

	/**
	 * 平台
	 */
	public int client_id = WebAPI.CLIENT_ID;

	/**
	 * 严重级别 0表示正常提交数据 100表示异常数据，正常提交不会出此级别的
	 */
	public int level = 0;

	/**
	 * 日志时间
	 */
	public String time = getTime();

	/**
	 * 客户端版本
	 */
	public String ver = WebAPI.versionName;

	/**
	 * 用户手机型号
	 */
	public String module = WebAPI.MODULE + " " + WebAPI.SDK;

	/**
	 * 调用的接口
	 */
	public String url;

	/**
	 * 错误内容
	 */
	public String content;

	/**
	 * Leaves the initializer values in place, so level stays 0 and ver is WebAPI.versionName.
	 */
	public ErrorLogBean(String url, String data) {
		content = data;
		this.url = url;
	}

	/**
	 * This constructor sets ver from WebAPI.VER rather than versionName. content is the exception
	 * message followed by its stack trace.
	 */
	public ErrorLogBean(String url, Exception e) {

		level = 100;
		time = getTime();
		ver = WebAPI.VER;
		module = WebAPI.MODULE + " " + WebAPI.SDK;
		this.url = url;
		// The message is followed directly by each stack frame with no separator, e.g. "boom" then
		// "a.B.c(B.java:10)" gives "booma.B.c(B.java:10)"; a null message is appended as the text
		// "null".
		StringBuffer sb = new StringBuffer();
		sb.append(e.getLocalizedMessage());
		StackTraceElement[] es = e.getStackTrace();
		if (es != null) {
			for (int i = 0; i < es.length; i++) {
				sb.append(es[i]);
			}
		}
		this.content = sb.toString();
	}

	/**
	 * Field names here are the keys the server receives; a failing put throws to the caller
	 * instead of being caught.
	 */
	public JSONObject toJson() throws JSONException {
		JSONObject json = new JSONObject();

		json.put("client_id", client_id);
		json.put("level", level);
		json.put("time", time);
		json.put("ver", ver);
		json.put("module", module);
		json.put("url", url);
		json.put("content", content);

		return json;
	}

	@Override
	public String toString() {
		// Falls back to hand-built text when JSON building fails; that text leaves out the url
		// field.
		String ret = "";
		try {
			JSONObject object = toJson();
			ret = object.toString();
		} catch (Exception e) {
			Logger.w(e);
			
			// 手动拼接
			ret = "client_id: " + client_id + " level: " + level + " time: " + time + " ver: " + ver + " module: "
					+ module + " content: " + content;
		}
		return ret;
	}

	/**
	 * 获取当前时间
	 * 
	 * @return 格式为 yyyy-MM-dd HH:mm:ss 的时间
	 */
	public String getTime() {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
		return sdf.format(new Date());
	}

}

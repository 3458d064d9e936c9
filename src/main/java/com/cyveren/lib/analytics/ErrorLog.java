/*
 * Sends an error report to the server through WebAPI.getAppLog, using the ErrorLogBean's JSON text
 * as payload. Both overloads return at once when Logger.DEBUG is true, and the callbacks ignore
 * both the result and any failure, so nothing is retried or reported back.
 */
package com.cyveren.lib.analytics;

import android.content.Context;

import com.cyveren.lib.net.Protocol;
import com.cyveren.lib.util.Logger;
import com.cyveren.recipeframe.WebAPI;
import com.cyveren.webapi.bean.Bean;
import com.cyveren.webapi.bean.SimpleBean;

public class ErrorLog {

	/**
	 * 上传错误log用
	 * 
	 * @param context
	 * @param protocolName
	 * @param e
	 */
	public static void upload(Context context, String protocolName, Exception e) {
		if (Logger.DEBUG)
			return;
		ErrorLogBean bean = new ErrorLogBean(protocolName, e);

		Protocol p = WebAPI.getAppLog(context, bean.toString());
		p.startTrans(new Protocol.OnJsonProtocolResult(SimpleBean.class) {
			@Override
			public void onResult(Bean ret) {

			}

			@Override
			public void onException(Exception e) {

			}
		});

	}

	/**
	 * The plain-data overload keeps the default level 0 and sends data as the content.
	 */
	public static void upload(Context context, String apiName, String data) {
		if (Logger.DEBUG)
			return;
		ErrorLogBean bean = new ErrorLogBean(apiName, data);

		Protocol p = WebAPI.getAppLog(context, bean.toString());
		p.startTrans(new Protocol.OnJsonProtocolResult(SimpleBean.class) {
			@Override
			public void onResult(Bean ret) {

			}

			@Override
			public void onException(Exception e) {

			}
		});

	}
}

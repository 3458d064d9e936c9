/*
 * Gives a request its URL, headers, body and context, and receives its lifecycle events. Unless
 * overridden, it uses a 15-second connect timeout and a 15-second read timeout (15 * 1000 ms), the
 * GET method and following redirects, and onJumpUrl does nothing.
 */
package com.cyveren.lib.net;

import android.content.Context;

public abstract class Callback {
	public int getConnectTimeOut(){
		return 15 * 1000;
	};
	public int getReadTimeOut(){
		return 15 * 1000;
	};
	public String getRequestMethod(){
		return "GET";
	}
	public abstract void onStart();
	public abstract void onProgress(int progress);
	public abstract void onConnect();
	public abstract String getPost();
	public abstract String getUrl();
	public abstract Context getContext();
	public abstract void onException(Exception e);
	public abstract void onRecieve(byte[] data);
	public abstract Param getHeader();
	public void onJumpUrl(int code , String jumpUrl){};
	public boolean getFollowRedirects(){
		return true;
	};
	public abstract byte[] getPostParam();
}

/*
 * Checks authorization per platform and, at registration, silently posts the same promotional
 * message to each platform that reports itself authorized. hasAuthorize maps the SHARE_ codes to
 * each platform's own check. It returns false for the WEIXIN, WX_PENGYOU and EVERNOTE codes and
 * for any unlisted value. syncRegist posts to Sina Weibo, Tencent Weibo and QZone in turn, through
 * listeners that only log or ignore the result.
 */
package com.cyveren.social;

import android.app.Activity;

import com.cyveren.lib.util.Logger;
import com.cyveren.social.sinaweibo.SinaWeibo;
import com.cyveren.social.sinaweibo.WeiboHelper;
import com.tencent.tauth.http.Callback;
import com.weibo.net.AsyncWeiboRunner;
import com.weibo.net.WeiboException;

import java.io.IOException;

import org.json.JSONObject;

public class SocialHelper
{
	public static final int SHARE_WEIBO     = 1;
	public static final int SHARE_QZONE		= 2;
	/**
	 * The codes are not contiguous; 3 and 4 are not used here.
	 */
	public static final int SHARE_TECENTWEIBO	= 5;
	public static final int SHARE_WEIXIN	= 6;
	public static final int SHARE_WX_PENGYOU	= 7; 
	public static final int SHARE_EVERNOTE	= 8;		

	public static boolean hasAuthorize(Activity context, int action)
	{
		boolean result = false;
		if (action == SHARE_WEIBO)
		{
			result = SinaWeibo.isTokenCorrect(context);
		}
		else if (action == SHARE_TECENTWEIBO)
		{
			TencentWeibo tencentWeibo = new TencentWeibo(context);
			result = tencentWeibo.hasOAuthed();
		}
		else if(action == SHARE_WX_PENGYOU || action == SHARE_WEIXIN) {
			result = false;
		}
		else if(action == SHARE_EVERNOTE) {
			result = false;
		}
		else if(action == SHARE_QZONE) {
			// QZone.getInstance also makes this activity the singleton's current activity.
			result = QZone.getInstance(context).satisfyConditions();
		}
		return result;
	}
	
	private static class EmptyWeiboListener implements AsyncWeiboRunner.RequestListener
	{

		@Override
		public void onComplete(String response)
		{
			Logger.e("response: " + response);
		}

		@Override
		public void onIOException(IOException e)
		{
			Logger.w(e);
		}

		@Override
		public void onError(WeiboException e)
		{
			Logger.w(e);
		}
	}

	private static class EmptyTencentWeiboListener implements TencentWeibo.TencentWeiboListener
	{
		@Override
		public void onComplete(JSONObject result)
		{
		}

		@Override
		public void onError()
		{
		}
	}

	public static void syncRegist(Activity activity)
	{
		String url = "http://www.recipes.example";
		String txt = "我注册了发现、分享、交流美食的互动平台@示例美食网 ，这里有数十万道美食菜谱分享，近千万吃货交流美食经验，你也来瞧瞧吧>>>" + url;

		if (hasAuthorize(activity, SHARE_WEIBO))
		{
			// Each platform is checked and posted to separately, so one that is not authorized
			// does not stop the others.
			WeiboHelper.silenceUpdateStatus(activity, txt, null, new EmptyWeiboListener());
		}

		if (hasAuthorize(activity, SHARE_TECENTWEIBO))
		{
			TencentWeibo tencentWeibo = new TencentWeibo(activity);
			tencentWeibo.sendMsg(txt, null, new EmptyTencentWeiboListener());
		}
		if( hasAuthorize(activity, SHARE_QZONE)) {
			// images is passed as null, and the shared callback below ignores both outcomes.
			QZone.getInstance(activity).share("示例美食网", url, "", "我注册了发现、分享、交流美食的互动平台【示例美食网】，这里有数十万道美食菜谱分享，近千万吃货交流美食经验，你也来瞧瞧吧", null, callback);
		}
	}
	
	/**
	 * This static no-op callback is initialized with the class, so it exists before syncRegist can
	 * use it.
	 */
	private static Callback callback = new Callback() {

		@Override
		public void onSuccess(Object obj) {
			
		}

		@Override
		public void onFail(int ret, String msg) {
			
		}
	};

}

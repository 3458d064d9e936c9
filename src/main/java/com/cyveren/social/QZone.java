/*
 * Wraps the Tencent Open API for QZone as a singleton holding an access token and open id, loaded
 * from SharePersistent on creation and refreshed by an OAuth flow. auth registers an AuthReceiver
 * for the browser action and opens TAuthView. The receiver stores the token and its expiry, asks
 * the API for the open id, saves both, reports to the listener on the UI thread, and then
 * unregisters itself. satisfyConditions tells callers whether the stored credentials are present
 * and unexpired. The share, user-info and picture-upload calls pass the current token, APP_ID and
 * open id to the API.
 */
package com.cyveren.social;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.cyveren.lib.util.Logger;
import com.cyveren.lib.util.SharePersistent;
import com.tencent.tauth.TAuthView;
import com.tencent.tauth.TencentOpenAPI;
import com.tencent.tauth.bean.OpenId;
import com.tencent.tauth.http.Callback;
import com.tencent.tauth.http.TDebug;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class QZone
{

	public interface OAuthListener
	{
		public void onCompelete();

		public void onFailed();
	}

	public static final String APP_ID	= "YOUR_QZONE_APP_ID";

	private static final String	CALLBACK	= "tencentauth://auth.qq.com";

	/**
	 * This is an inner, non-static class so it can write the enclosing instance's token fields and
	 * use its current activity.
	 */
	public class AuthReceiver extends BroadcastReceiver
	{
		private static final String TAG = "AuthReceiver";

		private OAuthListener listener;

		public void setListener(OAuthListener listener)
		{
			this.listener = listener;
		}

		@Override
		public void onReceive(Context context, Intent intent)
		{
			Bundle exts = intent.getExtras();
			String access_token = exts.getString("access_token");
			String expires_in = exts.getString("expires_in");
			String error_ret = exts.getString("error");
			String error_des = exts.getString("error_description");
			Log.i(TAG, String.format("has access_token:%s, expires_in:%s", access_token != null, expires_in));
			if(access_token != null)
			{
				mAccessToken = access_token;
				
				try {
					// expires_in is in seconds, and the stored value is an absolute time in
					// milliseconds: with expires_in "3600" and a current time of 1,000,000 ms,
					// 4,600,000 is saved. A missing or non-numeric value throws inside the try,
					// and no new expiry is saved.
					final Long expiresin = Long.parseLong(expires_in);
					SharePersistent.getInstance().savePerference(activity, "qzone_token_expiresin", String.valueOf(System.currentTimeMillis() + expiresin*1000));					
				} catch(Exception e) {
					
				}

				// The open id is fetched asynchronously, and the token and open id are written to
				// preferences only when it arrives. A failed lookup therefore leaves the
				// previously saved pair in place, although mAccessToken already holds the new
				// token.
				TencentOpenAPI.openid(access_token, new Callback()
				{

					@Override
					public void onSuccess(Object obj)
					{
						mOpenId = ((OpenId) obj).getOpenId();
						Logger.e("mOpenId: " + mOpenId);
						SharePersistent.getInstance().savePerference(activity,
								"qzone_open_id", mOpenId);
						SharePersistent.getInstance().savePerference(activity, "qzone_access_token", mAccessToken);
						activity.runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								Toast.makeText(activity, "授权成功", Toast.LENGTH_SHORT).show();
								if(listener != null) listener.onCompelete();
							}
						});
						
					}

					@Override
					public void onFail(int ret, final String msg)
					{
						activity.runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								Toast.makeText(activity, "授权失败", Toast.LENGTH_SHORT).show();
								if(listener != null) listener.onFailed();
								
								TDebug.msg(msg, activity);
							}
						});
					}
				});
			}
			// The error branch is independent of the token branch, so an intent carrying an error
			// shows this debug message in addition to anything done above.
			if(error_ret != null)
			{
				TDebug.msg("获取access token失败\n错误码: " + error_ret + "\n错误信息: " + error_des,	activity);
			}
			try
			{
				// The receiver removes itself after a single broadcast, and any exception from
				// unregistering is ignored.
				context.unregisterReceiver(this);
			}
			catch (Exception e)
			{
			}
		}
	}

	public String		mAccessToken;

	public String		mOpenId;

	private AuthReceiver receiver;

	private String		scope	= "add_share,get_user_info";

	private Activity	activity;

	private static QZone	instatnce;

	/**
	 * activity is replaced on every call, so callbacks, toasts and preference writes use the
	 * Activity passed most recently.
	 */
	public static QZone getInstance(Activity activity)
	{
		if (instatnce == null)
		{
			instatnce = new QZone(activity);
		}
		instatnce.activity = activity;
		return instatnce;
	}

	private QZone(Activity activity)
	{
		this.activity = activity;
		mAccessToken = SharePersistent.getInstance().getPerference(activity, "qzone_access_token");
		mOpenId = SharePersistent.getInstance().getPerference(activity, "qzone_open_id");
		receiver = new AuthReceiver();
	}

	public void auth(OAuthListener listener)
	{
		receiver.setListener(listener);
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.tencent.auth.BROWSER");
		// The receiver is registered before the auth activity starts, so it is already listening
		// when the token broadcast is sent.
		activity.registerReceiver(receiver , filter);
		Intent intent = new Intent(activity, TAuthView.class);
		intent.putExtra("client_id", APP_ID);
		intent.putExtra("scope", scope);
		intent.putExtra("target", "_slef");
		intent.putExtra("callback", CALLBACK);
		activity.startActivity(intent);
	}

	public boolean satisfyConditions()
	{
		boolean ret = false;
		// Both values must be non-null and non-empty, and the stored expiry must then be later
		// than the current time; for example, 4,600,000 against a current time of 2,000,000
		// passes.
		if (mAccessToken != null && mOpenId != null && !mAccessToken.equals("") && !mOpenId.equals(""))
		{
			ret = true;
		}
		if(ret) {
			try {
				final Long expiresin = Long.parseLong(SharePersistent.getInstance().getPerference(activity, "qzone_token_expiresin"));
				final long now = System.currentTimeMillis();
				ret = expiresin > now;
			} catch(Exception e) {
				// no valid expiry stored: treat the token as unusable
				ret = false;
			}
		}
		return ret; 
	}	
	
	/**
	 * The token and open id are cleared but the stored expiry is kept; satisfyConditions still
	 * returns false because the token is gone.
	 */
	public void logout() {
		mAccessToken = null;
		mOpenId = null;
		SharePersistent.getInstance().deletePerference(activity, "qzone_access_token");
		SharePersistent.getInstance().deletePerference(activity, "qzone_open_id");
	}
	
	public void getUserInfo(TencentOpenAPICallBack callback) {
		TencentOpenAPI.userInfo(mAccessToken, APP_ID, mOpenId, callback);
	}
	
	public void getUserInfo(Callback callback) {
		TencentOpenAPI.userInfo(mAccessToken, APP_ID, mOpenId, callback);
	}
	
	public void share(String title, String url, String comment, String summary, String imgUrl, Callback callback)
	{
		Bundle params = new Bundle();
		params.putString("title", title);
		params.putString("url", url);
		params.putString("comment", comment);
		params.putString("summary", summary);
		params.putString("images", imgUrl);
		params.putString("type", "4");
		// Success does nothing visible, and a failure is only logged, on the UI thread.
		TencentOpenAPI.addShare(mAccessToken, APP_ID, mOpenId, params, new Callback()
		{

			@Override
			public void onSuccess(Object obj)
			{
				activity.runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
					}
				});
			}

			@Override
			public void onFail(final int ret, final String msg)
			{
				activity.runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						Logger.e("onFail : " + ret + ": " + msg);
					}
				});
			}
		});
	}
	
	/**
	 * Sends the same request as the overload above, with a fixed internal callback.
	 */
	public void share(String title, String url, String comment, String summary, String imgUrl)
	{
		Bundle params = new Bundle();
		params.putString("title", title);
		params.putString("url", url);
		params.putString("comment", comment);
		params.putString("summary", summary);
		params.putString("images", imgUrl);
		params.putString("type", "4");
		TencentOpenAPI.addShare(mAccessToken, APP_ID, mOpenId, params, new Callback()
		{

			@Override
			public void onSuccess(Object obj)
			{
				activity.runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
					}
				});
			}

			@Override
			public void onFail(final int ret, final String msg)
			{
				activity.runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						Logger.e("onFail : " + ret + ": " + msg);
					}
				});
			}
		});
	}
	
	public void uploadPic(String filePath, String desc, String title, double lat, double lng) {
		final Bundle params = new Bundle();
		byte[] buff = null;
		try {
			// The whole file is read into memory in 1024-byte chunks. An IOException is logged and
			// the method returns without uploading.
			InputStream is = new FileInputStream(new File(filePath));
			ByteArrayOutputStream outSteam = new ByteArrayOutputStream();
	        int len = 0;
	        byte[] buffer = new byte[1024];
	        while ((len = is.read(buffer)) != -1) {
	        	outSteam.write(buffer, 0, len);
	        }
	        outSteam.close();
	        is.close();
	        buff = outSteam.toByteArray();
		} catch (IOException e) {
			Logger.w(e);
			return;
		}
		params.putByteArray("picture", buff);
		params.putString("photodesc", desc);
		// ".jpg" is appended to the title, and lat and lng are sent as the strings x and y.
		params.putString("title", title + ".jpg");
		params.putString("x", lat + "");
		params.putString("y", lng + "");
		TencentOpenAPI.uploadPic(mAccessToken, APP_ID, mOpenId, params, new Callback() {

			@Override
			public void onSuccess(final Object obj) {
				activity.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						Logger.e("onSuccess : " + obj.toString());
						Toast.makeText(activity, "分享成功", Toast.LENGTH_SHORT).show();
					}
				});
			}

			@Override
			public void onFail(final int ret, final String msg) {
				activity.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						Logger.e("onFail : " + ret + ": " + msg);
						Toast.makeText(activity, "分享失败：" + msg, Toast.LENGTH_SHORT).show();
					}
				});
			}
		});
	}
	
	/**
	 * Lets callers pass a Callback through the getUserInfo overload typed with this class.
	 */
	public static abstract class TencentOpenAPICallBack implements Callback {
		
	}
}

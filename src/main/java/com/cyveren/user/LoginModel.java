/*
 * Builds the login request from the given credentials, the stored user id, the app version and
 * device data, and sends it through Protocol. A parsed UserLoginBean overwrites the UserInfo
 * singleton, which is saved before onSuccess gets the new user id. Any failure is logged and ends
 * in onFailed.
 */
package com.cyveren.user;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.cyveren.lib.net.Protocol;
import com.cyveren.lib.util.Device;
import com.cyveren.lib.util.Logger;
import com.cyveren.lib.util.Tools;
import com.cyveren.recipe.bean.UserLoginBean;
import com.cyveren.webapi.CyverenWebAPI;
import com.cyveren.webapi.bean.Bean;
import com.cyveren.webapi.json.WebAPIException;

/**
 * Logs in with an e-mail address and password. On success the reply is copied into UserInfo and
 * saved. The listener is called on the network thread.
 */
public class LoginModel {

	public interface LoginListener {
		void onSuccess(String userId);

		void onFailed(String message);
	}

	private Context context;
	private String email;
	private String password;
	private LoginListener listener;

	public LoginModel(Context ctx, String email, String password, LoginListener listener) {
		// The model holds the context until the reply arrives, so the application context is kept
		// instead of whatever was passed in.
		this.context = ctx.getApplicationContext();
		this.email = email;
		this.password = password;
		this.listener = listener;
	}

	/**
	 * Sends the request as MainActivity does: "0" stands for an empty e-mail, password or user id.
	 */
	public void login() {
		String ver = "";
		try {
			// The dots are removed, so "2.1.0" becomes "210". If the package lookup fails, ver
			// stays "".
			ver = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName.replace(".", "");
		} catch (PackageManager.NameNotFoundException e) {
			Logger.w(e);
		}
		// The id already stored, if any, is sent along; the reply's user_id then replaces it.
		String userid = UserInfo.getInstance(context).userid;
		Protocol p = CyverenWebAPI.getLogin(context, Tools.isEmptyString(email) ? "0" : email,
				Tools.isEmptyString(password) ? "0" : password, Tools.isEmptyString(userid) ? "0" : userid, ver,
				Build.MODEL, Build.VERSION.SDK + "," + Build.VERSION.RELEASE,
				Device.getInstance(context).getTelephonyManager().getDeviceId());
		p.startTrans(new Protocol.OnJsonProtocolResult(UserLoginBean.class) {
			@Override
			public void onResult(Bean result) {
				UserLoginBean bean = (UserLoginBean) result;
				UserInfo user = UserInfo.getInstance(context);
				user.userid = bean.user_id;
				// The email and password come from this model, not from the reply, and are
				// persisted with the other fields by save.
				user.email = email;
				user.password = password;
				user.sign = bean.sign;
				user.nick = bean.nick;
				user.userPhoto = bean.user_photo;
				user.verified = bean.verified;
				user.setted_email = bean.setted_email;
				user.save(context);
				listener.onSuccess(bean.user_id);
			}

			@Override
			public void onException(Exception e) {
				Logger.w(e);
				// Bean.parse throws a WebAPIException carrying the server's message, so that text
				// is shown. Any other exception gets the generic message.
				if (e instanceof WebAPIException) {
					listener.onFailed(e.getMessage());
				} else {
					listener.onFailed("登录失败");
				}
			}
		});
	}

}

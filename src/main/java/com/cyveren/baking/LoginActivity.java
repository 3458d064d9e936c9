package com.cyveren.baking;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.cyveren.lib.net.Protocol;
import com.cyveren.lib.util.Logger;
import com.cyveren.lib.util.Tools;
import com.cyveren.recipe.bean.UserLoginBean;
import com.cyveren.recipeframe.WebAPI;
import com.cyveren.recipeframe.WebActivity;
import com.cyveren.recipeframe.common.Common;
import com.cyveren.recipeframe.common.LoginManager;
import com.cyveren.social.QZone;
import com.cyveren.social.renren.RenrenOAuthObject;
import com.cyveren.social.sinaweibo.SinaWeibo;
import com.cyveren.social.sinaweibo.WeiboHelper;
import com.cyveren.user.LoginModel;
import com.cyveren.user.UserInfo;
import com.cyveren.webapi.bean.Bean;
import com.cyveren.webapi.json.WebAPIException;
import com.cyveren.widget.TitleBar;
import com.weibo.net.Weibo;

import java.io.IOException;

/**
 * 登录页面<br>
 * Logs in with an e-mail address and password, or with a Sina, QQ or Renren account that is bound
 * to an app account on the server.
 */
public class LoginActivity extends BaseActivity {
	private EditText emailEdit;
	private EditText passwordEdit;
	private RenrenOAuthObject renren;

	/**
	 * The handler is created with the activity on the UI thread, so handleMessage runs there.
	 * Results from other threads reach the views only through messages 1 and 2.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// Message codes: 1 means the user is logged in and saved; 2 means login failed with a
			// message.
			Common.dismissProgress();
			if (msg.what == 1) {
				showMessage("登录成功");
				// Message 1 is sent after LoginModel reports success or after checkBinding has
				// saved the bound user.
				LoginManager.logInManager();
				finish();
			} else if (msg.what == 2) {
				showMessage((String) msg.obj);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.a_login);
		TitleBar titleBar = (TitleBar) findViewById(R.id.title_bar);
		titleBar.showBackView(context);
		TextView centerText = (TextView) View.inflate(context, R.layout.v_title_text, null);
		centerText.setText("登录");
		titleBar.addCenterView(centerText);
		initUI();
	}

	private void initUI() {
		emailEdit = (EditText) findViewById(R.id.login_edittext_email);
		passwordEdit = (EditText) findViewById(R.id.login_edittext_password);

		findViewById(R.id.confirm).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				login();
			}
		});

		findViewById(R.id.confirm_regist).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(LoginActivity.this, RegistActivity.class);
				startActivity(intent);
				// The login page closes, so Back from registration does not return to it.
				finish();
			}
		});

		findViewById(R.id.login_layout_sina).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				WeiboHelper.reqAccessToken(context, new WeiboHelper.RequestTokenListener() {

					@Override
					public void onCompleted() {
						// SinaWeibo.userId is read only after the token request has completed.
						checkBinding(SinaWeibo.userId, WebActivity.OAUTH_WEIBO + "");
					}

					@Override
					public void onFailed() {
						showMessage("授权失败");
					}
				});
			}
		});

		findViewById(R.id.login_layout_qq).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final QZone qzone = QZone.getInstance(context);
				// QZone shows its own toast when the authorization fails.
				qzone.auth(new QZone.OAuthListener() {

					@Override
					public void onCompelete() {
						// mOpenId is read only after the QQ authorization has completed.
						checkBinding(qzone.mOpenId, WebActivity.OAUTH_QZONE + "");
					}

					@Override
					public void onFailed() {
					}
				});
			}
		});

		findViewById(R.id.login_layout_renren).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The authorize page opens in WebActivity; its result arrives in onActivityResult.
				renren = new RenrenOAuthObject(context);
				renren.authorize(context);
			}
		});
	}

	private void login() {
		// The e-mail is trimmed but the password is not, so spaces in a password count.
		String email = emailEdit.getEditableText().toString().trim();
		if (Tools.isEmptyString(email)) {
			showMessage("请输入邮箱");
			return;
		}
		String password = passwordEdit.getEditableText().toString();
		if (Tools.isEmptyString(password)) {
			showMessage("请输入密码");
			return;
		}
		// Both handler messages dismiss this progress dialog, so every path of the listener must
		// send one.
		Common.showProgress(LoginActivity.this, "登录", "正在登录，请稍候。");
		// The listener is called on the network thread, so both results go through the handler.
		new LoginModel(LoginActivity.this, email, password, new LoginModel.LoginListener() {
			@Override
			public void onSuccess(String userId) {
				handler.sendEmptyMessage(1);
			}

			@Override
			public void onFailed(String message) {
				handler.sendMessage(Message.obtain(handler, 2, message));
			}
		}).login();
	}

	/**
	 * Asks the server for the app account bound to this social account and logs it in. The
	 * channel codes are the OAUTH_ constants of WebActivity: 1 Sina, 2 QQ, 3 Renren.
	 */
	private void checkBinding(String auid, String channel) {
		// This dialog is also dismissed by the handler. Every branch of onResult and onException
		// sends message 1 or 2.
		Common.showProgress(LoginActivity.this, "登录", "正在登录，请稍候。");
		Protocol p = WebAPI.checkHasBinding(getApplicationContext(), auid, channel);
		p.startTrans(new Protocol.OnJsonProtocolResult(UserLoginBean.class) {
			@Override
			public void onResult(Bean result) {
				// The bound account is kept the way an e-mail login keeps it.
				UserLoginBean bean = (UserLoginBean) result;
				UserInfo user = UserInfo.getInstance(getApplicationContext());
				user.userid = bean.user_id;
				user.email = bean.email;
				user.sign = bean.sign;
				user.nick = bean.nick;
				user.userPhoto = bean.user_photo;
				user.verified = bean.verified;
				user.setted_email = bean.setted_email;
				user.save(getApplicationContext());
				handler.sendEmptyMessage(1);
			}

			@Override
			public void onException(Exception e) {
				// A network error shows the app's standard network text, and a server error shows
				// the server's message. Anything else shows a generic failure.
				if (e instanceof IOException) {
					handler.sendMessage(Message.obtain(handler, 2, getString(R.string.IOExceptionPoint)));
				} else if (e instanceof WebAPIException) {
					handler.sendMessage(Message.obtain(handler, 2, e.getMessage()));
				} else {
					handler.sendMessage(Message.obtain(handler, 2, "登录失败"));
				}
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The Sina sign-in page reports here; Weibo ignores request codes that are not its own.
		Weibo.getInstance().authorizeCallBack(requestCode, resultCode, data);
		// renren is null until its button has been tapped. Only a successful Renren result that
		// carries data goes on from here.
		if (renren == null || requestCode != renren.getRequestCode() || resultCode != RESULT_OK || data == null) {
			return;
		}
		// A callback that does not authorize shows the failure text and never starts the worker
		// thread.
		if (!renren.onAuthorizeCallBack(requestCode, resultCode, data)) {
			showMessage("授权失败");
			return;
		}
		// The Renren user id comes with the session key, which is fetched off the UI thread.
		new Thread() {
			@Override
			public void run() {
				try {
					renren.onSecondaryAuthorize(getApplicationContext());
				} catch (RuntimeException e) {
					// A reply that is not the expected JSON; the session stays invalid.
					Logger.w(e);
				}
				if (renren.isSessionKeyValid(getApplicationContext())) {
					// Posted back to the UI thread because checkBinding shows a progress dialog.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							checkBinding(renren.getCurrentUid() + "", WebActivity.OAUTH_RENREN + "");
						}
					});
				} else {
					showMessage("授权失败");
				}
			}
		}.start();
	}

	private void showMessage(String message) {
		Common.showToast(context, message, Toast.LENGTH_SHORT);
	}

}

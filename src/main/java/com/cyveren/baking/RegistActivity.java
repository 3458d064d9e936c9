/*
 * Registers a new account from email, nickname and password, then signs the user in with the same
 * credentials. The register button validates the fields, shows a progress dialog and sends a
 * request carrying gender, app version and device details; its callbacks only post messages to
 * handler. Code 1 stores the credentials in UserInfo, calls SocialHelper.syncRegist and starts a
 * LoginModel login whose outcome returns as code 3 or 4, while code 2 reports a registration
 * failure. The progress dialog stays up from registration through login until code 2, 3 or 4
 * dismisses it.
 */
package com.cyveren.baking;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.cyveren.lib.net.Protocol;
import com.cyveren.lib.util.Device;
import com.cyveren.lib.util.Logger;
import com.cyveren.lib.util.Tools;
import com.cyveren.recipe.bean.UserRegistBean;
import com.cyveren.recipeframe.WebAPI;
import com.cyveren.recipeframe.common.Common;
import com.cyveren.recipeframe.common.LoginManager;
import com.cyveren.social.SocialHelper;
import com.cyveren.user.LoginModel;
import com.cyveren.user.UserInfo;
import com.cyveren.webapi.bean.Bean;
import com.cyveren.webapi.json.WebAPIException;
import com.cyveren.widget.TitleBar;

import java.io.IOException;

public class RegistActivity extends BaseActivity {
	private Button registButton;
	private Button loginButton;
	private EditText emailEdit;
	private EditText userNickEdit;
	private EditText passwordEdit;
	/**
	 * Sent unchanged as the gender value of the registration request; nothing in this class
	 * changes it.
	 */
	public int gender = 1;
	
	/**
	 * Created along with the activity, so messages posted from the network and login callbacks are
	 * handled on the UI thread.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// Code 1 does not dismiss the progress dialog, because the login it starts reports
			// back through code 3 or 4. The email is stored trimmed and the password as typed, the
			// same way both were sent at registration.
			if (msg.what == 1) {
				UserInfo.getInstance(RegistActivity.this).email = emailEdit.getEditableText().toString().trim();
				UserInfo.getInstance(RegistActivity.this).password = passwordEdit.getEditableText()
						.toString();
				LoginModel model = new LoginModel(RegistActivity.this, emailEdit.getEditableText().toString().trim(),
						passwordEdit.getEditableText().toString(), new LoginModel.LoginListener() {
							@Override
							public void onSuccess(String userId) {
								handler.sendEmptyMessage(3);
							}
							
							@Override
							public void onFailed(String message) {
								handler.sendMessage(Message.obtain(handler, 4, message));
							}
						});
				showMessage("注册成功");
				SocialHelper.syncRegist(context);
				model.login();
				return;
			}
			if (msg.what == 2) {
				Common.dismissProgress();
				showMessage((String) msg.obj);
				return;
			}
			if (msg.what == 3) {
				Common.dismissProgress();
				showMessage("登录成功");
				LoginManager.logInManager();
				// After a successful login the login manager is updated and this screen closes.
				finish();
				return;
			}
			if (msg.what == 4) {
				Common.dismissProgress();
				showMessage((String) msg.obj);
			}
		}

	};

	protected boolean needLogin() {
		return false;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.a_regist);
		TitleBar titleBar = (TitleBar) findViewById(R.id.title_bar);
		titleBar.showBackView(context);
		TextView centerText = (TextView) View.inflate(context, R.layout.v_title_text, null);
		centerText.setText("注册");
		titleBar.addCenterView(centerText);
		initUI();
	}

	private void initUI() {
		emailEdit = (EditText) findViewById(R.id.regist_edittext_email);
		userNickEdit = (EditText) findViewById(R.id.regist_edittext_nickname);
		passwordEdit = (EditText) findViewById(R.id.regist_edittext_password);

		loginButton = (Button) findViewById(R.id.confirm_login);
		loginButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(RegistActivity.this, LoginActivity.class);
				startActivity(intent);
				finish();
			}
		});

		registButton = (Button) findViewById(R.id.confirm);
		registButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Fields are checked in the order email, password, nickname, and the first empty
				// one stops with a toast. Only the email is trimmed.
				String email = emailEdit.getEditableText().toString().trim();
				if(Tools.isEmptyString(email)){
					RegistActivity.this.showMessage("请输入邮箱");
					return;
				}
				String password = passwordEdit.getEditableText().toString();
				if(Tools.isEmptyString(password)){
					RegistActivity.this.showMessage("请输入密码");
					return;
				}
				String nick = userNickEdit.getEditableText().toString();
				if(Tools.isEmptyString(nick)){
					RegistActivity.this.showMessage("请输入昵称");
					return;
				}
				Common.showProgress(RegistActivity.this, "注册", "正在注册您的帐号，请稍候。");
				String ver = "";
				try {
					PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
					// Version name with dots removed: "2.3.1" becomes "231". If the package lookup
					// fails, the error is logged and ver keeps its initial value.
					ver = packageInfo.versionName.replace(".", "");
				} catch (PackageManager.NameNotFoundException e) {
					Logger.w(e);
				}
				Protocol p = WebAPI.getUserRegist(RegistActivity.this, email, password, nick, gender, ver,
						Build.MODEL, Build.VERSION.SDK + "," + Build.VERSION.RELEASE,
						Device.getInstance(RegistActivity.this).getTelephonyManager().getDeviceId());
				p.startTrans(new Protocol.OnJsonProtocolResult(UserRegistBean.class) {
					@Override
					public void onResult(Bean o) {
						handler.sendEmptyMessage(1);
					}
					
					@Override
					public void onException(Exception e) {
						// Every failure becomes message code 2 with text: the network-error string
						// for IOException, the server's message for WebAPIException, and a generic
						// failure text otherwise.
						if (e instanceof IOException) {
							handler.sendMessage(Message.obtain(handler, 2, getString(R.string.IOExceptionPoint)));
						}else if(e instanceof WebAPIException){
							handler.sendMessage(Message.obtain(handler, 2, e.getMessage()));
						} else {
							handler.sendMessage(Message.obtain(handler, 2, "注册失败"));
						}
					}
				});
			}
		});
	}

	private void showMessage(String message) {
		Common.showToast(context, message, Toast.LENGTH_SHORT);
	}

	@Override
	public void free() {
		
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// After the default back handling, LoginActivity is opened, the same screen the login
		// button leads to.
		Intent intent = new Intent(this, LoginActivity.class);
		startActivity(intent);
	}
	
}

/*
 * Sends a user's feedback text and contact address to the server and keeps both as drafts in
 * shared preferences. On open it restores the saved drafts, and when no contact was saved it uses
 * the account email if the user has set one. Submit checks both fields, shows progress and sends
 * the request. Its callbacks report to the Handler with code 1 or 2: success clears the fields and
 * closes the screen, and failure shows a message and saves the drafts. onDestroy saves the fields
 * again, so after a success empty drafts are stored.
 */
package com.cyveren.baking;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.cyveren.lib.net.Protocol;
import com.cyveren.lib.util.Logger;
import com.cyveren.lib.util.SharePersistent;
import com.cyveren.lib.util.Tools;
import com.cyveren.recipeframe.WebAPI;
import com.cyveren.recipeframe.common.Common;
import com.cyveren.user.UserInfo;
import com.cyveren.webapi.bean.Bean;
import com.cyveren.webapi.bean.SimpleBean;
import com.cyveren.webapi.json.WebAPIException;
import com.cyveren.widget.TitleBar;

import java.io.IOException;

public class FeedbackActivity extends BaseActivity {

	private EditText content;
	private EditText email;
	private Button submitBtn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.a_feedback);
		TitleBar titlebar = (TitleBar) findViewById(R.id.title_bar);
		titlebar.showBackView(context);
		TextView titleText = (TextView) View.inflate(getApplicationContext(),
				R.layout.v_title_text, null);
		titleText.setText("意见反馈");
		titlebar.addCenterView(titleText);
		content = (EditText) findViewById(R.id.feedback_content_text);
		email = (EditText) findViewById(R.id.feedback_email_text);
		submitBtn = (Button) findViewById(R.id.submit);

		// Drafts come from onDestroy or a failed submit, keyed "feedback_content" and
		// "feedback_email".
		String contentString = SharePersistent.getInstance()
				.getPerference(getApplicationContext(), "feedback_content")
				.trim();
		String emailString = SharePersistent.getInstance()
				.getPerference(getApplicationContext(), "feedback_email")
				.trim();
		content.setText(contentString);
		email.setText(emailString);
		// The account email is used only when setted_email is 1 and the email is not empty;
		// otherwise the contact field stays blank.
		if (Tools.isEmptyString(emailString)) {
			Logger.e("---------------setted_email : " + UserInfo
					.getInstance(getApplicationContext()).setted_email);
			if (UserInfo.getInstance(
					getApplicationContext()).setted_email == 1
					&& !Tools
							.isEmptyString(UserInfo.getInstance(
									getApplicationContext()).email)) {
				email.setText(UserInfo
						.getInstance(getApplicationContext()).email);
			}
		} else {
			email.setText(emailString);
		}
		initUI();
	}

	private void setLayoutParams(ViewGroup.LayoutParams layoutParams) {
	}

	private void initUI() {
		submitBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Trimmed first, so input of only spaces is rejected like an empty box.
				String contentText = content.getEditableText().toString().trim();
				if (Tools.isEmptyString(contentText)) {
					showMessage("请填写意见");
					return;
				}
				String emailText = email.getEditableText().toString().trim();
				if (Tools.isEmptyString(emailText)) {
					showMessage("请填写联系方式");
					return;
				}
				Common.showProgress(FeedbackActivity.this, "提示", "正在提交您提出的宝贵意见。");
				Protocol protocol = WebAPI.getCommitFeedBack(
						FeedbackActivity.this, emailText, contentText, UserInfo
								.getInstance(getApplicationContext()).userid);
				protocol.startTrans(new Protocol.OnJsonProtocolResult(SimpleBean.class) {
					@Override
					public void onResult(Bean b) {
						// Code 1 means success; the Handler does the UI work on the main thread.
						handler.sendEmptyMessage(1);
					}

					@Override
					public void onException(Exception e) {
						// Code 1 means success. Code 2 carries the text shown to the user: the
						// network text for an IOException, the server message for a
						// WebAPIException, or a generic failure text for anything else.
						if (e instanceof IOException) {
							handler.sendMessage(Message.obtain(handler, 2,
									getString(R.string.IOExceptionPoint)));
						} else if (e instanceof WebAPIException) {
							handler.sendMessage(Message.obtain(handler, 2,
									e.getMessage()));
						} else {
							handler.sendMessage(Message.obtain(handler, 2, "提交失败"));
						}
					}
				});
			}
		});
	}

	private void showMessage(String msg) {
		Common.showToast(context, msg, Toast.LENGTH_SHORT);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		SharePersistent.getInstance().savePerference(getApplicationContext(),
				"feedback_content", content.getEditableText().toString().trim());
		SharePersistent.getInstance().savePerference(getApplicationContext(),
				"feedback_email", email.getEditableText().toString().trim());
	}

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			// The fields are cleared before finish, so the onDestroy that follows saves empty
			// drafts.
			if (msg.what == 1) {
				Common.dismissProgress();
				showMessage("发送成功");
				content.setText("");
				email.setText("");
				finish();
			} else if (msg.what == 2) {
				Common.dismissProgress();
				showMessage((String) msg.obj);
				// The drafts are saved as soon as a submit fails, while the screen stays open for
				// another try.
				SharePersistent.getInstance().savePerference(
						getApplicationContext(), "feedback_content",
						content.getEditableText().toString().trim());
				SharePersistent.getInstance().savePerference(
						getApplicationContext(), "feedback_email",
						email.getEditableText().toString().trim());
			}
		};
	};

	@Override
	public void free() {
	}
}

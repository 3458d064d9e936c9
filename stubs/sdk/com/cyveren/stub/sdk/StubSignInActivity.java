// Stand-in: the sign-in screen of the outside services (the account to sign in as, then grant or cancel).
package com.cyveren.stub.sdk;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Asks for the account to sign in as. "授权" grants with that account; "取消" or Back cancels.
 * Each service answers its caller in its own way through the two hooks, then the screen closes.
 */
public abstract class StubSignInActivity extends Activity {

	private EditText accountText;
	private boolean answered;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		TextView label = new TextView(this);
		label.setText("帐号");
		layout.addView(label);
		accountText = new EditText(this);
		accountText.setSingleLine();
		layout.addView(accountText);
		Button grant = new Button(this);
		grant.setText("授权");
		grant.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String account = accountText.getText().toString().trim();
				if (account.length() > 0) {
					answer(account);
				}
			}
		});
		layout.addView(grant);
		Button cancel = new Button(this);
		cancel.setText("取消");
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				answer(null);
			}
		});
		layout.addView(cancel);
		setContentView(layout);
	}

	@Override
	public void onBackPressed() {
		answer(null);
	}

	private void answer(String account) {
		if (answered) {
			return;
		}
		answered = true;
		if (account == null) {
			onCancelled();
		} else {
			onSignedIn(account);
		}
		finish();
	}

	/** The user granted access as this account. */
	protected abstract void onSignedIn(String account);

	protected abstract void onCancelled();
}

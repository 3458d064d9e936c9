/*
 * Hosts an OAuth web login page: it inflates a layout holding the WebView, which the parent class
 * reaches through getWebView, and it shows or dismisses a cancelable spinner dialog when the
 * parent signals page progress.
 */
package com.cyveren.recipeframe;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Window;
import android.webkit.WebView;

import com.cyveren.lib.oauth20.OAuthWebViewActivity;
import com.cyveren.lib.util.Logger;

public class WebActivity extends OAuthWebViewActivity {

    /**
     * Kept between calls so onDismissProgress can close the dialog that onShowProgress opened.
     */
    private ProgressDialog mProgressDialog;
    public static final int OAUTH_WEIBO = 1;
    public static final int OAUTH_QZONE = 2;
    public static final int OAUTH_RENREN = 3;
    public static final String KEY_OAUTH_CHANNEL = "key_oauth_channel";
    /**
     * Read from the launching intent; it is 0 when the extra is absent.
     */
    private int channel;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, since Android rejects window features requested after
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.a_web);
        channel = this.getIntent().getIntExtra(KEY_OAUTH_CHANNEL, 0);
    }

    @Override
    protected void onShowProgress() {
    	Logger.e("onShowProgress");
        super.onShowProgress();
        try {
            // Creates a new dialog only when none is showing, so repeated progress signals do not
            // stack dialogs.
            if (mProgressDialog == null || !mProgressDialog.isShowing()) {
                mProgressDialog = ProgressDialog.show(WebActivity.this, "", "OAuth.....");// 出一个窗口
                mProgressDialog.setCancelable(true);
                mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                mProgressDialog
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface arg0) {
                            }
                        });
            }
        } catch (Exception e) {
        }
    }

    @Override
    protected void onDismissProgress() {
    	Logger.e("onDismissProgress");
        super.onDismissProgress();
        try {
            // The reference is kept after dismiss; the next show call sees it is not showing and
            // creates a fresh one.
            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
            }
        } catch (Exception e) {
        }
    }

    @Override
    protected WebView getWebView() {
        // Only resolves after setContentView(R.layout.a_web) in onCreate.
        return (WebView) findViewById(R.id.web_view);
    }

}

/*
 * Composes a recipe share message and sends it to one of three social services, chosen by the
 * share_type extra. initData builds the default text, image path, link and title from the recipe.
 * initUI shows the text in a length-limited editor with a remaining-character counter and wires
 * the cancel and send buttons. Send calls weibo, shareToTencentWeibo or shareToQZone; each reports
 * the outcome with a toast and an analytics event, and after success or authorization links the
 * account to the server through bindSocial. Tencent authorization comes back through
 * onActivityResult, which then retries the share.
 */
package com.cyveren.baking;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.cyveren.lib.net.ImageCacheProtocol;
import com.cyveren.lib.net.Protocol;
import com.cyveren.lib.util.Logger;
import com.cyveren.lib.util.ReflectionFactory;
import com.cyveren.lib.util.Tools;
import com.cyveren.lib.view.ImageViewHolder;
import com.cyveren.recipe.bean.RecipeList;
import com.cyveren.recipeframe.WebAPI;
import com.cyveren.recipeframe.common.Common;
import com.cyveren.social.QZone;
import com.cyveren.social.TencentUserInfo;
import com.cyveren.social.TencentWeibo;
import com.cyveren.social.sinaweibo.SinaWeibo;
import com.cyveren.social.sinaweibo.WeiboHelper;
import com.cyveren.webapi.bean.Bean;
import com.cyveren.webapi.bean.SimpleBean;
import com.cyveren.widget.TitleBar;
import com.tencent.tauth.bean.UserInfo;
import com.tencent.tauth.http.Callback;
import com.umeng.analytics.MobclickAgent;
import com.weibo.net.AsyncWeiboRunner;
import com.weibo.net.Weibo;
import com.weibo.net.WeiboException;

import java.io.File;
import java.io.IOException;

import org.json.JSONObject;

public class ShareToSNSActivity extends BaseActivity{
	/**
	 * Values of the share_type extra; any other value makes the send button do nothing.
	 */
	public static final int SHARE_TYPE_SINA_WEIBO = 0;
	public static final int SHARE_TYPE_TENCENT_WEIBO = 1;
	public static final int SHARE_TYPE_QZONE = 2;
	/**
	 * Enforced by the editor's length filter and also used to compute the counter.
	 */
	private final int maxLength = 140;
	private int type = SHARE_TYPE_SINA_WEIBO;
	private RecipeList.Recipe recipe;
	/**
	 * Set in onTextChanged and read in afterTextChanged to refresh the counter.
	 */
	private int inputLength = 0;
	private TextView numTextView;
	private EditText editText;
	/**
	 * Holds the default message from initData until send replaces it with the editor's trimmed
	 * text.
	 */
	private String content;
	private String imagePath = "";
	private String url = "";
	private String title = "";
	
	@Override
	protected void onCreate(android.os.Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.a_share_to_sns);
		Bundle bundle = getIntent().getExtras();
		if(bundle != null){
			if(bundle.containsKey("share_type")){
				type = bundle.getInt("share_type");
			}
			if(bundle.containsKey("recipe")){
				recipe = (RecipeList.Recipe)bundle.getSerializable("recipe");
			}
		}
		// initData must run first because initUI puts content and imagePath into views.
		initData();
		initUI();
		
	}
	
	private void initUI(){
		TitleBar tb = (TitleBar)findViewById(R.id.title_bar);
		
		
		
		TextView tv_cancel = (TextView) View.inflate(getApplicationContext(), R.layout.v_title_btn, null);
		tv_cancel.setBackgroundResource(R.drawable.btn_right);
		tv_cancel.setText("取消");
		tb.addLeftView(tv_cancel);
		tv_cancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		TextView tv_center = (TextView) View.inflate(getApplicationContext(), R.layout.v_title_text, null);
		tv_center.setText("分享");
		tb.addCenterView(tv_center);
		
		TextView tv_right = (TextView) View.inflate(getApplicationContext(), R.layout.v_title_btn, null);
		tv_right.setBackgroundResource(R.drawable.btn_right);
		tv_right.setText("发送");
		tb.addRightView(tv_right);
		tv_right.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				content = editText.getEditableText().toString().trim();
				
				// A blank editor falls back to the default message rebuilt by initData.
				if(Tools.isEmptyString(content)){
					
					initData();
					
				}
				
				if(type == SHARE_TYPE_SINA_WEIBO){
					
					weibo();
					
					// The activity closes only when a valid token already exists; otherwise it
					// stays open while authorization goes on.
					if(SinaWeibo.isTokenCorrect(context)){
						finish();
					}
					
				}else if(type == SHARE_TYPE_TENCENT_WEIBO){
					
					shareToTencentWeibo();
					
					// Without authorization shareToTencentWeibo starts the grant instead of
					// sending, and the activity stays open for onActivityResult.
					if(new TencentWeibo(context).hasOAuthed()){
						finish();
					}
					
				}else if(type == SHARE_TYPE_QZONE){
					
					shareToQZone();
					
					// Closes at once even if authorization is needed; the QZone callbacks still
					// run later.
					finish();
				}
			}
		});
		
		numTextView = (TextView) findViewById(R.id.share_textview_num);
		editText = (EditText) findViewById(R.id.share_edittext_content);
		editText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(maxLength) });
		editText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				inputLength = s.length();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Remaining characters are maxLength minus the current length, e.g. 30 typed shows
				// 110; the string concatenation matters because setText with an int would look up
				// a resource id.
				numTextView.setText(maxLength - inputLength + "");
			}
		});
		// The text is set after the watcher is added so the counter shows the default message's
		// length; content is never null because initData always assigns it. The filter may cut
		// it to maxLength, so the cursor goes to the end of the text as shown.
		editText.setText(content);
		editText.setSelection(editText.length());
		findViewById(R.id.share_img_delwords).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The watcher then resets the counter to the full 140.
				editText.setText("");
			}
		});
		
		ImageView iv_attach = new ImageView(getApplicationContext());
		ImageViewHolder holder = new ImageViewHolder(getApplicationContext());
		holder.request(iv_attach, R.drawable.image_default_color, imagePath);
		
	}
	
	private void initData() {
		
		StringBuilder sb = new StringBuilder();
		
		// Without a recipe the link, title and image path keep their initial values and content
		// comes out empty.
		if(recipe != null){
			imagePath = recipe.photo_path;
			url = "http://www.recipesite.example/cookbook/" + recipe.cook_id + ".html";
			title = recipe.title;
			
			// Each service mentions the author's nickname on that service when known, else a
			// generic line; only the two weibo variants put the link in the text, because QZone's
			// share call gets url separately.
			if(type == SHARE_TYPE_SINA_WEIBO){
				
				if(Tools.isEmptyString(recipe.weibo_nick)){
					sb.append("推荐一道【" + title + "】");
				}else{
					sb.append("推荐" + recipe.weibo_nick + " 制作的【" + title + "】");
				}
				sb.append(">>> " + url + "（分享自@美食园地）");
				
			}else if(type == SHARE_TYPE_TENCENT_WEIBO){
				
				if(Tools.isEmptyString(recipe.qq_weibo_nick)){
					sb.append("推荐一道【" + title + "】");
				}else{
					sb.append("推荐" + recipe.qq_weibo_nick + " 制作的【" + title + "】");
				}
				sb.append(">>> " + url + "（分享自@美食园地）");
				
			}else if(type == SHARE_TYPE_QZONE){
				
				if(Tools.isEmptyString(recipe.qzone_nick)){
					sb.append("推荐【" + title + "】");
				}else{
					sb.append("推荐" + recipe.qzone_nick + " 制作的【" + title + "】");
				}
			}
		}
		
		content = sb.toString();
	}
	
	/**
	 * Sends the account id, a channel code ("1", "2" or "5" as passed here) and the nickname to
	 * the server; neither callback acts on the outcome.
	 */
	private void bindSocial(String auid , String channel , String nick){
		Protocol pro = WebAPI.getBindSocial(getApplicationContext(), auid , channel , nick);
		pro.startTrans(new Protocol.OnJsonProtocolResult(SimpleBean.class) {
			
			@Override
			public void onResult(Bean bean) {
				
			}
			
			@Override
			public void onException(Exception e) {
				
			}
		});
	}
	
	private void weibo(){
		
		if (!Tools.isEmptyString(imagePath)) {
			ImageCacheProtocol imgP = new ImageCacheProtocol(context, imagePath);
			String savePath = imgP.getCachePath(context, imagePath);
			
			File cacheFile = null;
			
			try {
				cacheFile = new File(savePath);
			} catch (Exception e) {
				Logger.w(e);
			}
			// A missing cached image is not handled here
			if (cacheFile != null && !cacheFile.exists()) {

			}
		}
		
		// Listener callbacks switch to the UI thread before showing toasts; the analytics value is
		// "0" for success and "1" for failure.
		WeiboHelper.updateStatus(context, content , imagePath, new AsyncWeiboRunner.RequestListener() {
			
			@Override
			public void onIOException(IOException arg0) {
				context.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						Common.showToast(context, "分享失败", Toast.LENGTH_SHORT);
						MobclickAgent.onEvent(context.getApplicationContext(), "share_weibo", "1");
					}
				});
			}
			
			@Override
			public void onError(WeiboException arg0) {
				context.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						Common.showToast(context, "分享失败", Toast.LENGTH_SHORT);
						MobclickAgent.onEvent(context.getApplicationContext(), "share_weibo", "1");
					}
				});
			}
			
			@Override
			public void onComplete(String arg0) {
				context.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						Common.showToast(context, "分享成功", Toast.LENGTH_SHORT);
						MobclickAgent.onEvent(context.getApplicationContext(), "share_weibo", "0");
						// On success the Sina account is linked to the server and the activity
						// closes.
						bindSocial(SinaWeibo.userId , "1" ,SinaWeibo.userNick);
						finish();
					}
				});
			}
		});
	}
	
	private void shareToQZone(){
		final QZone qzone = QZone.getInstance(context);
		
		final Callback callback = new Callback() {
			
			@Override
			public void onSuccess(Object obj) {
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						Common.showToast(context, "分享成功", Toast.LENGTH_SHORT);
						MobclickAgent.onEvent(getApplicationContext(), "share_qzone", "0");
					}
				});
			}
			
			@Override
			public void onFail(int ret, final String msg) {
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						Common.showToast(context, "分享失败：", Toast.LENGTH_SHORT);
						MobclickAgent.onEvent(getApplicationContext(), "share_qzone", "1");
					}
				});
			}
		};
		
		// Without authorization, QZone first authorizes, then shares and fetches the nickname to
		// bind the account; when already authorized it only shares and binds nothing.
		if(!qzone.satisfyConditions()){
			qzone.auth(new QZone.OAuthListener() {
				
				@Override
				public void onFailed() {
					
				}
				
				@Override
				public void onCompelete() {
					qzone.share(title, url, "", content, imagePath, callback);
					qzone.getUserInfo(new Callback() {
						
						@Override
						public void onSuccess(Object obj) {
							UserInfo userInfo = (UserInfo) obj;
							bindSocial(qzone.mOpenId,"2" , userInfo.getNickName());
						}
						
						@Override
						public void onFail(int ret, String msg) {
							
						}
					});
				}
			});
		}else{
			qzone.share(title, url, "", content, imagePath, callback);
		}
	}
	
	private void shareToTencentWeibo() {
		TencentWeibo tencentWeibo = new TencentWeibo(context);
		if (tencentWeibo.hasOAuthed()) {
			tencentWeibo.sendMsg(content, imagePath,new TencentWeibo.TencentWeiboListener() {
				
				@Override
				public void onError() {
					Common.showToast(context, "分享到腾讯微博失败", Toast.LENGTH_SHORT);
					MobclickAgent.onEvent(context.getApplicationContext(), "share_qq_weibo", "1");
				}
				
				@Override
				public void onComplete(JSONObject response) {
					Common.showToast(context, "分享到腾讯微博成功", Toast.LENGTH_SHORT);
					MobclickAgent.onEvent(context.getApplicationContext(), "share_qq_weibo", "0");
				}
			});
		}else{
			// Starts the Tencent grant; its result comes back through onActivityResult.
			tencentWeibo.getOAuthV2ImplicitGrant();
		}
	}
	
	private void getTencentWeiboUserInfo(){
		final TencentWeibo tencentWeibo = new TencentWeibo(context);
		tencentWeibo.getUserInfo(new TencentWeibo.TencentWeiboListener() {
			
			@Override
			public void onError() {
				
			}
			
			@Override
			public void onComplete(JSONObject response) {
				try{
					// Maps the response's "data" object onto TencentUserInfo and binds it with
					// channel "5".
					TencentUserInfo info = (TencentUserInfo) ReflectionFactory.create(response.getJSONObject("data"), TencentUserInfo.class);
					bindSocial(info.openid , "5" ,info.name);
				}catch(Exception ex){
					
				}
			}
		});
	}
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Hands the result to the Sina Weibo authorization flow
        Weibo.getInstance().authorizeCallBack(requestCode, resultCode, data);
        
        
        // The same result goes to both the Sina and Tencent handlers, since either may have
        // started the authorization.
        TencentWeibo tencentWeibo = new TencentWeibo(context);
        tencentWeibo.oAuthCallBack(requestCode, resultCode, data, new TencentWeibo.TencentWeiboListener() {
			
			@Override
			public void onError() {
				Common.showToast(context, "授权失败", Toast.LENGTH_SHORT);
			}
			
			@Override
			public void onComplete(JSONObject response) {
				shareToTencentWeibo();
				getTencentWeiboUserInfo();
			}
		});
        // Closes whatever the result; a Tencent success has already started the share and the user
        // info lookup.
        finish();
    }

	@Override
	public void free() {
		
	}
}

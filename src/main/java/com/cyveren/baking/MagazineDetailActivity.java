/*
 * Shows one magazine article from a list: the serialized list and the current index come from the
 * launching intent, and the article's HTML is fetched through the web API and shown in a WebView.
 * The previous and next title buttons relaunch this activity with the index shifted by one and
 * finish the current instance, so each article gets a fresh activity.
 */
package com.cyveren.baking;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import com.cyveren.baking.bean.Blogs;
import com.cyveren.baking.bean.EMagazineDetailBean;
import com.cyveren.lib.net.Protocol;
import com.cyveren.recipeframe.WebAPI;
import com.cyveren.recipeframe.common.Common;
import com.cyveren.webapi.bean.Bean;
import com.cyveren.widget.TitleBar;

public class MagazineDetailActivity extends BaseActivity {

	/**
	 * Holds the fetched HTML between the network callback and the UI runnable that loads it.
	 */
	private String content;

	private Blogs blog;

	/**
	 * Index into blog.blogs; it defaults to 0 when the extra is absent.
	 */
	private int position;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.a_magazine_detail);
		this.blog = (Blogs) getIntent().getSerializableExtra("MAGAZINE_URL");
		// The key "postion" must match the key written by both button handlers.
		this.position = getIntent().getIntExtra("postion", 0);
		initUI();
		this.request();
	}

	private void initUI() {
		TitleBar tb = ((TitleBar) this.findViewById(R.id.title_bar));
		TextView title = (TextView)View.inflate(this.context, R.layout.v_title_text, null);
		title.setText("烘焙画报");
		tb.addCenterView(title);
		TextView leftbtn = (TextView)View.inflate(this.context, R.layout.v_title_btn, null);
		leftbtn.setText("上一篇");
		leftbtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The button is only added when position > 0, so the decremented index stays in
				// range.
				position--;
				Intent intent = new Intent();
				intent.setClass(context, MagazineDetailActivity.class);
				intent.putExtra("MAGAZINE_URL", blog);
				intent.putExtra("postion", position);
				context.startActivity(intent);
				finish();
			}
		});
		TextView rightbtn = (TextView)View.inflate(this.context, R.layout.v_title_btn, null);
		rightbtn.setText("下一篇");
		rightbtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				position++;
				Intent intent = new Intent();
				intent.setClass(context, MagazineDetailActivity.class);
				intent.putExtra("MAGAZINE_URL", blog);
				intent.putExtra("postion", position);
				context.startActivity(intent);
				finish();
			}
		});
		// Example with 3 blogs: position 0 shows only next, 1 shows both, and 2 shows only
		// previous.
		if(position > 0)
			tb.addLeftView(leftbtn);
		if(position < blog.blogs.size() - 1)
			tb.addRightView(rightbtn);
	}

	private void request() {
		// An index outside blog.blogs would throw here.
		String blogurl = this.blog.blogs.get(this.position).url;
		// The progress indicator is dismissed in both the result and the exception callbacks.
		Common.showProgress(this.context, true);
		Protocol p = WebAPI.getEMagazineDetail(this, blogurl);
		p.startTrans(new Protocol.OnJsonProtocolResult(
				EMagazineDetailBean.class) {

			@Override
			public void onResult(Bean b) {
				MagazineDetailActivity.this.content = ((EMagazineDetailBean) b).content;
				// View work is sent through runOnUiThread because the WebView must be touched on
				// the UI thread.
				MagazineDetailActivity.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						WebView wb = (WebView) MagazineDetailActivity.this.findViewById(R.id.magazine_detail_webview);
						wb.loadDataWithBaseURL(null, MagazineDetailActivity.this.content, "text/html", "UTF-8",null);
						wb.setBackgroundColor(MagazineDetailActivity.this.getResources().getColor(R.color.bg_normal));
						Common.dismissProgress();
					}
				});
			}

			@Override
			public void onException(Exception excptn) {
				// On failure the user sees a toast and the activity closes instead of staying
				// blank.
				MagazineDetailActivity.this.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						Common.dismissProgress();
						Common.showToast(MagazineDetailActivity.this.context,
								"读取画报失败，请稍后重试", Toast.LENGTH_SHORT);
						MagazineDetailActivity.this.finish();

					}
				});
			}

		});
	}

	protected void onResume() {
		super.onResume();
	}

	public void free() {
	}
}

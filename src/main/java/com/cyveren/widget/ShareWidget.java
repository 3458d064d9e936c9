/*
 * A hidden panel of share buttons that zooms in on show and out on hide. show rebuilds the grid
 * from the SHARE names, four icons per row, and picks each icon's drawable by whether that service
 * is already authorized. An icon click maps its position through the SHARE_* indexes, then either
 * launches ShareToSNSActivity with the current recipe or writes an Evernote note, and hides the
 * panel. setActivity and setDataBean must come first, since inflation, intents and the Evernote
 * helper use the stored activity and recipe.
 */
package com.cyveren.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

import com.cyveren.baking.R;
import com.cyveren.baking.ShareToSNSActivity;
import com.cyveren.lib.net.ImageCacheProtocol;
import com.cyveren.lib.util.Logger;
import com.cyveren.lib.util.Tools;
import com.cyveren.recipe.bean.RecipeList;
import com.cyveren.social.QZone;
import com.cyveren.social.TencentWeibo;
import com.cyveren.social.evernote.Evernote;
import com.cyveren.social.sinaweibo.SinaWeibo;
import com.cyveren.webapi.bean.Bean;
import com.cyveren.widget.ShareIcon.ShareIconData;

import java.io.File;

public class ShareWidget extends LinearLayout {

	/**
	 * Order must match the SHARE_* indexes: 0 weibo, 1 tencentweibo, 2 evernote, 3 qzone. Each
	 * name also forms drawable names in buildIconData.
	 */
	public static final String[] SHARE_RECIPE = { "weibo", "tencentweibo", "evernote", "qzone"};

	/**
	 * Static and mutable, so shared by all instances; setActivity writes them back to these same
	 * values.
	 */
	public static int SHARE_WEIBO = 0;
	public static int SHARE_QZONE = 3;
	public static int SHARE_TECENTWEIBO = 1;
	public static int SHARE_EVERNOTE = 2;

	private final LinearLayout.LayoutParams ICON_LP = new LinearLayout.LayoutParams(
			LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

	private String[] SHARE = SHARE_RECIPE;

	private RecipeList.Recipe recipe;

	public ShareWidget(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		setOrientation(LinearLayout.VERTICAL);
		setVisibility(View.GONE);
	}

	private void addIcons() {
		ViewGroup iconContainer = (ViewGroup) findViewById(R.id.icon_container);
		iconContainer.removeAllViews();
		LinearLayout lineContainer = null;
		// rows of 4 icons; the last row is padded with empty icons
		int count = SHARE.length % 4 == 0 ? SHARE.length : Math.max(
				(SHARE.length / 4 + 1) * 4, SHARE.length);
		// With the four names here the count stays 4, one row; with five it would be (5/4+1)*4 =
		// 8, leaving three blank icons that get no data or listener.
		for (int i = 0; i < count; i++) {

			// A row starts at every multiple of four, so lineContainer is set before the first
			// icon is added.
			if (i % 4 == 0) {
				lineContainer = new LinearLayout(getContext());
				lineContainer.setLayoutParams(new LinearLayout.LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
				lineContainer.setGravity(Gravity.CENTER_HORIZONTAL);
				iconContainer.addView(lineContainer);
			}

			// Inflates with the activity from setActivity, so that must have been called before
			// show.
			ShareIcon iconView = (ShareIcon) View.inflate(activityContext,
					R.layout.v_share_icon_widget, null);
			iconView.setLayoutParams(ICON_LP);
			lineContainer.addView(iconView);

			if (i < SHARE.length) {
				ShareIconData data = buildIconData(i);
				iconView.setTag(data);

				iconView.setData(data);
				iconView.findViewById(R.id.icon).setOnClickListener(new OnIconClickListener(i));
			}
		}
	}

	private ShareIconData buildIconData(int i) {

		Resources res = getResources();
		// For "weibo" this looks up share_weibo_bind and share_weibo_unbind; getIdentifier returns
		// 0 when no drawable has that name.
		int bindId = res.getIdentifier(String.format(
				"share_%s_bind", SHARE[i]), "drawable",
				getContext().getPackageName());
		int unbindId = res.getIdentifier(String.format(
				"share_%s_unbind", SHARE[i]), "drawable",
				getContext().getPackageName());
		return new ShareIconData(bindId, unbindId, hasBind(i));
	}

	private class OnIconClickListener implements OnClickListener {
		public int index;

		public OnIconClickListener(int index) {
			this.index = index;
		}

		@Override
		public void onClick(View v) {

			// index is the icon's position in SHARE, compared against the SHARE_* values.
			if (index == SHARE_WEIBO) {
				weibo();
			} else if (index == SHARE_QZONE) {
				shareToQZone();
			} else if (index == SHARE_EVERNOTE) {
				shareToEvernote();
			} else if (index == SHARE_TECENTWEIBO) {
				shareToTencentWeibo();
			}
			// Skipped if the zoom-in animation is still running, so a tap that quick leaves the
			// panel open.
			hide();
		}
	}

	private Activity activityContext;

	public void setActivity(Activity activity) {
		this.activityContext = activity;

		// Resets SHARE and the static indexes together, keeping icon positions and services in
		// step.
		SHARE = ShareWidget.SHARE_RECIPE;
		SHARE_WEIBO = 0;
		SHARE_TECENTWEIBO = 1;
		SHARE_EVERNOTE = 2;
		SHARE_QZONE = 3;

	}

	public void setDataBean(Bean detail) {

		// The cast throws ClassCastException for any Bean that is not a RecipeList.Recipe.
		this.recipe = (RecipeList.Recipe) detail;
	}

	private boolean hasBind(int i) {
		// Each service has its own authorization check; an index matching none of the four gives
		// false, the unbound icon.
		return 		i == SHARE_WEIBO ? SinaWeibo.isTokenCorrect(getContext())
				: i == SHARE_QZONE ? QZone.getInstance(activityContext).satisfyConditions()
				: i == SHARE_EVERNOTE ? new Evernote(activityContext).isAuth()
				: i == SHARE_TECENTWEIBO ? new TencentWeibo(activityContext).hasOAuthed()
				: false;
	}

	public void show() {
		// animationing blocks a new show or hide until the running animation ends. Icons are
		// rebuilt on each show so bound states are checked again.
		if (!animationing) {
			addIcons();
			setVisibility(View.VISIBLE);
			animationing = true;
			Animation ani = AnimationUtils.loadAnimation(getContext(),
					R.anim.zoom_enter);
			ani.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {

				}

				@Override
				public void onAnimationRepeat(Animation animation) {

				}

				@Override
				public void onAnimationEnd(Animation animation) {
					animationing = false;
				}
			});
			startAnimation(ani);
		}
	}

	public void hide() {
		if (!animationing) {
			animationing = true;
			Animation ani = AnimationUtils.loadAnimation(getContext(),
					R.anim.zoom_exit);
			ani.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {

				}

				@Override
				public void onAnimationRepeat(Animation animation) {

				}

				@Override
				public void onAnimationEnd(Animation animation) {
					// The panel goes GONE only after the zoom-out ends, so the exit animation
					// stays visible.
					animationing = false;
					setVisibility(View.GONE);
				}
			});
			startAnimation(ani);
		}
	}

	private boolean animationing;

	private void weibo() {

		gotoShare(ShareToSNSActivity.SHARE_TYPE_SINA_WEIBO);
	}

	private void shareToQZone() {
		gotoShare(ShareToSNSActivity.SHARE_TYPE_QZONE);

	}


	private void shareToEvernote() {
		new Thread() {
			@Override
			public void run() {
				Evernote evernote = new Evernote(activityContext);
				String filePath = "";
				// With no photo path, or no file at the cache path, the note is shared with an
				// empty image path.
				if (recipe != null
						&& !Tools.isEmptyString(recipe.photo_path)) {
					ImageCacheProtocol imgP = new ImageCacheProtocol(
							activityContext, recipe.photo_path);
					filePath = imgP.getCachePath(activityContext,
							recipe.photo_path);
					File f = null;
					try {
						f = new File(filePath);
					} catch (Exception e) {
						Logger.w(e);
					}
					if (f == null || !f.exists()) {
						filePath = "";
					}
				}

				evernote.shareRecipeNote(filePath, recipe.title,
						Evernote.bulidContent(recipe));
			}
		}.run();

	}

	private void shareToTencentWeibo() {
		gotoShare(ShareToSNSActivity.SHARE_TYPE_TENCENT_WEIBO);
	}

	private void gotoShare(int type) {
		Intent intent = new Intent(activityContext, ShareToSNSActivity.class);
		// The share type goes under "share_type" and the recipe under "recipe".
		intent.putExtra("share_type", type);
		intent.putExtra("recipe", recipe);
		activityContext.startActivity(intent);
	}

}

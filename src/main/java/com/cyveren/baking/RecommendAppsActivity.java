/*
 * Shows a screen of recommended apps: a paged banner of promo images on top and a paged list of
 * downloadable apps below. request() fetches up to PAGE_SIZE entries at startPosition. It appends
 * list entries to downloadApks and promo entries to promoApks, then rebuilds banner pages and dots
 * through initPages and initNavigation before refreshing both adapters. The list footer acts as a
 * loading indicator and as a more button that calls request() again, and it is removed once a page
 * comes back short. Tapping a list row or a banner image first tries Tool.openApp and otherwise
 * opens the download URL, asking for confirmation when not on Wi-Fi.
 */
package com.cyveren.baking;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.cyveren.lib.net.Protocol;
import com.cyveren.lib.util.Device;
import com.cyveren.lib.util.Tools;
import com.cyveren.lib.view.ImageViewHolder;
import com.cyveren.lib.view.PagerAdapter;
import com.cyveren.lib.view.ViewPager;
import com.cyveren.recipe.bean.ApkBeanList;
import com.cyveren.recipe.bean.ApkBeanList.ApkBean;
import com.cyveren.recipeframe.WebAPI;
import com.cyveren.recipeframe.common.Common;
import com.cyveren.recipeframe.common.Tool;
import com.cyveren.webapi.bean.Bean;
import com.cyveren.widget.NetWorkView;
import com.cyveren.widget.TitleBar;

import java.io.IOException;
import java.util.ArrayList;

/**
 * 推广应用中心
 * 
 */
public class RecommendAppsActivity extends BaseActivity {
	/**
	 * Offset sent with the next request. It is advanced by PAGE_SIZE after each successful
	 * response, so requests use 0, 15, 30 and so on.
	 */
	private int startPosition = 0;
	/**
	 * A response with exactly this many list entries keeps the footer's more button; a response
	 * with fewer ends paging.
	 */
	private final int PAGE_SIZE = 15;
	private ArrayList<ApkBean> promoApks = new ArrayList<>();// 配搭大图片list
	private ArrayList<ApkBean> downloadApks = new ArrayList<>();// 应用list
	/**
	 * One indicator dot per banner page, indexed by page position. initNavigation fills it and
	 * onPageSelected recolours it.
	 */
	private ArrayList<ImageView> pointViews = new ArrayList<>();
	/**
	 * Banner pages. Page p shows promoApks entries 2p and 2p+1, and pages are only ever added,
	 * never removed.
	 */
	private ArrayList<AppImageView> listPages = new ArrayList<>();
	private android.widget.BaseAdapter appAdapter;
	private MyPagerAdapter myPagerAdapter;
	/**
	 * Footer of listView. It shows progress while a request runs and a more button between pages.
	 */
	public NetWorkView footer;
	private ListView listView;

	private ViewPager viewPager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.a_recommend_apps);
		TitleBar titleBar = (TitleBar) findViewById(R.id.title_bar);
		titleBar.showBackView(context);
		TextView centerTextView = (TextView) View.inflate(getApplicationContext(), R.layout.v_title_text, null);
		centerTextView.setText("推荐应用");
		titleBar.addCenterView(centerTextView);

		initUI();

		viewPager = (ViewPager) findViewById(R.id.app_view_pager);
		int widthPixels = Device.getInstance(getApplicationContext()).getDisplayMetrics().widthPixels;
		// Banner height is a quarter of the screen width in integer math: for 1080 pixels,
		// 1080*140/560 = 270.
		int viewPagerHeight = (widthPixels*140)/(2*280);
		viewPager.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, viewPagerHeight));

		myPagerAdapter = new MyPagerAdapter();
		viewPager.setAdapter(myPagerAdapter);
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// Only the dot whose index equals the selected page gets the focus image.
				// initNavigation builds dots only for two or more pages, so with a single page
				// this loop does nothing.
				for (int i = 0; i < pointViews.size(); i++) {
					ImageView imgView = pointViews.get(i);
					if (i == position) {
						imgView.setImageResource(R.drawable.recommend_app_point_focus);
					} else {
						imgView.setImageResource(R.drawable.recommend_app_point);
					}

				}
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});
		viewPager.setCurrentItem(0);

		// Loads the first page at offset 0. initUI must already have run, because request() uses
		// both listView and footer.
		request();
	}

	private void initUI() {
		appAdapter = new android.widget.BaseAdapter() {

			@Override
			public View getView(final int position, View convertView, ViewGroup parent) {
				// A new row inflates its layout and stores its holder, including its own
				// ImageViewHolder, in the view tag; a recycled row reads that holder back.
				AppViewHolder appviewHolder = null;
				if (convertView == null) {
					convertView = View.inflate(getApplicationContext(), R.layout.v_app_list_item, null);
					appviewHolder = new AppViewHolder();
					convertView.setTag(appviewHolder);
					appviewHolder.appName = (TextView) convertView.findViewById(R.id.app_name);
					appviewHolder.appImage = (ImageView) convertView.findViewById(R.id.app_image);
					appviewHolder.imageViewHolder =new ImageViewHolder(context);
					appviewHolder.introducTextView = (TextView) convertView.findViewById(R.id.app_introduction);
					appviewHolder.downloadButton = (Button) convertView.findViewById(R.id.app_btndownload);
				} else {
					appviewHolder = (AppViewHolder) convertView.getTag();
				}
				final ApkBean apkBean=downloadApks.get(position);
				appviewHolder.appName.setText(apkBean.name);
				appviewHolder.introducTextView.setText(apkBean.content);
				appviewHolder.imageViewHolder.request(appviewHolder.appImage, R.drawable.icon_bg, apkBean.icon);
				// The listener is replaced on every bind, so a recycled row acts on the entry now
				// at this position, not the one it showed before.
				appviewHolder.downloadButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// A download is offered only when Tool.openApp returns false. On Wi-Fi the
						// URL opens directly; otherwise a confirmation dialog's positive button
						// opens the same URL.
						if(!Tool.openApp(context, apkBean.app_open_url)){
							if (Common.isWifi(getApplicationContext())) {
								Uri uri = Uri.parse(downloadApks.get(position).download_url.trim());
								Intent intent = new Intent(Intent.ACTION_VIEW, uri);
								startActivity(intent);
							} else {
								DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface arg0, int arg1) {
										Uri uri = Uri.parse(downloadApks.get(position).download_url.trim());
										Intent intent = new Intent(Intent.ACTION_VIEW, uri);
										startActivity(intent);
									}
								};
								Common.builder(context).setTitle("提示")
										.setMessage("确认下载" + downloadApks.get(position).name + "？")
										.setNegativeButton("取消", null).setPositiveButton("确定", listener).show();
		
							}
						}
					}
				});
				return convertView;
			}

			@Override
			public long getItemId(int position) {
				return 0;
			}

			@Override
			public Object getItem(int position) {
				return null;
			}

			@Override
			public int getCount() {
				// The count follows downloadApks alone; the footer is attached to the ListView
				// separately.
				return downloadApks.size();
			}
		};

		listView = (ListView) findViewById(R.id.app_list);
		footer = (NetWorkView) View.inflate(getApplicationContext(), R.layout.v_net_work_view, null);
		// The footer starts as a more button, and clicking it fetches the next page at the current
		// startPosition.
		footer.showMoreItem();
		footer.setNetWorkViewClickListener(new NetWorkView.NetWorkViewClickListener() {

			@Override
			public void onClick(View v) {
				request();
			}
		});
		listView.addFooterView(footer);
		listView.setAdapter(appAdapter);

	}

	/**
	 * 初始化pager
	 */
	private void initPages() {
		// While no promo has arrived, the banner and its dot row are both hidden.
		if (promoApks.size()==0) {
			viewPager.setVisibility(View.GONE);
			findViewById(R.id.app_navigation_container).setVisibility(View.GONE);
		} else {
			viewPager.setVisibility(View.VISIBLE);
			findViewById(R.id.app_navigation_container).setVisibility(View.VISIBLE);
			// Each pager page holds two promo images, so the page count is the ceiling of half the
			// promo count. For example, 5 promos give 3 pages, and the last page has only a left
			// image. Pages already built are kept; only the missing ones are added.
			for (int i = listPages.size() * 2; i < promoApks.size(); i += 2) {
				AppImageView appImage = new AppImageView();
				listPages.add(appImage);
			}
		}
		initNavigation();
	}

	/**
	 * 初始化导航
	 */
	private void initNavigation() {
		// Dots are rebuilt from scratch, one per page with the first focused, but only when there
		// are at least two pages.
		if (listPages.size() >= 2) {
			LinearLayout navigationContainer = (LinearLayout) findViewById(R.id.app_navigation_container);
			navigationContainer.removeAllViews();

			pointViews.clear();
			LinearLayout view;
			for (int i = 0; i < listPages.size(); i++) {
				view = (LinearLayout) View.inflate(getApplicationContext(), R.layout.v_recommend_page_navigation_item,
						null);
				ImageView imgView = (ImageView) view.findViewById(R.id.home_navigation_item_image);
				if (i == 0) {
					imgView.setImageResource(R.drawable.recommend_app_point_focus);
				} else {
					imgView.setImageResource(R.drawable.recommend_app_point);
				}
				pointViews.add(imgView);
				navigationContainer.addView(view);
			}
		}
	}

	private void request() {
		// A footer removed after a short page or a failure is added back here, so each new request
		// shows its progress in the footer.
		if (listView.getFooterViewsCount() == 0) {
			listView.addFooterView(footer);
		}
		footer.showProgress();
		listView.setVisibility(View.VISIBLE);
		// Requests PAGE_SIZE entries from startPosition. Both callbacks switch to the UI thread
		// through runOnUiThread before touching views or lists.
		Protocol p = WebAPI.getExchangeApkBean(getApplicationContext(), startPosition, PAGE_SIZE);
		p.startTrans(new Protocol.OnJsonProtocolResult(ApkBeanList.class) {

			@Override
			public void onResult(final Bean result) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						ApkBeanList apkBeanList = (ApkBeanList) result;
						downloadApks.addAll(apkBeanList.beans);
						promoApks.addAll(apkBeanList.promoBeans);
						// List entries and promos are appended, never replaced. Banner pages are
						// rebuilt only when this response carried promos.
						if (apkBeanList.promoBeans.size() != 0) {
							initPages();
						}

						startPosition += PAGE_SIZE;
						// If no entries were loaded at all, the list is hidden. A short page (for
						// example 7 of 15), or an empty page after earlier ones, removes the
						// footer. A full page of 15 restores the more button.
						if (downloadApks.isEmpty()) {
							listView.setVisibility(View.GONE);
							listView.removeFooterView(footer);
						} else if (apkBeanList.beans.size() != PAGE_SIZE) {
							listView.removeFooterView(footer);
						} else {
							footer.showMoreItem();
						}
						myPagerAdapter.notifyDataSetChanged();
						appAdapter.notifyDataSetChanged();
					}
				});

			}

			@Override
			public void onException(final Exception e) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// An I/O failure hides the list and footer and shows a toast, even if
						// earlier pages loaded. Other failures hide the list only when nothing was
						// loaded; otherwise they just drop the footer.
						if (e instanceof IOException) {
							listView.setVisibility(View.GONE);
							listView.removeFooterView(footer);
							Common.showToast(context, getString(R.string.IOExceptionPoint), Toast.LENGTH_SHORT);
						} else {
							if (downloadApks.isEmpty()) {
								listView.setVisibility(View.GONE);
							}else {
								listView.removeFooterView(footer);
							}
						}
						new MyPagerAdapter().notifyDataSetChanged();
						appAdapter.notifyDataSetChanged();
					}
				});
			}
		});
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Exceptions thrown while the superclass saves state are caught and printed instead of
		// propagating.
		try {
			super.onSaveInstanceState(outState);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * One banner page, inflated once, with a left and a right image slot. Each slot loads through
	 * its own ImageViewHolder.
	 */
	private class AppImageView {
		private View pageView;
		private ImageView appImageLeft;
		private ImageView appImageRight;
		private ImageViewHolder imageViewHolderLeft;
		private ImageViewHolder imageViewHolderRight;

		private AppImageView() {
			pageView = View.inflate(getApplicationContext(), R.layout.v_recommend_apps_header, null);
			pageView.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,
					LayoutParams.FILL_PARENT));
			appImageLeft = (ImageView) pageView.findViewById(R.id.app_viewpager_image_left);
			appImageRight = (ImageView) pageView.findViewById(R.id.app_viewpager_image_right);
			imageViewHolderLeft =new ImageViewHolder(getApplicationContext());
			imageViewHolderRight =new ImageViewHolder(getApplicationContext());
		}

		/**
		 * Same open-or-download flow as the list rows, applied to the promo at index. The
		 * confirmation dialog appears only when not on Wi-Fi.
		 */
		private void dialog(final int index) {
			final ApkBean apkBean = promoApks.get(index);
			if(!Tool.openApp(context, apkBean.app_open_url)){
				if (Common.isWifi(getApplicationContext())) {
					Uri uri = Uri.parse(promoApks.get(index).download_url.trim());
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					startActivity(intent);
				} else {
					DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							Uri uri = Uri.parse(promoApks.get(index).download_url.trim());
							Intent intent = new Intent(Intent.ACTION_VIEW, uri);
							startActivity(intent);
						}
					};
					Common.builder(context).setTitle("提示").setMessage("确认安装" + promoApks.get(index).name + "？")
					.setNegativeButton("取消", null).setPositiveButton("确定", listener).show();
				}
			}
			
		}

		private void request(int position) {
			// Page p maps to promo 2p on the left and 2p+1 on the right; page 2 shows promos 4 and
			// 5. A slot is loaded and made clickable only when its index is in range and its icon
			// is not empty, so an odd last page leaves the right slot untouched.
			final int index=position * 2;
			if (index < promoApks.size() && !Tools.isEmptyString(promoApks.get(index).icon)) {
				imageViewHolderLeft.request(appImageLeft, R.drawable.transparent, promoApks.get(index).icon);
				appImageLeft.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog(index);
					}
				});
			}
			if (index + 1 < promoApks.size() && !Tools.isEmptyString(promoApks.get(index + 1).icon)) {
				imageViewHolderRight.request(appImageRight, R.drawable.transparent, promoApks.get(index + 1).icon);
				appImageRight.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog(index + 1);
					}
				});
			}
		}

		private void free(int position) {
		}
	}

	private class MyPagerAdapter extends PagerAdapter {
		public MyPagerAdapter() {
		}

		@Override
		public int getChildrenSpace() {
			return 13;
		}

		@Override
		public int getShowChildEdgeWidth() {
			return 0;
		}

		@Override
		public void startUpdate(View arg0) {

		}

		@Override
		public Object instantiateItem(View container, int position) {

			// Pages come from listPages rather than being inflated here. Each call reloads the
			// page's images, adds its view at child index 0 and returns the view itself as the
			// page key, which isViewFromObject compares by identity.
			AppImageView appImage = listPages.get(position);
			appImage.request(position);
			View pageView = appImage.pageView;
			((ViewPager) container).addView(pageView, 0);
			return pageView;
		}

		@Override
		public void destroyItem(View container, int position, Object value) {
			// Positions past the end of listPages are skipped before the page's view is removed
			// from the pager.
			if (position < listPages.size()) {
				AppImageView appImage = listPages.get(position);
				((ViewPager) container).removeView(appImage.pageView);
				appImage.free(position);
			}
		}

		@Override
		public void finishUpdate(View arg0) {
		}

		@Override
		public int getCount() {
			return listPages.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public void restoreState(Parcelable arg0, ClassLoader arg1) {
		}

		@Override
		public Parcelable saveState() {
			return null;
		}
	}

	private class AppViewHolder {
		private TextView appName;
		private ImageView appImage;
		private ImageViewHolder imageViewHolder;
		private TextView introducTextView;
		private Button downloadButton;
	}

	@Override
	public void free() {
		// Clears both data lists; views and adapters are left unchanged.
		downloadApks.clear();
		promoApks.clear();
	}

}

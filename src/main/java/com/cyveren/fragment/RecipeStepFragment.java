/*
 * Shows a recipe's steps as swipeable pages, one per step with non-blank text, each holding the
 * text, a step number and an optional image loaded through ProgressImageView. onViewCreated reads
 * the recipe and the starting position from the activity's intent, then initPages builds every
 * StepPage up front into listPages and hands them to the pager. The adapter only adds and removes
 * these prebuilt views, asking each page to request its image when added and to free it when
 * removed. onDestroy clears listPages, which the adapter reads for its count.
 */
package com.cyveren.fragment;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyveren.baking.R;
import com.cyveren.lib.net.ImageCacheProtocol;
import com.cyveren.lib.util.Tools;
import com.cyveren.lib.view.PagerAdapter;
import com.cyveren.lib.view.ViewPager;
import com.cyveren.recipe.bean.RecipeList;
import com.cyveren.widget.ProgressImageView;
import com.cyveren.widget.TitleBar;

import java.util.ArrayList;

public class RecipeStepFragment extends Fragment {
	private ViewPager viewPager;
	private RecipeList.Recipe recipe;
	/**
	 * Page position in the pager, set from the intent before initPages and then kept current by
	 * the page-change listener.
	 */
	private int currIndex = 0;
	private int stepCount;
	private Handler handler=new Handler();

	private ArrayList<StepPage> listPages = new ArrayList<StepPage>();

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.f_recipe_step, null);
	}
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		TitleBar titleBar = (TitleBar) view.findViewById(R.id.title_bar);
		titleBar.showBackView(getActivity());
		TextView titleView=(TextView) View.inflate(getActivity().getApplicationContext(), R.layout.v_title_text, null);
		titleView.setText("制作步骤");
		titleBar.addCenterView(titleView);
		viewPager = (ViewPager) view.findViewById(R.id.step_list_pager);
		
		
		// A missing "recipe" extra finishes the activity; recipe then stays null and the pager is
		// built with no pages.
		Intent intent=getActivity().getIntent();
		if(intent!=null){
			Bundle extras=intent.getExtras();
			if(extras!=null){
				if(extras.containsKey("recipe")){
					recipe=(RecipeList.Recipe) extras.getSerializable("recipe");
				}else{
					getActivity().finish();
				}
				// Read even when the recipe extra is missing; getInt gives 0 for an absent key, so
				// the pager then opens on the first page.
				currIndex=extras.getInt("postion");
			}
			// When the intent, its extras or the recipe are null, stepCount stays 0 and the pager
			// is built with no pages.
			stepCount = recipe == null ? 0 : recipe.steps.size();
		}
		initPages();
	}

	/**
	 * 初始化
	 */
	private void initPages() {
		for (int i = 0; i < stepCount; i++) {
			RecipeList.RecipeStep step=recipe.steps.get(i);
			// trim() runs before the emptiness check, so a step of only spaces is skipped too;
			// step.content must not be null here.
			if(Tools.isEmptyString(step.content.trim())){//没有文字
				continue;
			}
			StepPage page = new StepPage();
			page.step = step;
			page.container = View.inflate(getActivity().getApplicationContext(), R.layout.v_step_gallery_item, null);
			page.container.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			page.imageView = (ImageView) page.container.findViewById(R.id.step_image);
			page.progressImageView = (ProgressImageView) page.container.findViewById(R.id.step_image_progress);
			// The callbacks capture this page, so each receiver updates only its own views;
			// progress hides the image and shows the spinner, failure hides both, posted to the
			// main thread through handler.
			page.progressImageView.setProgressReceiver(new ImageCacheProtocol.Reciever() {
				
				public void onRecieve(String uri, BitmapDrawable drawable) {
					page.imageView.setImageDrawable(drawable);
					page.imageView.setVisibility(View.VISIBLE);
					page.progressImageView.setVisibility(View.GONE);
				}
				
				public void onProgress(String uri, int progress) {
					handler.post(new Runnable() {
						public void run() {
							page.imageView.setVisibility(View.GONE);
							page.progressImageView.setVisibility(View.VISIBLE);
						}
					});
				}
				
				public void onException(String uri, Exception e) {
					handler.post(new Runnable() {
						public void run() {
							page.imageView.setVisibility(View.GONE);
							page.progressImageView.setVisibility(View.GONE);
						}
					});
				}
			});

			page.stepView = (TextView) page.container.findViewById(R.id.step_text);
			page.stepCount= (TextView) page.container.findViewById(R.id.step_count);
			// A step with an image starts loading at once, while its page is still being built;
			// the adapter calls request again when the page is added to the pager.
			if (!Tools.isEmptyString(step.image)) {// 有图片
				page.progressImageView.requestImage(step.image);
			} else {
				page.imageView.setVisibility(View.GONE);
				page.progressImageView.setVisibility(View.GONE);
			}
			
			String stepTxt=step.content.trim();	
			page.stepView.setText(stepTxt);
			// Uses the step index, not the page index, so with four steps where the second has
			// blank text the pages read 1, 3, 4.
			page.stepCount.setText(i+1+"");
			listPages.add(page);
		}

		viewPager.setAdapter(new MyPagerAdapter());
		viewPager.setOnPageChangeListener(new MyOnPageChangeListener());
		// Called after the adapter is set, so the prebuilt pages exist; currIndex is a page
		// position.
		viewPager.setCurrentItem(currIndex);
	}

	public void onPause() {
		super.onPause();
	}

	public void onResume() {
		super.onResume();
	}

	public void onDestroy() {
		super.onDestroy();
		listPages.clear();
	}

	private class MyOnPageChangeListener implements com.cyveren.lib.view.ViewPager.OnPageChangeListener {

		public void onPageSelected(int position) {
			currIndex = position;
		}

		public void onPageScrolled(int arg0, float arg1, int arg2) {

		}

		public void onPageScrollStateChanged(int arg0) {

		}
	}

	private class MyPagerAdapter extends PagerAdapter {

		public int getChildrenSpace() {

			return 7;
		}

		public int getShowChildEdgeWidth() {

			return 15;
		}

		public int getCount() {
			return listPages.size();
		}

		/**
		 * Removes the prebuilt view and releases its image, but keeps the StepPage in listPages so
		 * instantiateItem can add the same view back.
		 */
		public void destroyItem(View container, int position, Object object) {
			 StepPage page = listPages.get(position);
			((com.cyveren.lib.view.ViewPager) container).removeView(page.container);
			page.free(position);
		}

		public void finishUpdate(View container) {

		}

		// 当View需要被添加到ViewPager的时候调用
		public Object instantiateItem(View container, int position) {

			// Reuses the view built in initPages instead of inflating a new one; request loads the
			// image again each time the page comes back.
			StepPage page = listPages.get(position);
			page.request(position);
			((com.cyveren.lib.view.ViewPager) container).addView(page.container, 0);

			return page.container;
		}

		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns page.container itself as the key object, so identity
			// comparison matches each view to its page.
			return view == object;
		}

		public void restoreState(Parcelable arg0, ClassLoader arg1) {

		}

		public Parcelable saveState() {
			return null;
		}

		public void startUpdate(View view) {
		}

	};

	
	/**
	 * Holds one pager page's views and the step it shows; request and free are the adapter's add
	 * and remove hooks for that page's image.
	 */
	private class StepPage {
		private View container;
		private TextView stepView;
		private TextView stepCount;
		private ImageView imageView;
		private ProgressImageView progressImageView;
		// 该页对应的步骤（空文字的步骤不生成页面，页码与步骤下标可能不同）
		private RecipeList.RecipeStep step;

		/**
		 * Hides the spinner when there is no step or no image URI; otherwise shows it and asks for
		 * the image.
		 */
		private void request(int index) {
			if (step == null) {
				progressImageView.setVisibility(View.GONE);
				return;
			}

			String imageUri = step.image;
			if (Tools.isEmptyString(imageUri)) {// 不加载小图
				progressImageView.setVisibility(View.GONE);
				return;
			}
			progressImageView.setVisibility(View.VISIBLE);
			progressImageView.requestImage(step.image);
		}

		/**
		 * Releases the image only in the case where request would have loaded one.
		 */
		private void free(int index) {
			if (step == null) {
				return;
			}
			String imageUri = step.image;
			if (Tools.isEmptyString(imageUri)) {// 不加载小图
				return;
			}
			progressImageView.free();
		}
	}

}

/*
 * A bottom tab bar with recipe, favorite, shopping-list and more tabs. Taps on each tab container
 * are relayed to an optional OnTabBarButtonClickListener. setFocus marks one tab as current by
 * giving it the highlight color and disabling it, and makes the others transparent and enabled
 * again. Tapping a tab does not move the focus by itself; the owner has to call setFocus.
 */
package com.cyveren.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.cyveren.baking.R;

public class TabBar extends RelativeLayout {
	/**
	 * Tab ids start at 1 and are consecutive: recipe 1, favor 2, shopping list 3, more 4.
	 */
	public static final int TAB_BAR_RECIPE = 1;
	public static final int TAB_BAR_FAVOR = TAB_BAR_RECIPE + 1;
	public static final int TAB_BAR_SHOPPING_LIST = TAB_BAR_FAVOR + 1;
	public static final int TAB_BAR_MORE = TAB_BAR_SHOPPING_LIST + 1;

	private LinearLayout recipe;
	private LinearLayout shoppingList;
	private LinearLayout favor;

	private LinearLayout more;

	/**
	 * Starts as the recipe tab, but no highlight is drawn until setFocus is called.
	 */
	private int focusIndex = TAB_BAR_RECIPE;

	public TabBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TabBar(Context context) {
		super(context);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		recipe = (LinearLayout) findViewById(R.id.bottom_reicpe_cointer);
		favor = (LinearLayout) findViewById(R.id.bottom_favor_cointer);
		shoppingList = (LinearLayout) findViewById(R.id.bottom_shopping_list_cointer);
		more = (LinearLayout) findViewById(R.id.bottom_more_cointer);

		// Each container forwards only if a listener is set; the clicked view is not passed on.
		recipe.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (clickListener != null) {
					clickListener.onRecipeButtonClick();
				}
			}
		});

		favor.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (clickListener != null) {
					clickListener.onFavorButtonClick();
				}
			}
		});

		shoppingList.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (clickListener != null) {
					clickListener.onShoppingListButtonClick();
				}
			}
		});

		more.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (clickListener != null) {
					clickListener.onMoreButtonClick();
				}
			}
		});
	}

	public interface OnTabBarButtonClickListener {
		public void onRecipeButtonClick();

		public void onFavorButtonClick();

		public void onShoppingListButtonClick();

		public void onMoreButtonClick();

	}

	private OnTabBarButtonClickListener clickListener;

	public void setOnTabBarButtonClickListener(OnTabBarButtonClickListener clickListener) {
		this.clickListener = clickListener;
	}

	public void setFocus(int index) {
		// The index is stored even when it matches no tab; then backgrounds and enabled states
		// stay as they were, yet getFocusIndex returns the new value.
		focusIndex = index;
		// Each branch sets all four tabs, so no highlight from an earlier focus survives.
		// Disabling the current tab stops its click listener firing, so tapping the tab already
		// shown does nothing. For example setFocus(TAB_BAR_FAVOR), which is 2, highlights favor
		// and enables recipe, shopping list and more.
		if (focusIndex == TAB_BAR_RECIPE) {
			// The highlight is a color resource loaded as a drawable; unfocused tabs use the
			// transparent drawable.
			recipe.setBackgroundDrawable(getResources().getDrawable(R.color.bar_bottom_normal));
			recipe.setEnabled(false);
			shoppingList.setBackgroundResource(R.drawable.transparent);
			favor.setBackgroundResource(R.drawable.transparent);
			more.setBackgroundResource(R.drawable.transparent);
			shoppingList.setEnabled(true);
			favor.setEnabled(true);
			more.setEnabled(true);
		} else if (focusIndex == TAB_BAR_FAVOR) {
			favor.setBackgroundDrawable(getResources().getDrawable(R.color.bar_bottom_normal));
			favor.setEnabled(false);
			recipe.setBackgroundResource(R.drawable.transparent);
			shoppingList.setBackgroundResource(R.drawable.transparent);
			more.setBackgroundResource(R.drawable.transparent);
			recipe.setEnabled(true);
			shoppingList.setEnabled(true);
			more.setEnabled(true);
		} else if (focusIndex == TAB_BAR_SHOPPING_LIST) {
			shoppingList.setBackgroundDrawable(getResources().getDrawable(R.color.bar_bottom_normal));
			shoppingList.setEnabled(false);
			recipe.setBackgroundResource(R.drawable.transparent);
			favor.setBackgroundResource(R.drawable.transparent);
			more.setBackgroundResource(R.drawable.transparent);
			recipe.setEnabled(true);
			favor.setEnabled(true);
			more.setEnabled(true);
		} else if (focusIndex == TAB_BAR_MORE) {
			more.setBackgroundDrawable(getResources().getDrawable(R.color.bar_bottom_normal));
			more.setEnabled(false);
			recipe.setBackgroundResource(R.drawable.transparent);
			favor.setBackgroundResource(R.drawable.transparent);
			shoppingList.setBackgroundResource(R.drawable.transparent);
			recipe.setEnabled(true);
			favor.setEnabled(true);
			shoppingList.setEnabled(true);
		}
	}

	public int getFocusIndex() {
		return focusIndex;
	}
}

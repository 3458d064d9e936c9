/*
 * A recipe toolbar with favorite, shopping-list and share buttons. Taps on each button's
 * surrounding layout are relayed to the toolbar's own OnClickListener interface. initBackground
 * switches the favorite and shopping-list buttons between their normal and selected drawables.
 */
package com.cyveren.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.cyveren.baking.R;

public class RecipeToolBar extends RelativeLayout {

	private LinearLayout favorLayout;
	private LinearLayout shoppingLayout;
	private LinearLayout shareLayout;

	private View favor;
	private View shopping;
	private View share;

	public RecipeToolBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public RecipeToolBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * This is the nested RecipeToolBar.OnClickListener, which shadows View.OnClickListener inside
	 * the class; that is why the handlers below name View.OnClickListener explicitly.
	 */
	private OnClickListener clickListener;

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		favorLayout = (LinearLayout) findViewById(R.id.bar_recipe_favor_layout);
		shoppingLayout = (LinearLayout) findViewById(R.id.bar_recipe_shopping_list_layout);
		shareLayout = (LinearLayout) findViewById(R.id.bar_recipe_share_layout);
		favor = findViewById(R.id.bar_recipe_favor_button);
		shopping = findViewById(R.id.bar_recipe_shopping_list_button);
		share = findViewById(R.id.bar_recipe_share_button);
		// Clicks are taken on the layouts, not the button views, so the v handed to the callbacks
		// is the layout. With no listener registered a tap is ignored.
		favorLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (clickListener != null) {
					clickListener.onFavorClick(v);
				}
			}
		});

		shoppingLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (clickListener != null) {
					clickListener.onShoppingClick(v);
				}
			}
		});

		shareLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (clickListener != null) {
					clickListener.onShareClick(v);
				}
			}
		});
	}

	/**
	 * Drawables go on the button views, not the clickable layouts. Nothing here updates them after
	 * a click, so call this again whenever either state changes.
	 */
	public void initBackground(boolean isFavored, boolean isInShoppingList) {
		if (isFavored)
			favor.setBackgroundResource(R.drawable.tab_recipe_favor_in);
		else
			favor.setBackgroundResource(R.drawable.tab_recipe_favor);

		if (isInShoppingList)
			shopping.setBackgroundResource(R.drawable.tab_recipe_shoplist_in);
		else
			shopping.setBackgroundResource(R.drawable.tab_recipe_shoplist);

	}

	/**
	 * The parameter is the nested interface, so this overloads rather than overrides
	 * View.setOnClickListener and does not make the toolbar itself clickable.
	 */
	public void setOnClickListener(OnClickListener listener) {
		this.clickListener = listener;
	}

	public interface OnClickListener {
		public void onBack(View v);

		public void onFavorClick(View v);

		public void onShoppingClick(View v);

		public void onShareClick(View v);
	}
}

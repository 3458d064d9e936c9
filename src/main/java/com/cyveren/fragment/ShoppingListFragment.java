/*
 * Shopping-list screen with a title bar holding a clear button and a switch button, above a
 * container that hosts two child pages: a per-recipe thumbnail page and a merged ingredient list.
 * Both pages are added through the activity's fragment manager under fixed tags, and show() keeps
 * only the one at pageIndex visible. freshUI reads the saved recipes from
 * IngredientsListRespository, shows the no-data text when there are none, and otherwise shows the
 * selected page and makes both pages reload. Becoming visible again triggers the same refresh.
 */
package com.cyveren.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyveren.baking.R;
import com.cyveren.lib.util.Logger;
import com.cyveren.recipe.bean.RecipeList;
import com.cyveren.recipeframe.common.Common;
import com.cyveren.recipeframe.repository.IngredientsListRespository;
import com.cyveren.widget.TitleBar;

import java.util.ArrayList;

public class ShoppingListFragment extends Fragment {
	/**
	 * Indexed by PAGE_THUMB and PAGE_LIST, the same indexes used for pages and PAGE_TAGS, so these
	 * arrays must keep the same order.
	 */
	private final int drawables[] = { R.drawable.shopping_thumb, R.drawable.shopping_list };
	private final int PAGE_THUMB = 0;
	private final int PAGE_LIST = 1;
	private int pageIndex = PAGE_THUMB;
	private TextView nodataTextView;
	private View fragmentContainer;
	private ArrayList<Fragment> pages = new ArrayList<Fragment>();
	private final String[] PAGE_TAGS = { "shopping_page_thumb", "shopping_page_list" };

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.f_shopping_list, null);
	}

	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		TitleBar titleBar = (TitleBar) view.findViewById(R.id.title_bar);
		TextView titleView = (TextView) View.inflate(getActivity().getApplicationContext(), R.layout.v_title_text,null);
		titleView.setText("购物单");
		titleBar.addCenterView(titleView);
		View rightView = View.inflate(getActivity().getApplicationContext(), R.layout.v_title_shopping_button, null);
		
		View leftView= View.inflate(getActivity().getApplicationContext(), R.layout.v_title_shopping_delete_button, null);
		leftView.findViewById(R.id.title_clear_btn).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				DialogInterface.OnClickListener listener=new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Removes all saved recipes; freshUI then finds the list empty and
						// switches to the no-data text.
						IngredientsListRespository.getInstance(getActivity()).deleteRecipes();
						freshUI();
					}
				};
				Common.builder(getActivity())
					.setTitle("提示")
					.setMessage("确认删除所有清单？")
					.setNegativeButton("否", null)
					.setPositiveButton("是", listener)
					.show();
			}
		});
		
		
		titleBar.addLeftView(leftView);
		rightView.findViewById(R.id.title_switch_btn).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Flips between 0 and 1; the button then takes the drawable of the page now
				// selected, e.g. the list icon after switching to the list page.
				pageIndex = (pageIndex == PAGE_THUMB ? PAGE_LIST : PAGE_THUMB);
				v.setBackgroundResource(ShoppingListFragment.this.drawables[pageIndex]);
				// 切换页面
				show();
			}
		});
		titleBar.addRightView(rightView);

		nodataTextView = (TextView) view.findViewById(R.id.shopping_no_data);
		fragmentContainer = view.findViewById(R.id.shopping_list_fragment_container);

		fragmentContainer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		// 绑定两个page
		// The pages of an earlier view, kept by the activity's manager or restored with the
		// activity, are removed first.
		FragmentManager fm = getActivity().getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		// The pages live in the activity's manager rather than a child manager, so pages left from
		// an earlier view are found there by tag; without removing them a second set would be
		// added to the container.
		for (String tag : PAGE_TAGS) {
			if (fm.findFragmentByTag(tag) != null) {
				ft.remove(fm.findFragmentByTag(tag));
			}
		}
		pages.clear();
		ShoppingListThumbPageFragment recipePage = new ShoppingListThumbPageFragment();
		recipePage.setFragment(this);
		pages.add(recipePage);
		ft.add(R.id.shopping_list_fragment_container, recipePage, PAGE_TAGS[0]);
		ShoppingListIngredientPageFragment ingredientPage = new ShoppingListIngredientPageFragment();
		pages.add(ingredientPage);
		ft.add(R.id.shopping_list_fragment_container, ingredientPage, PAGE_TAGS[1]);
		ft.commit();
		// pages is filled before this call, so the casts in freshUI find the thumb page at index 0
		// and the list page at index 1.
		freshUI();
	}

	public void freshUI() {
		try {
			ArrayList<RecipeList.Recipe> recipes = IngredientsListRespository.getInstance(getActivity().getApplicationContext()).getRecipes();
			if (recipes.size() == 0) {
				nodataTextView.setVisibility(View.VISIBLE);
				fragmentContainer.setVisibility(View.GONE);
			} else {
				nodataTextView.setVisibility(View.GONE);
				fragmentContainer.setVisibility(View.VISIBLE);
				show();
				((ShoppingListThumbPageFragment) pages.get(PAGE_THUMB)).freshUI();
				((ShoppingListIngredientPageFragment) pages.get(PAGE_LIST)).freshUI();
			}
		} catch (Exception e) {
			// Any failure while reading recipes or refreshing the pages is only logged, leaving
			// the views as they were.
			Logger.w(e);
		}
	}
	

	private void show() {
		FragmentManager fm = getActivity().getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		// Both pages change in one transaction: the page whose list index equals pageIndex is
		// shown and the other hidden.
		for(int i=0;i<pages.size();i++){
			if(pageIndex==i){
				ft.show(pages.get(i));
				Logger.e("---------------show : "+ i);
			}else{
				ft.hide(pages.get(i));
			}
		}
		ft.commit();

	}

	public void onPause() {
		super.onPause();
	}

	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		if (!hidden) {
			freshUI();
		}
	}
}

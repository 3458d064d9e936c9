/*
 * Shows the saved shopping-list recipes as a list of cards, each listing the recipe's main and
 * secondary ingredients. Tapping a card opens the recipe detail screen, tapping an ingredient
 * toggles its struck-out state and saves the whole recipe, and the delete button removes the
 * recipe from IngredientsListRespository and then asks the parent ShoppingListFragment to refresh.
 * The list starts empty and is filled only by freshUI, which runs each time the fragment is shown
 * again through onHiddenChanged(false) or when another class calls it. setFragment must have been
 * called before a delete tap, or the parent refresh throws and is ignored.
 */
package com.cyveren.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.cyveren.baking.R;
import com.cyveren.baking.RecipeDetailActivity;
import com.cyveren.recipe.bean.RecipeList;
import com.cyveren.recipeframe.repository.IngredientsListRespository;

import java.util.ArrayList;

public class ShoppingListThumbPageFragment extends Fragment {
	private ShoppingListFragment shoppingListFragment;
	private ListView listView;
	private BaseAdapter baseAdapter;
	/**
	 * Replaced as a whole by freshUI; the adapter reads it through getCount and getView, so it
	 * must be swapped before notifyDataSetChanged.
	 */
	private ArrayList<RecipeList.Recipe> recipes = new ArrayList<RecipeList.Recipe>();
	
	public void setFragment(ShoppingListFragment shoppingListFragment) {
		this.shoppingListFragment = shoppingListFragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View layout = inflater.inflate(R.layout.f_shopping_list_page, null);
		layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		return layout;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		// getView ignores convertView, so every row is inflated anew by getRecipeItems; getItem
		// returns null and getItemId 0 for every position, so only getCount and getView carry
		// data.
		baseAdapter = new BaseAdapter() {
			
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				final RecipeList.Recipe recipe = recipes.get(position);
				return getRecipeItems(recipe);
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
				return recipes == null ? 0 : recipes.size();
			}
		};
		
		listView = (ListView) view.findViewById(R.id.shopping_page_listview);
		listView.setAdapter(baseAdapter);
		
	}
	
	/**
	 * Builds one recipe card: title, a click target for the detail screen, one row per ingredient
	 * in each section, and a delete button.
	 */
	private View getRecipeItems(final RecipeList.Recipe recipe) {
		View items = View.inflate(getActivity().getApplicationContext(), R.layout.v_shopping_list_item_thumb, null);
		TextView recipeName = (TextView) items.findViewById(R.id.shopping_list_thumb_recipe_name);
		recipeName.setText(recipe.title);
		
		//查看菜谱
		items.findViewById(R.id.shopping_list_thumb_recipe_layout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity().getApplicationContext(), RecipeDetailActivity.class);
				Bundle bundle = new Bundle();
				// RecipeDetailActivity receives the recipe as a Serializable extra under the key
				// "recipe".
				bundle.putSerializable("recipe", recipe);
				intent.putExtras(bundle);
				startActivity(intent);
			}
		});
		
		//初始化主要材料
		if (recipe.major.size() > 0) {
			LinearLayout majorLayout = (LinearLayout) items.findViewById(R.id.shopping_list_thumb_major_layout);
			for (int i = 0; i < recipe.major.size(); i ++) {
				// The -1 type argument is not read by initIngredientItem.
				View view = initIngredientItem(recipe.major.get(i), recipe, -1);
				majorLayout.addView(view);
			}
		}else {
			items.findViewById(R.id.shopping_list_thumb_major_title).setVisibility(View.GONE);
			items.findViewById(R.id.shopping_list_thumb_major_layout).setVisibility(View.GONE);
		}
		
		//初始化次要材料
		if (recipe.minor.size() > 0) {
			LinearLayout minorLayout = (LinearLayout) items.findViewById(R.id.shopping_list_thumb_minor_layout);
			for (int i = 0; i < recipe.minor.size(); i ++) {
				// Minor entries are passed as RecipeList.Major as well, so both sections share the
				// title, note and checked fields.
				View view = initIngredientItem(recipe.minor.get(i), recipe, -1);
				minorLayout.addView(view);
			}
		}else {
			items.findViewById(R.id.shopping_list_thumb_minor_title).setVisibility(View.GONE);
			items.findViewById(R.id.shopping_list_thumb_minor_layout).setVisibility(View.GONE);
		}
		
		//删除当前菜谱
		items.findViewById(R.id.shopping_list_thumb_delete).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The recipe is deleted from storage first; the visible list changes only when the
				// parent's freshUI reloads it, and any exception from that refresh is ignored.
				IngredientsListRespository.getInstance(getActivity().getApplicationContext()).deleteRecipe(recipe);
				try {
					shoppingListFragment.freshUI();
				} catch (Exception e) {
				}
			}
		});
		
		return items;
	}
	/**
	 * @param major 当前的主要材料
	 * @param recipe 当前的材料是属于哪个菜谱
	 */
	private View initIngredientItem(final RecipeList.Major major, final RecipeList.Recipe recipe, int type) {
		// Builds one ingredient row showing title and note, with a strike-out image whose
		// visibility mirrors the checked field.
		View view = View.inflate(getActivity().getApplicationContext(), R.layout.v_shopping_list_item_thumb_item, null);
		TextView name = (TextView) view.findViewById(R.id.shopping_thumb_ingredient_name);
		name.setText(major.title);
		TextView note = (TextView) view.findViewById(R.id.shopping_thumb_ingredient_note);
		note.setText(major.note);
		final ImageView deleteLine = (ImageView) view.findViewById(R.id.shopping_thumb_delete_line);
		// checked 0 hides the strike line; any other value, not only 1, shows it.
		if (major.checked == 0) {
			deleteLine.setVisibility(View.GONE);
		}else {
			deleteLine.setVisibility(View.VISIBLE);
		}
		
		view.findViewById(R.id.shopping_thumb_ingredient_layout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The toggle reads the image's visibility rather than major.checked; both are
				// changed together, so they stay in step as long as nothing else edits either one.
				if (deleteLine.getVisibility() == View.GONE) {
					//如果是隐藏状态， 就设置visiable， 并且这个材料的状态为1
					major.checked = 1;
					deleteLine.setVisibility(View.VISIBLE);
				}else {
					major.checked = 0;
					deleteLine.setVisibility(View.GONE);
				}
				try {
					// The whole recipe is saved again with the changed entry; if saving fails the
					// row still shows the new state, but storage keeps the old one.
					IngredientsListRespository.getInstance(getActivity().getApplicationContext()).saveRecipe(recipe);
				} catch (Exception e) {
				}
			}
		});
		
		
		return view;
	}
	
	/**
	 * 刷新ＵＩ
	 */
	public void freshUI() {
		try {
			// The catch also covers getActivity() returning null while detached; in that case the
			// old list and adapter state stay as they are.
			recipes=IngredientsListRespository.getInstance(getActivity().getApplicationContext()).getRecipes();
			baseAdapter.notifyDataSetChanged();
		} catch (Exception e) {
		}
		
	}
	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		
		// Reloads only when the fragment becomes visible, not when it is hidden.
		if (!hidden) {
			freshUI();
		}
	}
}

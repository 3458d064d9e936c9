/*
 * Shows all ingredients of the saved shopping-list recipes merged into a single list row, split
 * into major, minor and crossed-off sections. freshUI reloads recipes from
 * IngredientsListRespository and rebuilds the three maps, moving every item with checked == 1 into
 * deletes and recording its section in type. Tapping an item toggles checked, saves its recipe and
 * moves the item between the maps; notifyDataSetChanged then makes the adapter build the whole row
 * again from the maps through getListItems.
 */
package com.cyveren.fragment;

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
import com.cyveren.recipe.bean.RecipeList;
import com.cyveren.recipe.bean.RecipeList.Major;
import com.cyveren.recipe.bean.RecipeList.Recipe;
import com.cyveren.recipeframe.repository.IngredientsListRespository;

import java.util.ArrayList;
import java.util.HashMap;

public class ShoppingListIngredientPageFragment extends Fragment {
	private ListView listView;
	private BaseAdapter baseAdapter;
	/**
	 * Major keeps Object's equals, so each ingredient object is its own key: equal ingredients of
	 * two recipes stay two entries, each mapped to the recipe that holds it.
	 */
	public  HashMap<Major, Recipe> majors = new HashMap<RecipeList.Major, RecipeList.Recipe>();
	public HashMap<Major, Recipe> minors = new HashMap<RecipeList.Major, RecipeList.Recipe>();
	/**
	 * Checked items of either section, each mapped to its recipe; the item's type (0 major, 1
	 * minor) tells where it goes back when unchecked.
	 */
	public HashMap<Major, Recipe> deletes = new HashMap<RecipeList.Major, RecipeList.Recipe>();
	private ArrayList<Recipe> recipes=new ArrayList<RecipeList.Recipe>();
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View contentView=inflater.inflate(R.layout.f_shopping_list_page, null);
		contentView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		return contentView;
	}

	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		baseAdapter=new BaseAdapter() {
			
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// The row is inflated afresh on each call and convertView is ignored, so every
				// refresh rebuilds all item views from the maps.
				return getListItems();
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
				// At most one row, holding every ingredient; with no recipes the list is empty.
				return recipes.size()==0?0:1;
			}
		};
		
		listView = (ListView) view.findViewById(R.id.shopping_page_listview);
		listView.setAdapter(baseAdapter);
	}

	private View getListItems() {
		View view=View.inflate(getActivity().getApplicationContext(), R.layout.v_shopping_list_item_thumb, null);
		view.findViewById(R.id.shopping_list_thumb_recipe_arrow).setVisibility(View.GONE);
		view.findViewById(R.id.shopping_list_thumb_delete).setVisibility(View.GONE);
		TextView tv=(TextView) view.findViewById(R.id.shopping_list_thumb_recipe_name);
		// Counts recipes, not ingredients: three saved recipes give "3道菜所需食材".
		tv.setText(recipes.size()+"道菜所需食材");
		tv.setTextColor(getResources().getColor(R.color.deep_gray));
		view.findViewById(R.id.shopping_list_thumb_recipe_layout).setBackgroundResource(R.drawable.shopping_list_bg_normal);
		LinearLayout majorContainer=(LinearLayout) view.findViewById(R.id.shopping_list_thumb_major_layout);
		LinearLayout minorContainer=(LinearLayout) view.findViewById(R.id.shopping_list_thumb_minor_layout);
		LinearLayout deleteContainer=(LinearLayout) view.findViewById(R.id.shopping_list_thumb_delete_layout);
		// HashMap key order is not defined, so items within a section may appear in any order.
		for(Major major:majors.keySet()){
			majorContainer.addView(initIngredientItem(major,majors.get(major),0));
		}
		for(Major minor:minors.keySet()){
			minorContainer.addView(initIngredientItem(minor,minors.get(minor),1));
		}
		
		for (Major delete : deletes.keySet()) {
			deleteContainer.addView(initIngredientItem(delete, deletes.get(delete), -1));
		}
		
		// Only the major and minor sections hide their title together with their container when
		// they hold no items.
		if(majorContainer.getChildCount()==0){
			view.findViewById(R.id.shopping_list_thumb_major_title).setVisibility(View.GONE);
			majorContainer.setVisibility(View.GONE);
		}
		
		if(minorContainer.getChildCount()==0){
			view.findViewById(R.id.shopping_list_thumb_minor_title).setVisibility(View.GONE);
			minorContainer.setVisibility(View.GONE);
		}
		
		return view;
	}

	/**
	 * type is the section the item is drawn in: 0 major, 1 minor, -1 crossed off.
	 */
	private View initIngredientItem(final Major major, final Recipe recipe,final int type) {
		View view=View.inflate(getActivity().getApplicationContext(), R.layout.v_shopping_list_item_thumb_item, null);
		TextView txtName=(TextView) view.findViewById(R.id.shopping_thumb_ingredient_name);
		txtName.setText(major.title);
		TextView txtNote=(TextView) view.findViewById(R.id.shopping_thumb_ingredient_note);
		txtNote.setText(major.note);
		
		final ImageView deleteLine=(ImageView) view.findViewById(R.id.shopping_thumb_delete_line);
		if(major.checked==0){
			deleteLine.setVisibility(View.GONE);
		}else{
			deleteLine.setVisibility(View.VISIBLE);
		}
		
		View nodeLayout=view.findViewById(R.id.shopping_thumb_ingredient_layout);
		nodeLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The strike line's visibility, not major.checked, decides the new state; the
				// recipe is saved after the change so the checked flag is stored with it.
				if(deleteLine.getVisibility()==View.GONE){
					major.checked=1;//checked
					deleteLine.setVisibility(View.VISIBLE);
				}else{
					major.checked=0;
					deleteLine.setVisibility(View.GONE);
				}
				IngredientsListRespository.getInstance(getActivity().getApplicationContext()).saveRecipe(recipe);
				
				if(major.checked==0){
					deletes.remove(major);
					if(major.type==0){
						majors.put(major, recipe);
					}else if(major.type==1){
						minors.put(major, recipe);
					}
				}else{
					// Records the section the item was tapped in, so unchecking it later from the
					// crossed-off section returns it to majors or minors by this type.
					major.type=type;
					deletes.put(major, recipe);
					if(type==0){
						majors.remove(major);
					}else if(type==1){
						minors.remove(major);
					}
				}
				baseAdapter.notifyDataSetChanged();
			}
		});
		
		return view;
	}

	public void freshUI() {
		try {
			recipes = IngredientsListRespository.getInstance(getActivity().getApplicationContext()).getRecipes();
			
			majors.clear();
			minors.clear();
			deletes.clear();
			for (int i=0;i<recipes.size();i++) {
				Recipe recipe=recipes.get(i);
				
				if (recipe != null) {
					for (int j=0;j<recipe.major.size();j++) {
						majors.put(recipe.major.get(j), recipe);
					}
					for (int j=0;j<recipe.minor.size();j++) {
						minors.put(recipe.minor.get(j), recipe);
					}
				}else{
					IngredientsListRespository.getInstance(getActivity().getApplicationContext()).deleteRecipe(recipe);
					// Removing index i shifts later recipes down by one, so i-- makes the loop
					// revisit the same index; e.g. after removing at 2, the old recipe 3 is
					// checked next at 2.
					recipes.remove(i);
					i--;
				}
			}
			
			//重新替换majors与minors中的值
			
			for (Major major : majors.keySet()) {
				// Checked majors are copied to deletes here and removed from majors in a second
				// loop, because removing from a HashMap while iterating its keySet throws
				// ConcurrentModificationException.
				if (major.checked == 1) {
					major.type=0;
					deletes.put(major, majors.get(major));
				}
			}

			for (Major major : deletes.keySet()) {
				majors.remove(major);
			}

			// temp collects the checked minors so they can be removed from minors after the
			// iteration over its keys has ended.
			HashMap<Major, Recipe> temp = new HashMap<RecipeList.Major, RecipeList.Recipe>();
			for (Major minor : minors.keySet()) {
				if (minor.checked == 1) {
					minor.type=1;
					temp.put(minor, minors.get(minor));
				}
			}

			for (Major minor : temp.keySet()) {
				minors.remove(minor);
				deletes.put(minor, temp.get(minor));
			}
			
			baseAdapter.notifyDataSetChanged();

		} catch (Exception e) {

		}
	}

	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		if (!hidden) {
			// The parent switches pages with show and hide, so each time this page becomes visible
			// it reloads from the repository.
			freshUI();
		}
	}
}

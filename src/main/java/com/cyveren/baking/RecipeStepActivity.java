package com.cyveren.baking;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.cyveren.fragment.RecipeStepFragment;

public class RecipeStepActivity extends BaseActivity{
	
	private RecipeStepFragment fragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.a_recipe_step);
		// The fragment is added only at first creation, so it fills the list_container defined in
		// a_recipe_step; after a recreation the restored fragment is kept.
		if (savedInstanceState == null) {
			fragment = new RecipeStepFragment();
			FragmentTransaction ft = this.getSupportFragmentManager().beginTransaction();
			ft.add(R.id.list_container, fragment);
			ft.commit();
		}
	}

}

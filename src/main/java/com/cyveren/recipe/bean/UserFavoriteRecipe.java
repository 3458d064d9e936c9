/*
 * Pairs a Recipe with a status, a date and group ids. setGroup replaces the list with the caller's
 * own instance, while addGroupId appends only ids not already present.
 */
package com.cyveren.recipe.bean;

import com.cyveren.webapi.bean.Bean;

import java.util.ArrayList;

public class UserFavoriteRecipe extends Bean {
	private static final long serialVersionUID = 3405904110471138575L;
	public RecipeList.Recipe recipe;
	public int status;
	public ArrayList<Integer> groupId = new ArrayList<Integer>();
	public long date;

	public UserFavoriteRecipe(final RecipeList.Recipe recipe, final int status, final long date) {
		this.recipe = recipe;
		this.status = status;
		this.date = date;
	}

	public void setGroup(final ArrayList<Integer> id) {
		groupId = id;
	}

	public void addGroupId(final int id) {
		if (!groupId.contains(id)) {
			groupId.add(id);
		}

	}
}

package com.cyveren.recipeframe.common;

/**
 * 页面返回更新收藏按钮的状态<br>
 * Detail page, return button updates the collection of state <br>
 */
public interface BackFavorObserver {
	/**
	 * 收藏
	 */
	void success();

	/**
	 * 取消收藏
	 */
	void cancel();
}

package com.cyveren.recipeframe.common;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 找回收藏结果的通知<br>
 * The notifiers run on the network callback thread while pages add and remove observers on the UI
 * thread, so the list is copy-on-write. Observers switch threads themselves.
 */
public class BackFavorManager {

	private static CopyOnWriteArrayList<BackFavorObserver> observers = new CopyOnWriteArrayList<BackFavorObserver>();

	public static void successBackFavorManager() {
		// Iterates a snapshot, so an observer may remove itself from within success() or cancel().
		for (BackFavorObserver observer : observers) {
			observer.success();
		}
	}

	public static void cancelBackFavorManager() {
		for (BackFavorObserver observer : observers) {
			observer.cancel();
		}
	}

	public static void addObserver(BackFavorObserver backFavorObserver) {
		// Adding the same observer twice registers it twice; removeObserver drops one copy.
		observers.add(backFavorObserver);
	}

	public static void removeObserver(BackFavorObserver backFavorObserver) {
		observers.remove(backFavorObserver);
	}
}

// Stand-in for the analytics agent: onEvent only records the event.
package com.umeng.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class MobclickAgent {

	private static final List<String[]> events = new ArrayList<String[]>();

	public static void onEvent(Context context, String eventId, String label) {
		synchronized (events) {
			events.add(new String[] { eventId, label });
		}
	}

	/** The recorded events as {eventId, label}, oldest first. */
	public static List<String[]> getEvents() {
		synchronized (events) {
			return new ArrayList<String[]>(events);
		}
	}
}

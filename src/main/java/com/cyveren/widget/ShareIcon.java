/*
 * A single share icon whose ImageButton shows one of two drawables, chosen by the bind flag in its
 * ShareIconData.
 */
package com.cyveren.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.cyveren.baking.R;

public class ShareIcon extends LinearLayout {

	private ShareIconData data;

	public ShareIcon(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * bind:<br />
	 * icon = R.id.icon bind_icon<br />
	 * <br />
	 * unbind:<br />
	 * icon = R.id.icon unbind_icon<br />
	 * 
	 * @param data
	 */
	public void setData(ShareIconData data) {
		this.data = data;
		// The icon child is looked up on each call, so this works only once the layout holding
		// R.id.icon is inflated; bindIcon is used when bind() is true, unbindIcon otherwise.
		ImageButton icon = (ImageButton) this.findViewById(R.id.icon);


		icon.setImageResource(data.bind() ? data.bindIcon
				: data.unbindIcon);
	}

	public static class ShareIconData {
		public int bindIcon;
		public int unbindIcon;

		private boolean bind;

		public ShareIconData(int bindIcon, int unbindIcon, boolean bind) {
			this.bind = bind;
			this.bindIcon = bindIcon;
			this.unbindIcon = unbindIcon;
		}

		public boolean bind() {
			return bind;
		}
	}
}

/*
 * Shows an image from a URL in an ImageView. An empty URL or a null view returns at once; unless
 * the caller forces a load, a drawable returned by ImageCacheProtocol.fromCache is shown directly.
 * Otherwise the view shows a placeholder AsyncDrawable that weakly references a Receiver made for
 * this request, and the protocol is started with that receiver. The receiver applies a result only
 * if the view's current drawable still points back to it, so a view re-requested for another URL
 * ignores earlier results.
 */
package com.cyveren.lib.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.cyveren.lib.net.ImageCacheProtocol;
import com.cyveren.lib.util.Tools;

import java.lang.ref.WeakReference;

/**
 * 对外部URL图片的使用 自动缓存化
 */
public class ImageViewHolder {
	public String url;
	private Context context;

	public ImageViewHolder(Context context) {
		this.context = context;
	}

	public void request(ImageView imageView, int defaultID, String url,
			int proposalwidth) {
		// The width is passed to ImageCacheProtocol unchanged; the shorter overload passes -1.
		request(imageView, defaultID, url, proposalwidth, false);
	}

	public void request(ImageView imageView, int defaultID, String url) {
		request(imageView, defaultID, url, -1, false);
	}

	public void request(ImageView imageView, int defaultID, String url,
			int proposalwidth, boolean doimediate) {

		if (Tools.isEmptyString(url) || imageView == null) {
			return;
		}

		this.url = url;
		ImageCacheProtocol pro = new ImageCacheProtocol(context, url,
				proposalwidth);

		// When doimediate is true, the cache lookup is skipped and the flag is also handed to
		// startTrans.
		if (!doimediate) {
			BitmapDrawable value = pro.fromCache();
			if (value != null) {
				imageView.setImageDrawable(value);
				return;
			}
		}

		Receiver reciever = new Receiver(imageView);
		Bitmap defaultBimap = BitmapFactory.decodeResource(
				context.getResources(), defaultID);

		AsyncDrawable asyncDrawable = new AsyncDrawable(
				context.getResources(), defaultBimap, reciever);

		// The placeholder is set before startTrans, so a receiver called back during that call
		// already finds its own AsyncDrawable in the view.
		imageView.setImageDrawable(asyncDrawable);
		pro.startTrans(reciever, doimediate);

	}

	public void update(String url, BitmapDrawable value) {

	}

	public void free() {

	}

	private static class Receiver implements ImageCacheProtocol.Reciever {

		/**
		 * A weak reference lets a pending request not keep the view alive; once the view is
		 * collected, the result is dropped.
		 */
		WeakReference<ImageView> imageViewReference;

		public Receiver(ImageView imageView) {

			imageViewReference = new WeakReference<ImageView>(imageView);
		}

		@Override
		public void onRecieve(String url, BitmapDrawable value) {
			ImageView imageView = imageViewReference.get();

			if (imageView != null) {
				Drawable drawable = imageView.getDrawable();
				if (drawable instanceof AsyncDrawable) {
					AsyncDrawable asyncDrawable = (AsyncDrawable) drawable;
					Receiver reciever = asyncDrawable.getBitmapProtocol();
					// only apply the image if this view wasn't re-requested meanwhile
					if (reciever == this) {
						imageView.setImageDrawable(value);
					}
				}
			}

		}

		@Override
		public void onProgress(String url, int progress) {

		}

		@Override
		public void onException(String url, Exception e) {

		}

	}

	private static class AsyncDrawable extends BitmapDrawable {
		private final WeakReference<Receiver> imageProtocol;

		public AsyncDrawable(Resources res, Bitmap bitmap, Receiver receiver) {
			super(res, bitmap);
			imageProtocol = new WeakReference<Receiver>(receiver);
		}

		/**
		 * Returns null once the receiver has been collected, and null never matches a live
		 * receiver in onRecieve.
		 */
		public Receiver getBitmapProtocol() {
			return imageProtocol.get();
		}
	}

}

/*
 * An image container that loads a picture by URL through ImageCacheProtocol and shows a progress
 * bar until it arrives. requestImage resets the view, restores any remembered percentage for that
 * URL, and starts the transfer with an inner receiver. The receiver updates the bar or installs
 * the drawable only when the callback's URL is the one last requested, and then passes every event
 * on to an optional outside receiver. A static map shared by all instances keeps the last reported
 * percentage per URL, so a view that asks again for a URL still loading starts its bar at that
 * value.
 */
package com.cyveren.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.cyveren.lib.net.ImageCacheProtocol;
import com.cyveren.recipeframe.R;

import java.util.HashMap;

public class ProgressImageView extends RelativeLayout {

	private View progressContainer;
	private LinearLayout progressedPast;
	private LinearLayout progressFuture;
	private View progressBack;
	public ImageView imageView;

	private String url;

	private ProgressRequestImageListener requestImageListener;
	private ImageCacheProtocol.Reciever progressReceiver;

	public interface ProgressRequestImageListener {
		void onFinish();
	}

	public ProgressImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public static class LayoutParams extends RelativeLayout.LayoutParams {

		public LayoutParams(int width, int height) {
			super(width, height);
		}
	}

	/**
	 * Built without a Looper, so it is bound to the thread that constructs the view. what 0 shows
	 * the bitmap in obj and clears that URL's saved progress; what 1 sizes the filled bar to arg1
	 * percent.
	 */
	private Handler handler = new Handler() {

		public void handleMessage(android.os.Message msg) {
			if (msg.what == 0) {
				imageView.setImageDrawable(null);
				imageView.setImageBitmap((Bitmap) msg.obj);
				imageView.setVisibility(View.VISIBLE);
				progressContainer.setVisibility(View.GONE);

				progressMap.remove(url);
			} else if (msg.what == 1) {
				int w = progressBack.getWidth();
				// Percent times track width over 100, e.g. 40 on a 300 px track gives a 120 px
				// filled bar.
				int pw = msg.arg1 * w / 100;
				progressedPast.layout(progressedPast.getLeft(), progressedPast.getTop(),
						progressedPast.getLeft() + pw, progressedPast.getBottom());
			}
		};
	};;

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		progressContainer = findViewById(R.id.progress_container);
		progressBack = findViewById(R.id.progress_back);
		progressedPast = (LinearLayout) findViewById(R.id.progress_past);
		progressFuture = (LinearLayout) findViewById(R.id.progress_future);

		imageView = (ImageView) findViewById(R.id.image);

		// The receiver exists only after inflation, so requestImage must come after
		// onFinishInflate.
		receiver = new ImageReceiver();

	}

	public ImageReceiver receiver;

	public void requestImage(String url) {
		// Stored before the transfer starts because each callback compares its URL against this
		// one, so results for an earlier request leave this view untouched.
		this.url = url;

		ImageCacheProtocol imgProtocol = new ImageCacheProtocol(getContext(), url);
		free();

		int progress = 0;
		if (progressMap.containsKey(url)) {
			progress = progressMap.get(url);
		}
		// The bar is reset through the handler; with no saved entry it starts at 0.
		handler.sendMessage(Message.obtain(handler, 1, progress, 0));

		imgProtocol.startTrans(receiver, false);
	}

	private void setImage(BitmapDrawable bitmap) {
		// A null drawable skips the finish listener, but the progress container is still hidden
		// and the empty image view shown.
		if (bitmap != null) {
			imageView.setImageDrawable(bitmap);

			if (requestImageListener != null) {
				requestImageListener.onFinish();
			}
		}
		progressContainer.setVisibility(View.INVISIBLE);
		imageView.setVisibility(View.VISIBLE);
		progressMap.remove(url);
	}

	private void updateProgress(final int progress) {
		// post() queues the bar update on the view's UI thread instead of running it inside the
		// receiver callback.
		post(new Runnable() {

			@Override
			public void run() {
				int w = progressBack.getWidth();
				int pw = progress * w / 100;
				progressedPast.layout(progressedPast.getLeft(), progressedPast.getTop(), progressedPast
						.getLeft() + pw, progressedPast.getBottom());
			}
		});
	}

	public void free() {
		progressContainer.setVisibility(View.VISIBLE);
		imageView.setImageDrawable(null);
		imageView.setVisibility(View.INVISIBLE);
	}

	public boolean isRecycled() {
		return false;
	}

	/**
	 * Static, so entries outlive any single view; an entry is removed when its download finishes
	 * or fails.
	 */
	private static HashMap<String, Integer> progressMap = new HashMap<String, Integer>();

	/**
	 * Each callback first updates the shared map for its URL and changes this view only for the
	 * current URL. It then forwards to progressReceiver if set, so that receiver also hears about
	 * URLs this view no longer shows.
	 */
	private class ImageReceiver implements ImageCacheProtocol.Reciever {

		@Override
		public void onRecieve(String url, BitmapDrawable drawable) {
			progressMap.remove(url);
			if (url.equals(ProgressImageView.this.url)) {
				setImage(drawable);
			}

			if (progressReceiver != null) {
				progressReceiver.onRecieve(url, drawable);
			}
		}

		@Override
		public void onProgress(String url, int progress) {
			progressMap.put(url, progress);
			if (url.equals(ProgressImageView.this.url)) {
				updateProgress(progress);
			}

			if (progressReceiver != null) {
				progressReceiver.onProgress(url, progress);
			}
		}

		@Override
		public void onException(String url, Exception e) {
			progressMap.remove(url);
			if (url.equals(ProgressImageView.this.url)) {
				// A failure only empties the bar; the progress container stays visible and no
				// image is shown.
				updateProgress(0);
			}

			if (progressReceiver != null) {
				progressReceiver.onException(url, e);
			}
		}
	}

	private int w;
	private int h;

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		this.w = w;
		this.h = h;
	}

	public void setRequestImageListener(ProgressRequestImageListener listener) {
		this.requestImageListener = listener;
	}

	public void setProgressReceiver(ImageCacheProtocol.Reciever receiver) {
		this.progressReceiver = receiver;
	}
}

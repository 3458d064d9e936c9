package com.cyveren.recipeframe.common;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 公共方法<br>
 * Toasts, dialogs, text and bitmap helpers shared by the pages.
 */
public class Common {

	/**
	 * The dialog that dismissProgress closes; only one progress dialog shows at a time.
	 */
	private static ProgressDialog progressDialog;

	/**
	 * 显示Toast，任何线程都可以调用<br>
	 * The application context is taken at once, so a null context throws here, in the caller.
	 */
	public static void showToast(Context context, final String text, final int duration) {
		// The application context keeps a pending toast from holding an activity that may finish
		// meanwhile.
		final Context c = context.getApplicationContext();
		// On the main thread the toast shows at once; from any other thread it is posted to the
		// main looper.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			Toast.makeText(c, text, duration).show();
			return;
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {

			@Override
			public void run() {
				Toast.makeText(c, text, duration).show();
			}
		});
	}

	public static AlertDialog.Builder builder(Context context) {
		return new AlertDialog.Builder(context);
	}

	/**
	 * 显示无文字的进度框
	 * 
	 * @param cancelable
	 *            是否可以用返回键取消
	 */
	public static void showProgress(Context context, boolean cancelable) {
		// Closes an earlier dialog first, so the field never loses one that is still showing.
		dismissProgress();
		progressDialog = new ProgressDialog(context);
		progressDialog.setCancelable(cancelable);
		progressDialog.show();
	}

	/**
	 * 显示带标题和内容的进度框
	 */
	public static void showProgress(Context context, String title, String message) {
		dismissProgress();
		progressDialog = ProgressDialog.show(context, title, message);
	}

	/**
	 * 关闭进度框，没有显示时什么也不做
	 */
	public static void dismissProgress() {
		if (progressDialog == null) {
			return;
		}
		try {
			progressDialog.dismiss();
		} catch (Exception e) {
			// The window of a finished activity is already gone.
		}
		// Cleared even when dismiss failed, so a second call does nothing.
		progressDialog = null;
	}

	/**
	 * 回复内容开头的"@昵称 "加粗
	 */
	public static CharSequence getBoldSpan(String text) {
		if (text == null || !text.startsWith("@")) {
			return text;
		}
		// Bold runs up to the first space: "@nick hi" bolds "@nick"; text without a space stays
		// plain.
		int end = text.indexOf(' ');
		if (end < 0) {
			return text;
		}
		SpannableString span = new SpannableString(text);
		span.setSpan(new StyleSpan(Typeface.BOLD), 0, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		return span;
	}

	/**
	 * 把"yyyy-MM-dd HH:mm:ss"转成"刚刚"、"5分钟前"这样的相对时间<br>
	 * A week or more ago shows the date alone; text that does not parse is returned as it is.
	 */
	public static String getRelativeTime(String time) {
		try {
			Date date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).parse(time);
			// A time in the future gives negative seconds and shows as 刚刚.
			long seconds = (System.currentTimeMillis() - date.getTime()) / 1000;
			if (seconds < 60) {
				return "刚刚";
			} else if (seconds < 3600) {
				// Integer division rounds down: 119 s shows as 1分钟前.
				return seconds / 60 + "分钟前";
			} else if (seconds < 86400) {
				return seconds / 3600 + "小时前";
			} else if (seconds < 7 * 86400) {
				return seconds / 86400 + "天前";
			}
			return new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(date);
		} catch (Exception e) {
			return time;
		}
	}

	/**
	 * 读取图片并缩小到 width x height 以内；crop 为 true 时填满并裁掉中间以外的部分<br>
	 * Smaller images keep their size. Throws when the file cannot be decoded.
	 */
	public static Bitmap extractThumbNail(String path, int width, int height, boolean crop) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		if (options.outWidth <= 0 || options.outHeight <= 0) {
			throw new IllegalArgumentException("not an image: " + path);
		}

		double scaleW = (double) options.outWidth / width;
		double scaleH = (double) options.outHeight / height;
		// Taking the max with 1 keeps smaller images at their size. Crop fits the shorter side:
		// 1000x500 into 100x100 gives scale 5 and 200x100; without crop scale 10 and 100x50.
		double scale = Math.max(1, crop ? Math.min(scaleW, scaleH) : Math.max(scaleW, scaleH));
		int w = Math.max(1, (int) (options.outWidth / scale));
		int h = Math.max(1, (int) (options.outHeight / scale));

		// Decode at the largest power-of-two reduction that still leaves at least w x h.
		options.inJustDecodeBounds = false;
		options.inSampleSize = 1;
		// Scale 5 gives inSampleSize 4, a 250x125 decode, then scaled to 200x100.
		while (options.inSampleSize * 2 <= scale) {
			options.inSampleSize *= 2;
		}
		Bitmap bm = BitmapFactory.decodeFile(path, options);
		if (bm == null) {
			throw new IllegalArgumentException("not an image: " + path);
		}

		Bitmap scaled = Bitmap.createScaledBitmap(bm, w, h, true);
		// createScaledBitmap may return the same bitmap when the size already matches; that one
		// must not be recycled.
		if (scaled != bm) {
			bm.recycle();
		}
		if (!crop || (w <= width && h <= height)) {
			return scaled;
		}
		// Centre crop: for 200x100 into 100x100 the cut starts 50 px from the left.
		Bitmap cropped = Bitmap.createBitmap(scaled, Math.max(0, (w - width) / 2), Math.max(0, (h - height) / 2),
				Math.min(w, width), Math.min(h, height));
		if (cropped != scaled) {
			scaled.recycle();
		}
		return cropped;
	}

	public static boolean hasAppInstalled(Context context, String packageName) {
		return Tool.hasAppInstalled(context, packageName);
	}

	/**
	 * 当前网络是否是wifi
	 */
	public static boolean isWifi(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Only the active network's type is checked, whether or not it is connected.
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.getType() == ConnectivityManager.TYPE_WIFI;
	}
}

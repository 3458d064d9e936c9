/*
 * Loads the image for one URL from the memory cache, then from the disk cache, then from the
 * network, and hands it to holders on the main thread. The caches, the single-thread disk pool and
 * the map of pending holders are static, so all instances share them. startTrans queues a
 * DiskCacheRunnable. On a double miss, the runnable starts one ImageHttp per URL and adds more
 * holders to that URL's list. ImageCallback then writes the bytes to disk, decodes them, caches
 * the result in memory and fills every listed holder.
 */
package com.cyveren.lib.net;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Handler;
import android.util.DisplayMetrics;

import com.cyveren.lib.cache.FileDiskCache;
import com.cyveren.lib.cache.MemoryCache;
import com.cyveren.lib.util.BitmapTools;
import com.cyveren.lib.util.Utils;
import com.cyveren.lib.view.RecyclingBitmapDrawable;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * 根据网络Url获取图像，处理流程为：1.先从内存获取，2.从磁盘获取，3.从网络获取
 * 
 */
public class ImageCacheProtocol {
	/**
	 * A single worker thread for disk lookups, so the lookups of all instances run one at a time.
	 */
	private static final int RUNNABLE_COUNT = 1;

	/**
	 * Holders are kept as plain Objects. Only those that implement this interface are called back;
	 * others stay in the lists but receive nothing.
	 */
	public interface Reciever {
		/**
		 * 接收图像下载进度
		 * 
		 * @param uri
		 * @param percent
		 */
		public void onProgress(String uri, int percent);

		/**
		 * 接收图像
		 * 
		 * @param uri
		 *            图像请求的url
		 * @param bm
		 *            图像
		 */
		public void onRecieve(String uri, BitmapDrawable bm);

		/**
		 * 异常
		 * 
		 * @param uri
		 *            图像请求的url
		 * @param e
		 *            异常
		 */
		public void onException(String uri, Exception e);
	}

	/**
	 * Posted to the main looper by fillImageHolder, so onRecieve runs on the main thread and is
	 * given this instance's URL.
	 */
	class BitmapDisplayer implements Runnable {
		private Object imgHolder;
		private BitmapDrawable bitmap;

		BitmapDisplayer(Object o, BitmapDrawable b) {
			imgHolder = o;
			bitmap = b;
		}

		public void run() {
			if (imgHolder instanceof Reciever) {
				Reciever re = (Reciever) imgHolder;
				re.onRecieve(url, bitmap);
			}
		}
	}

	private Context context;

	private Param param;
	private String url;

	/**
	 * The network request most recently started by this instance's disk runnable.
	 */
	private Http http;

	// key 为Url值 Value 为Image Holder的集合，当一个Url的图像正在下载时，
	// 加相同的URl下载时，直接把要显示的地方加入到列表，直接保存Image Holder的位置
	// 目的在防止同一个image在请求的时候，不去重复下载http
	private static HashMap<String, ArrayList<Object>> penddingBitmaps = new HashMap<String, ArrayList<Object>>();
	/**
	 * These three are created lazily by the first constructor, static helper or startTrans call,
	 * and are then shared by all instances.
	 */
	private static MemoryCache memoryCache;
	private static FileDiskCache imgCache;
	private static DaemonPool excutorService;
	/**
	 * Used as both the width and the height bound when decoding. A value of 0 or less is replaced
	 * by the screen width.
	 */
	private int preferesWidth;
	/**
	 * Bound to the main looper of the context given to the constructor.
	 */
	private Handler imageviewHandler;

	
	/**
	 * Runs on the disk pool thread with the URL and force flag captured when startTrans was
	 * called.
	 */
	private class DiskCacheRunnable extends Connector{
		

		private boolean forceRequest ;
		private String url ;
		private Object imgHolder;
		public DiskCacheRunnable(Object imgHolder,String url , boolean force){
			this.forceRequest = force ;
			this.url = url ;
			this.imgHolder = imgHolder;
		}
		@Override
		public void process() {
			// A forced request skips both caches and goes straight to the network.
			if(!forceRequest){
				// 先从缓存获取
				BitmapDrawable bm = fromCache();
				if (bm != null) {
					fillImageHolder(imgHolder, bm);
					return;
				} else {
					// 判断磁盘中是否存在
					boolean hasCache = contains(context, url);
					if (hasCache) {
						// The file name on disk is the hex digest from encode, the same key used
						// for the memory cache.
						Bitmap bitmap = BitmapTools.getBitmap(getDir(context)
								+ "/" + encode(url), preferesWidth, preferesWidth);
						if (bitmap != null) {
							// From Honeycomb on, a plain BitmapDrawable is used; older systems get
							// the recycling variant.
							if (Utils.hasHoneycomb()) {
								bm = new BitmapDrawable(context.getResources(),
										bitmap);
							} else {
								bm = new RecyclingBitmapDrawable(
										context.getResources(), bitmap);
							}
						}
						// 当磁盘存在的时候
						if (bm != null) {
							// An image found on disk is put into memory so the next request for it
							// is served from there.
							memoryCache.addBitmapToCache(encode(url), bm);
							fillImageHolder(imgHolder, bm);
							return;
						}
					}
				}
			}
			// 请求http
			Callback callback = new ImageCallback(url,forceRequest);
			// The first holder for a URL creates the list and starts a single download; later
			// holders only join the list. So two views asking for one URL cause one request, and
			// both are filled when it completes.
			synchronized (penddingBitmaps) {
				ArrayList<Object> imgHolders = penddingBitmaps.get(url);
				if (imgHolders == null) {
					imgHolders = new ArrayList<Object>();
					imgHolders.add(imgHolder);
					penddingBitmaps.put(url, imgHolders);
					http = new ImageHttp(callback);
					// Queued below normal-priority connectors in the image pool.
					http.setPriority(Connector.PRIORITY_LOW);
					http.start();
				} else {
					if (!imgHolders.contains(imgHolder)) {
						imgHolders.add(imgHolder);
					}
				}
			}
		}
		
	}

	/**
	 * Bridges ImageHttp events to the holders waiting on its URL.
	 */
	private class ImageCallback extends Callback {
		private String imgUri;
		private boolean forceRequest;

		public ImageCallback(String url,boolean forceRequest ) {
			imgUri = url;
			this.forceRequest = forceRequest ;
		}

		@Override
		public Context getContext() {
			return context;
		}

		@Override
		public Param getHeader() {
			return new Param();
		}

		@Override
		public byte[] getPostParam() {
			return null;
		}

		@Override
		public String getUrl() {
			return imgUri;
		}

		@Override
		public void onException(Exception e) {
			e.printStackTrace();
			ArrayList<Object> imgHolders;
			synchronized (penddingBitmaps) {
				imgHolders = penddingBitmaps.remove(imgUri);
			}
			if (imgHolders != null) {
				for (int i = 0; i < imgHolders.size(); i++) {
					Object imgHolder = imgHolders.get(i);
					if (imgHolder instanceof Reciever) {
						Reciever re = (Reciever) imgHolder;
						re.onException(url, e);
					}
				}
			}
		}

		@Override
		public void onRecieve(byte[] data) {
			BitmapDrawable drawable = null;
			try {
				imgCache.put(encode(getUrl()), data);
				Bitmap bitmap = BitmapTools.getBitmap(getDir(context) + "/"
						+ encode(url), preferesWidth, preferesWidth);
				if (bitmap != null) {
					if (Utils.hasHoneycomb()) {
						drawable = new BitmapDrawable(context.getResources(),
								bitmap);
					} else {
						drawable = new RecyclingBitmapDrawable(
								context.getResources(), bitmap);
					}
					memoryCache.addBitmapToCache(encode(getUrl()), drawable);
				}
			} catch (Exception e) {
				onException(e);
			}
			if (drawable != null) {
				// Taken under the lock, so a holder that joins the list is either in it or starts
				// its own download.
				ArrayList<Object> imgHolders;
				synchronized (penddingBitmaps) {
					imgHolders = penddingBitmaps.remove(imgUri);
				}
				// 等待列表可能已被cancelCurrentWorking清空
				if (imgHolders == null) {
					return;
				}
				for (int i = 0; i < imgHolders.size(); i++) {
					Object imgHolder = imgHolders.get(i);
					fillImageHolder(imgHolder, drawable);
				}
			}
		}

		@Override
		public String getPost() {
			return "";
		}

		@Override
		public void onConnect() {
			
		}

		@Override
		public void onStart() {
			
		}

		@Override
		public void onProgress(int progress) {
			// Receivers are called while the map lock is held, on the thread that reports
			// progress.
			synchronized (penddingBitmaps) {
				ArrayList<Object> imgHolders = penddingBitmaps.get(imgUri);
				if (imgHolders == null) {
					return;
				}
				for(int i=0;i<imgHolders.size();i++){
					Object imgHolder = imgHolders.get(i);
					if(imgHolder instanceof Reciever)
						((Reciever) imgHolder).onProgress(url, progress);
				}
			}
		}

	}

	/**
	 * Checks memory only, keyed by the digest of this instance's URL.
	 */
	public BitmapDrawable fromCache() {
		String keyString = encode(url);
		BitmapDrawable bitmap = memoryCache.getBitmapFromMemCache(keyString);
		if (bitmap == null) {
			return null;
		}
		return bitmap;
	}

	public ImageCacheProtocol(Context context, String url, int preferedWidth) {
		preferesWidth = preferedWidth;
		this.context = context;
		this.url = url;
		// The first context to arrive fixes the disk directory for all later instances.
		if (imgCache == null) {
			imgCache = new FileDiskCache(getDir(context));
		}
		if (memoryCache == null) {
			memoryCache = new MemoryCache();
		}
		if (preferesWidth <= 0) {
			DisplayMetrics displayMetrics = context.getResources()
					.getDisplayMetrics();
			preferesWidth = displayMetrics.widthPixels;
		}
		imageviewHandler = new Handler(context.getMainLooper());
	}

	public ImageCacheProtocol(Context context, String url) {
		this(context, url, 0);
	}

	/**
	 * One fixed package name uses the shared images folder on external storage; any other package
	 * gets a subfolder named after itself. Both forms end with a separator.
	 */
	private static String getDir(Context context) {
		return context.getPackageName().equals("com.cyveren.recipe") ? Environment
				.getExternalStorageDirectory() + "/cyveren/images/"
				: Environment.getExternalStorageDirectory() + "/cyveren/images/"
						+ context.getPackageName() + File.separator;
	}

	/**
	 * Creates the disk cache if no instance has done so yet, so this can be called on its own.
	 */
	public static void removeAll(Context context) {
		if (imgCache == null) {
			imgCache = new FileDiskCache(getDir(context));
		}
		imgCache.removeAll();
	}

	public static void removeExpired(Context context, long time) {
		if (imgCache == null) {
			imgCache = new FileDiskCache(getDir(context));
		}
		imgCache.deleteAppExpired(time);
	}

	public Param getParam() {
		if (param == null) {
			param = new Param();
		}
		return param;
	}

	public void startTrans(Object imgHolder) {
		startTrans(imgHolder, false);
	}

	public String getCachePath(Context context, String url) {
		// getDir already ends with a separator, so the key is appended directly.
		return getDir(context) + encode(url);
	}

	public static boolean contains(Context context, String url) {
		if (imgCache == null) {
			imgCache = new FileDiskCache(getDir(context));
		}
		return imgCache.has(encode(url));
	}

	public void deleteCache(String url) {
		imgCache.delete(encode(url));
	}

	/**
	 * Needs the disk cache to exist already, from a constructor or one of the static helpers.
	 */
	public static void deleteAll() {
		imgCache.removeAll();
	}

	/**
	 * Downloads already in flight still write to disk, but they find no holders afterwards. Disk
	 * lookups that are queued but not yet running are dropped.
	 */
	public static void cancelCurrentWorking() {
		synchronized (penddingBitmaps) {
			penddingBitmaps.clear();
		}
		if (excutorService != null)
			excutorService.clearTask();
	}

	/**
	 * The lock is on this instance only. The shared pool is created on first use, and its flag is
	 * set before its thread starts so the loop runs.
	 */
	public synchronized void startTrans(Object imgHolder, boolean forceRequest) {
		if (excutorService == null) {
			excutorService = new DaemonPool(RUNNABLE_COUNT);
			excutorService.isStop = false ;
			new Thread(excutorService).start();
		}
		excutorService.addConnector(new DiskCacheRunnable(imgHolder,url,forceRequest));
        // Wakes the pool loop if it is waiting on an empty queue.
        synchronized (excutorService) {
			excutorService.notify();
		}
	}

	private void fillImageHolder(Object imgHolder, BitmapDrawable bm) {
		imageviewHandler.post(new BitmapDisplayer(imgHolder, bm));
	}

	/**
	 * Returns the MD5 digest of the UTF-8 bytes as 32 lowercase hex characters, two per byte.
	 * Example: byte -1 becomes 255, which gives "ff", and byte 10 gives "0a" thanks to the padding
	 * zero. If the algorithm or the encoding is unavailable, the exception is printed and an empty
	 * key is returned.
	 */
	public static String encode(String url) {
		MessageDigest md5 = null;
		try {
			md5 = MessageDigest.getInstance("MD5");
			byte[] digest = md5.digest(url.getBytes("utf-8"));
			StringBuffer buf = new StringBuffer("");
			int offset = 0;
			for (int i = offset; i < digest.length; i++) {
				int b = digest[i];
				if (b < 0) {
					b += 256;
				}
				if (b < 16) {
					buf.append("0");
				}
				buf.append(Integer.toHexString(b));
			}
			return buf.toString();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return "";
	}
}

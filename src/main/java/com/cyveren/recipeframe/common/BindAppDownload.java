/*
 * Fetches a list of companion apps from a web API, picks the first one not installed on the
 * device, and on Wi-Fi offers it in a dialog; accepting downloads the APK to external storage on a
 * background thread and then opens the system package installer. requestApps must run first to
 * fill the shared static bindAppBeanList, which downloadApp reads. A single static instance in
 * bindAppDownload records whether a download is running. The constructor runs init and then
 * downloadFile, which starts a thread for saveToSdCard; on success, install is posted back through
 * the handler after 500 ms. The SUCCEED flag is cleared by any failed step and gates every later
 * step.
 */
package com.cyveren.recipeframe.common;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.widget.Toast;

import com.cyveren.lib.net.Protocol;
import com.cyveren.lib.util.Logger;
import com.cyveren.recipe.bean.BindAppBeanList;
import com.cyveren.recipeframe.WebAPI;
import com.cyveren.webapi.bean.Bean;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 绑定推荐应用 下载器<br>
 * Bind recommend the app to the downloader <br>
 */
public class BindAppDownload {
	private Context mContext;
	/**
	 * Handler() binds to the looper of the thread that builds the instance, which is the dialog
	 * click thread, so later posts run there.
	 */
	private Handler handler = new Handler();
	private enum ERRORTYPE {
		None, EnviromentError, SdcardError
	};

	/**
	 * Shared by the request callback and the download dialog; it is null until a response arrives,
	 * and again after a failed request.
	 */
	public static BindAppBeanList bindAppBeanList;
	/**
	 * 存储路径 <br>
	 * sdcard download storage path <br>
	 */
	private String root;

	/**
	 * 下载文件名 <br>
	 * Download file name <br>
	 */
	private String fileName;

	/**
	 * 文件下载路径 <br>
	 * File download path <br>
	 */
	private String url;

	/**
	 * Starts true and is never set back to true within an instance, so one failure stops both the
	 * download and the install.
	 */
	private boolean SUCCEED = true;
	private ERRORTYPE errorType = ERRORTYPE.None;

	/** 请求应用列表 **/
	public static void requestApps(final Context context) {
		WebAPI.getBindApps(context).startTrans(
				new Protocol.OnJsonProtocolResult(BindAppBeanList.class) {

					@Override
					public void onResult(Bean bean) {
						bindAppBeanList = (BindAppBeanList) bean;
						if (bindAppBeanList == null) {
							return;
						}

						// Only the first app that is not installed is chosen and marked for
						// download; if every app is already installed, this loop does not set
						// bindApp.
						for (int i = 0; i < bindAppBeanList.apps.size(); i++) {
							BindAppBeanList.BindApp app = bindAppBeanList.apps
									.get(i);

							boolean isInstall = Common.hasAppInstalled(
									context, app.package_name);
							if (!isInstall) {
								bindAppBeanList.bindApp = bindAppBeanList.apps
										.get(i);
								bindAppBeanList.bindApp.download = true;
								break;
							}
						}
					}

					@Override
					public void onException(Exception e) {
						bindAppBeanList = null;
					}
				});
	}

	/**
	 * 下载应用
	 */
	public static boolean downloadApp(final Activity context) {
		// Returns true only when the dialog is shown, which needs no running download, a Wi-Fi
		// connection, a pending bindApp flagged for download, and that app still not installed.
		boolean result = false;
		if ((bindAppDownload == null || !bindAppDownload.isDownloading)
				&& Common.isWifi(context)) {

			// 只有在wifi的情况 下并且应该安装的应用未安装 才弹出带有内容的请求下载
			if (bindAppBeanList == null || bindAppBeanList.bindApp == null
					|| !bindAppBeanList.bindApp.download) {
				return result;
			}

			// 是否应该安装已经安装的应用
			boolean isInstall = Common.hasAppInstalled(context,
					bindAppBeanList.bindApp.package_name);
			// The app may have been installed after requestApps ran, so it is checked again here.
			if (isInstall) {
				return result;
			}

			Common.builder(context)
					.setTitle("提示")
					.setMessage(bindAppBeanList.bindApp.download_content)
					.setPositiveButton("下载",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {

									// The constructor starts the download at once; storing the
									// instance in the static field lets later downloadApp calls
									// see its isDownloading flag.
									bindAppDownload = new BindAppDownload(
											context.getApplicationContext(),
											bindAppBeanList.bindApp.url);

									Toast.makeText(
											context,
											"开始下载"
													+ bindAppBeanList.bindApp.name,
											Toast.LENGTH_SHORT).show();

									// Both buttons clear the flag, so the dialog is offered only
									// once for this app.
									bindAppBeanList.bindApp.download = false;
								}
							})
					.setNegativeButton("取消",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									bindAppBeanList.bindApp.download = false;
								}
							}).show();
			result = true;
		}
		return result;
	}

	/** 实例化自己 **/
	private static BindAppDownload bindAppDownload;

	/** 当前是否正在下载应用 **/
	private boolean isDownloading = false;

	/**
	 * @param context
	 *            上下文 <br>
	 *            Context <br>
	 * @param url
	 *            文件下载路径 <br>
	 *            File download path <br>
	 */
	private BindAppDownload(Context context, String url) {
		try {
			// init sets SUCCEED to false when there is no Wi-Fi or the storage is not mounted, and
			// downloadFile then does nothing.
			init(context, url);
		} catch (Exception e) {
			Logger.e("---BindAppDownload----initialization error : "
					+ e.getMessage());
			SUCCEED = false;
		}

		downloadFile();
	}

	/** 安装应用 **/
	private void install() {
		try {
			String path = "file://" + fileName;

			Logger.e("---BindAppDownload----Path : " + path);
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.parse(path),
					"application/vnd.android.package-archive");
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mContext.startActivity(intent);
		} catch (Exception e) {
			Logger.e("---BindAppDownload----can not install : " + e.getMessage());
			bindAppBeanList.bindApp.apk_path = null;
			SUCCEED = false;
		} finally {
			// The flag is cleared whether or not the installer started, which allows a new
			// download offer afterwards.
			isDownloading = false;
		}
	}

	/**
	 * 下载文件
	 */
	private void downloadFile() {
		if (SUCCEED) {
			checkRoot(root);

			Thread thread = new Thread() {
				@Override
				public void run() {
					isDownloading = true;

					saveToSdCard();
				}
			};
			thread.start();
		}
	}

	/**
	 * 初始化工作
	 * 
	 * @param context
	 *            上下文 <br>
	 *            context <br>
	 * @param url
	 *            文件下载地址 <br>
	 *            File download address <br>
	 */
	private void init(Context context, String url) {
		mContext = context;

		checkEnviroment();
		if (errorType != ERRORTYPE.None) {
			SUCCEED = false;
		} else {
			root = Environment.getExternalStorageDirectory() + "/" + "cyveren/"
					+ "download";
			this.url = url;
		}
	}

	/**
	 * 保存文件到SD卡
	 */
	private void saveToSdCard() {
		InputStream inputStream = null;
		FileOutputStream fOutStream = null;
		try {
			// The millisecond timestamp gives each download its own file name inside root.
			fileName = this.root + "/"
					+ System.currentTimeMillis() + ".apk";// 文件名加后缀.apk

			File file = new File(fileName);

			if (file.exists()) {
				file.delete();
			}
			if (file.getParentFile() != null) {
				file.getParentFile().mkdirs();
			}
			file.createNewFile();

			fOutStream = new FileOutputStream(file);
			URL httpUrl = new URL(this.url);
			HttpURLConnection conn = (HttpURLConnection) httpUrl
					.openConnection();
			conn.setRequestMethod("GET");
			conn.setConnectTimeout(5000);
			conn.setUseCaches(false);
			conn.connect();

			if (!SUCCEED) {
				return;
			}
			int rc = conn.getResponseCode();
			Logger.e("---BindAppDownload----response : " + rc);

			inputStream = conn.getInputStream();
			byte[] buffer = new byte[1024];
			int length = 0;

			// Copies 1024-byte chunks until read returns -1; if Wi-Fi drops, SUCCEED is cleared
			// and the loop stops, which leaves a partial file and skips the install.
			while ((length = inputStream.read(buffer)) > 0) {
				fOutStream.write(buffer, 0, length);
				if (!Common.isWifi(mContext)) {
					SUCCEED = false;
					break;
				}
			}

		} catch (Exception e) {
			Logger.w(e);
			SUCCEED = false;
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e1) {
				}
			}
			if (fOutStream != null) {
				try {
					fOutStream.flush();
					fOutStream.close();
				} catch (IOException e1) {
				}
			}

			// The install is scheduled only on success and only while the bean still holds a
			// bindApp; on any other path isDownloading is cleared here, because install will not
			// run to clear it.
			if (SUCCEED && bindAppBeanList != null
					&& bindAppBeanList.bindApp != null) {
				bindAppBeanList.bindApp.apk_path = fileName;

				Logger.e("---BindAppDownload----bindAppBeanList.bindApp.apk_path: "
						+ bindAppBeanList.bindApp.apk_path);

				// The 500 ms post moves the install call off the download thread and onto the
				// handler's thread.
				handler.postDelayed(new Runnable() {
					public void run() {
						bindAppDownload.install();
					}
				}, 500);
			} else {
				isDownloading = false;
			}
		}
	}

	/** 检查环境 **/
	private void checkEnviroment() {
		// Wi-Fi is checked first, so when both Wi-Fi and storage are unavailable, the error is
		// reported as EnviromentError.
		if (!Common.isWifi(mContext)) {
			errorType = ERRORTYPE.EnviromentError;
		} else if (!isSdCardWrittenable()) {
			errorType = ERRORTYPE.SdcardError;
		} else {
			errorType = ERRORTYPE.None;
		}
	}

	/** 检查文件路径是否存在 如果不存在直接创建 **/
	private void checkRoot(String root) {
		File file = new File(root);
		if (!file.exists())
			file.mkdirs();
	}

	private boolean isSdCardWrittenable() {
		return Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);
	}

}

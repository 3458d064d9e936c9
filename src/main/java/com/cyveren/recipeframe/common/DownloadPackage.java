/*
 * Downloads a file over HTTP into external storage, shows progress in a status-bar notification,
 * then opens the saved file with the package installer. The constructor runs init, which checks
 * network and storage and builds the notification, and then downloadFile, which starts a worker
 * thread running saveToSdCard. The static isDownloading flag is shared by all instances and stops
 * a new instance from starting while one transfer runs. Any step that fails clears SUCCEED. If the
 * transfer ends with it still set, mHandler hands the file to the installer on the handler's
 * thread.
 */
package com.cyveren.recipeframe.common;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.cyveren.lib.util.Logger;
import com.cyveren.lib.util.Tools;
import com.cyveren.recipeframe.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

public class DownloadPackage {
	
	/**
	 * Set by the constructor and cleared when init fails or the worker thread finishes; while it
	 * is set, a new instance does nothing.
	 */
	private static boolean isDownloading = false;
	private Context mContext;
	/**
	 * Number of buffer reads between progress updates and connectivity checks.
	 */
	private int STEP = 50;
	private String BREAK_NETWORK_CN = "请确定设备成功联接网络";
	private String BREAK_NETWORK_EN = "Please make sure you are connected to internet, update failed";
	private boolean SUCCEED = true;
	/**
	 * Filled in by checkEnviroment; init treats any value other than None as failure.
	 */
	private ERRORTYPE errorType = ERRORTYPE.None;
	private String fileName;
	
	
	private enum ERRORTYPE{
		None,EnviromentError,SdcardError;
	}
	
	public DownloadPackage(Context mContext,String url,String title,String content) {
		
		if(!DownloadPackage.isDownloading){
			
			// Assigned before init because init copies title and content into the notification.
			this.title = title;
			this.content = content;
			DownloadPackage.isDownloading = true;
			try {
				init(mContext,url);
			} catch (Exception e) {
				Log.e("initialization error", e.getMessage());
				SUCCEED = false;
			}
			// no download thread will start, so release the flag here
			if(!SUCCEED){
				DownloadPackage.isDownloading = false;
			}
			downloadFile();
		}
	}
	
	public boolean isDownloadSuccedd(){
		
		return SUCCEED;
	}
	
	/**
	 * The constructor has already called downloadFile with init's default directory, so a new root
	 * applies to a later downloadFile call.
	 */
	public void setRoot(String root){
		
		this.root = root;
	}
	
	/**
	 * Creates the save directory if needed and starts the transfer on a new thread, which clears
	 * isDownloading once saveToSdCard returns, whatever the outcome.
	 */
	public void downloadFile(){
		
		if(SUCCEED){
			checkRoot(root);
			Thread th = new Thread(){
				
				public void run(){
					saveToSdCard();
					DownloadPackage.isDownloading = false;
				}
			};
			th.start();
		}
	}
	
	private String root;
	private String url;
	private int notificationIcon;
	private NotificationManager notificationManager;  //对应的管理器
	private Notification notification; //当前的notification;
	private String title;
	private String content;
	
	private void init(Context mContext,String url){ 
		
		this.mContext = mContext;
		checkEnviroment();
		if(errorType != ERRORTYPE.None){		
			
			SUCCEED = false;
		}else {
			File sdcardDir = Environment.getExternalStorageDirectory();
			// The default save directory is a download folder under the external storage root,
			// rebuilt from the root's parent and name.
			root = sdcardDir.getParent()+"/"+sdcardDir.getName()+"/"+"download";
			
			this.url = url;
			notificationIcon = android.R.drawable.stat_sys_download;
			notification = new Notification(notificationIcon, title+"更新中...", 1);
			// Removes the notification when the user taps it.
			notification.flags |= Notification.FLAG_AUTO_CANCEL;
			
			RemoteViews contentView = new RemoteViews(mContext.getPackageName(), R.layout.v_download_apk_notification);
			contentView.setProgressBar(R.id.exchange_progress_bar, 100, 0, false);
			contentView.setTextViewText(R.id.exchange_progress_text, "0%");
			contentView.setTextViewText(R.id.exchange_title, title);
			contentView.setTextViewText(R.id.exchange_description, content);
			contentView.setImageViewResource(R.id.exchange_appIcon, notificationIcon);

			notification.contentView = contentView;
			Intent contentIntent = new Intent();
			// Tapping the notification starts the class of the passed context as an activity.
			contentIntent.setClassName(mContext.getPackageName(), mContext.getClass().getName());
			notification.contentIntent = PendingIntent.getActivity(mContext, 0, contentIntent,PendingIntent.FLAG_UPDATE_CURRENT);
			notificationManager = (NotificationManager)mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		}
	}
	
	private void saveToSdCard(){
		
		InputStream is = null;
		FileOutputStream fos = null;
		try {
			// Each call gets a new file name from the current time in milliseconds, so earlier
			// downloads are not overwritten.
			fileName = root+"/"+System.currentTimeMillis()+".apk";
			File file = new File(fileName);
			if(file.exists()){
				file.delete();
			}
			file.createNewFile();
			fos = new FileOutputStream(file);
			URL httpUrl = new URL(url);		
	        HttpURLConnection conn = (HttpURLConnection)httpUrl.openConnection();
			conn.setRequestMethod("GET");
			conn.setDoOutput(false);
			conn.setConnectTimeout(5 * 1000);
			conn.setUseCaches(false);
			conn.connect();
			if(SUCCEED){
			int code = conn.getResponseCode();
			Logger.e("response : "+code);
            is = conn.getInputStream();
            // Shows the notification at 0% under id 0. The same id is reused for updates and
            // cancelled in finally.
            notificationManager.notify(0, notification);
            byte[] buffer = new byte[1024];
            int len = 0;
            int acc = 0;
            int k = 0;
            // This is -1 when the server sends no Content-Length. The Accept-Length header is then
            // tried; if neither is present, totalLength stays 0 and progress shows 0% throughout.
            // A non-numeric header makes parseInt throw, which fails the download below.
            int totalLength = conn.getContentLength();
            if(totalLength <= 0){
            	String s_totalLength = conn.getHeaderField("Accept-Length");
            	if(Tools.isEmptyString(s_totalLength)){
            		totalLength = 0;
            	}else {
            		totalLength = Integer.parseInt(s_totalLength);
				}
            }
            Logger.e("totalLength: "+totalLength);
            while((len = is.read(buffer)) > 0){          	
            	acc += len;
            	fos.write(buffer, 0, len);
            	// Runs on reads k = 0, 50, 100 and so on. For example, 512000 of 1024000 bytes
            	// gives 50%. Going offline at a check stops the loop with SUCCEED false, so no
            	// install follows.
            	if(k++ % STEP == 0){	
            		if(!isOnline()){
            			SUCCEED = false;
            			break;
            		}
            		int percent = totalLength > 0 ? (int) (acc*100.0f/totalLength) : 0;
            		notification.contentView.setProgressBar(R.id.exchange_progress_bar, 100, percent, false);
    		        notification.contentView.setTextViewText(R.id.exchange_progress_text, percent+"%");
    		        notificationManager.notify(0, notification);
            	}
            	
            }
            if(SUCCEED){
            	// Posts to mHandler so the installer starts on the handler's thread, not this
            	// worker.
            	mHandler.sendEmptyMessage(0);
            }
            }else {
            	notificationManager.cancel(0);
            	SUCCEED = false;
            }	
			
		} catch (Exception e) {
			Logger.w(e);
			SUCCEED = false;
		}finally{
			// Removes the notification on every outcome, then closes the streams quietly, flushing
			// fos first.
			notificationManager.cancel(0);
			if(is != null){
				try {
					is.close();
				} catch (IOException e) {
				}
			}
			
			if(fos != null){
				try {
					fos.flush();
					fos.close();
				} catch (IOException e) {
				}
			}
		}  
	}
	
	/**
	 * Checks the network first. While offline, only the localized toast is shown and storage is
	 * not checked.
	 */
	private void checkEnviroment(){
		
		if(!isOnline()){
			Toast.makeText(mContext, getLocaleNetworkBreak(), Toast.LENGTH_SHORT).show();
			errorType = ERRORTYPE.EnviromentError;
		}else{
			if(!isSdCardWrittenable()){
				errorType = ERRORTYPE.SdcardError;
			}else {
				errorType = ERRORTYPE.None;
			}
		}
	}
	
    /**
     * Treats connecting as online. If the lookup throws, it reports online, so a failed lookup
     * alone never stops a download.
     */
    private boolean isOnline() {   
        try {   
            ConnectivityManager cm = (ConnectivityManager)mContext.getSystemService(Context.CONNECTIVITY_SERVICE);        
            NetworkInfo ni = cm.getActiveNetworkInfo();   
            return ni != null ? ni.isConnectedOrConnecting(): false;   
        } catch (Exception e) {   
        	return true;  
        }  
    }  
    
    private boolean isSdCardWrittenable(){
    	
    	return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }
    
    private String getLocaleNetworkBreak(){
    	
        Configuration config = mContext.getResources().getConfiguration(); 
        Locale locale = config.locale;
        // Only the exact zh_CN locale gets the Chinese message; every other locale, including
        // other Chinese regions, gets English.
        if(locale.toString().equals("zh_CN")){
        	
        	return BREAK_NETWORK_CN;
        }else {
			return BREAK_NETWORK_EN;
		}
    }
    
    private void checkRoot(String root){
    	
    	// mkdirs also creates any missing parent directories.
    	File f = new File(root);
    	if(!f.exists()){
    		f.mkdirs();
    	}
    	
    	
    }
    
    /**
     * The no-argument Handler binds to the Looper of the thread constructing this object. That
     * thread, such as the main thread, must have a Looper.
     */
    private Handler mHandler = new Handler(){

        @Override  
        public void handleMessage(Message msg){
        	try {
        	String path = "file://"+fileName;
    		Logger.e("Path : "+path);
    		Intent  intent = new Intent(Intent.ACTION_VIEW); 
    		// ACTION_VIEW with the APK MIME type is routed by the system to the package installer.
    		intent.setDataAndType(Uri.parse(path),"application/vnd.android.package-archive"); 
    		mContext.startActivity(intent);
			} catch (Exception e) {
				Log.e("can not install", e.getMessage());
				SUCCEED = false;
			}
        }
    };
	
}

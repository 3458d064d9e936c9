/*
 * Static helpers that launch another app by URI and check whether a package is installed.
 */
package com.cyveren.recipeframe.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.cyveren.lib.util.Tools;

import java.util.List;

public class Tool {

	/**
	 * 打开App
	 */
	public static boolean openApp(Activity c,String appUrl){
		
		// Returns false for an empty URL or when startActivity throws, such as when no activity
		// handles the URI.
		if(Tools.isEmptyString(appUrl)){
			
			return false;
		}
		try {
			Uri uri = Uri.parse(appUrl); 
			Intent  intent = new Intent(Intent.ACTION_VIEW); 
			intent.setData(uri);
			c.startActivity(intent);
			return true;
		} catch (Exception e) {
			
			return false;
		} 
	}
	
	public static boolean hasAppInstalled(Context c,String packageName){
		
		if(Tools.isEmptyString(packageName)){
			
			return false;
		}
		
		// Walks the whole installed-package list, including packages flagged as uninstalled, and
		// compares names exactly.
		List<PackageInfo> packages = c.getPackageManager().getInstalledPackages(PackageManager.GET_UNINSTALLED_PACKAGES); 
        for(PackageInfo packageInfo : packages){ 
        	
        	if(packageInfo.packageName.equals(packageName)){
        		
        		return true;
        	}
        } 
		return false;
	}
}

/*
 * Keeps a few app flags and the text size as strings in persistent preferences through
 * SharePersistent. getInstance returns one shared object but overwrites the static context on each
 * call, so every method uses the most recently passed context.
 */
package com.cyveren.recipeframe.common;

import android.content.Context;

import com.cyveren.lib.util.SharePersistent;
import com.cyveren.lib.util.Tools;

public class SystemSetting {

	private static Context context;
	
	private static SystemSetting instance;
	
	public static SystemSetting getInstance(Context context){		
		
		SystemSetting.context = context;
		if(instance == null){
			instance = new SystemSetting();
		}
		return instance;
	}
	
	/**
	 * Returns true only while IS_FIRST is empty and stores "1" at the same moment, so later calls
	 * return false.
	 */
	public boolean isFirst(){
		
		String is_first = SharePersistent.getInstance().getPerference(context, Keys.IS_FIRST);
		if(Tools.isEmptyString(is_first)){
			
			SharePersistent.getInstance().savePerference(context, Keys.IS_FIRST, "1");
			return true;
		}
		return false;
	}
	
	public int getTextSize(){
		
		// If nothing is saved, it returns -1; a non-numeric saved value makes parseInt throw.
		String textSize = SharePersistent.getInstance().getPerference(context, Keys.TEXT_SIZE);
		if(Tools.isEmptyString(textSize)){
			
			return -1;
		}else{
			
			return Integer.parseInt(textSize);
		}
	}
	
	public void setTextSize(int textSize){
		
		SharePersistent.getInstance().savePerference(context, Keys.TEXT_SIZE, String.valueOf(textSize));
	}
	
	public boolean needSynUserCollects(){
		
		// Returns true until setSynUserCollects has stored a value.
		String is_syn_user_collects = SharePersistent.getInstance().getPerference(context, Keys.IS_SYN_USER_COLLECTS);
		if(Tools.isEmptyString(is_syn_user_collects)){
			
			return true;
		}else{
			
			return false;
		}
	}
	
	public void setSynUserCollects(){
		
		SharePersistent.getInstance().savePerference(context, Keys.IS_SYN_USER_COLLECTS, "1");
	}
}

/*
 * Stores BroadcastBean objects in a Repository under a per-package broadcast folder on external
 * storage. Each bean is keyed by its id as decimal text. getInstance creates a single instance
 * lazily, and the path is built before the Repository is opened. get and containsBroadcast look
 * entries up by that same string key, so a bean saved with id 42 is read back with "42".
 */
package com.cyveren.recipeframe.repository;

import android.content.Context;
import android.os.Environment;

import com.cyveren.lib.repository.Repository;
import com.cyveren.lib.util.Logger;
import com.cyveren.recipe.bean.BroadcastBean;

import java.util.ArrayList;

public class AppBroadcastRespository
{
	private static AppBroadcastRespository	instance	= null;
	/**
	 * This field is static but is assigned in the private constructor, so it is set once, when
	 * getInstance first creates the instance.
	 */
	private static Repository				repository;
	private String								APP_PATH	= "";

	private AppBroadcastRespository(Context context)
	{
		buildPath(context);
		repository = new Repository(APP_PATH);
	}

	public static AppBroadcastRespository getInstance(Context context)
	{
		if (instance == null)
		{
			instance = new AppBroadcastRespository(context);
		}
		return instance;
	}

	private void buildPath(Context context)
	{
		APP_PATH = Environment.getExternalStorageDirectory() + "/cyveren/" + context.getPackageName() + "/broadcast/";
	}

	public BroadcastBean get(String requestCode)
	{
		BroadcastBean entry = null;
		try
		{
			entry = (BroadcastBean) repository.getEntry(requestCode);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return entry;
	}

	public void saveBroadcast(BroadcastBean broadcastBean)
	{
		repository.addEntry(broadcastBean.id + "", broadcastBean);
	}

	public void deleteBroadcast(BroadcastBean broadcastBean)
	{
		try
		{
			repository.remove(broadcastBean.id + "");
		}
		catch (Exception e)
		{
			Logger.w(e);
		}
	}

	public boolean containsBroadcast(String requestCode)
	{
		boolean result = false;

		ArrayList<String> codes = repository.keys();
		for (int i = 0; i < codes.size(); i++)
		{
			if (codes.get(i).equals(requestCode))
			{
				result = true;
				break;
			}
		}
		return result;
	}
}

/*
 * Recovers favourites kept in an older on-disk Repository, whose path is the package name without
 * its com.cyveren. prefix followed by favor/collected/, by sending their cook_ids to the server.
 * hasOldFavor reports whether that folder has any keys. synUserCollects shows a progress dialog,
 * reads the entries on a background thread and sends the ids through WebAPI.synUserCollects. On
 * success it marks the sync in SystemSetting and clears the old repository. In both outcomes the
 * Handler carries the dismiss-and-toast step back to its thread.
 */
package com.cyveren.recipeframe.repository;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.widget.Toast;

import com.cyveren.lib.net.Protocol;
import com.cyveren.lib.repository.Repository;
import com.cyveren.lib.util.Logger;
import com.cyveren.lib.util.Tools;
import com.cyveren.recipe.bean.RecipeList;
import com.cyveren.recipeframe.WebAPI;
import com.cyveren.recipeframe.common.BackFavorManager;
import com.cyveren.recipeframe.common.Common;
import com.cyveren.recipeframe.common.SystemSetting;
import com.cyveren.webapi.bean.Bean;

import java.util.ArrayList;

public class RecipeRespository
{
	private static RecipeRespository	instance		= null;
	private String						RECIPE_PATH		= "";
	private Context						context			= null;
	/**
	 * The Handler is built on the thread that first constructs the instance, which is where the
	 * runnables posted from the result callbacks run.
	 */
	private Handler						handler			= new Handler();

	public RecipeRespository(Context context)
	{
		this.context = context;
		buildPath(context);
	}

	private void buildPath(Context context)
	{
		if (Tools.isEmptyString(RECIPE_PATH))
		{
			RECIPE_PATH = Environment.getExternalStorageDirectory() + "/" + context.getPackageName().replace("com.cyveren.", "") + "/favor/collected/";
		}
	}

	public static RecipeRespository getInstance(Context context)
	{
		if (instance == null)
		{
			instance = new RecipeRespository(context);
		}
		return instance;
	}

	public boolean hasOldFavor()
	{
		Repository oldRepositoryFavor = new Repository(RECIPE_PATH);
		if (oldRepositoryFavor.keys().size() == 0)
		{
			return false;
		}
		else
		{
			return true;
		}
	}

	public void synUserCollects(final Activity context)
	{
		Common.showProgress(context, "", "正在找回，请稍候");
		new Thread(new Runnable()
		{

			@Override
			public void run()
			{
				ArrayList<RecipeList.Recipe> oldRecipes = new ArrayList<RecipeList.Recipe>();
				final Repository oldRepositoryFavor = new Repository(RECIPE_PATH);
				ArrayList<String> addCodes = oldRepositoryFavor.keys();
				for (int i = 0, cnt = addCodes.size(); i < cnt; i++)
				{
					try
					{
						RecipeList.Recipe recipe = (RecipeList.Recipe) oldRepositoryFavor.getEntry(addCodes.get(i));
						oldRecipes.add(recipe);
					}
					catch (Exception e)
					{
						Logger.w(e);
					}
				}
				ArrayList<String> collects = new ArrayList<String>();
				// deleteIds stays empty, so only additions are sent.
				ArrayList<String> deleteIds = new ArrayList<String>();
				for (int i = 0, size = oldRecipes.size(); i < size; i++)
				{
					// Entries that loaded as null are skipped, so collects can hold fewer ids than
					// there were keys.
					if (null != oldRecipes.get(i))
						collects.add(String.valueOf(oldRecipes.get(i).cook_id));
				}
				Protocol p = WebAPI.synUserCollects(RecipeRespository.this.context, collects, deleteIds);
				p.startTrans(new Protocol.OnJsonProtocolResult(RecipeList.class)
				{

					@Override
					public void onResult(Bean p)
					{
						SystemSetting.getInstance(RecipeRespository.this.context).setSynUserCollects();
						// The old entries are removed only after the server call succeeds. After
						// an exception they stay on disk, so hasOldFavor still returns true and
						// recovery can be tried again.
						oldRepositoryFavor.removeAll();
						BackFavorManager.successBackFavorManager();
						handler.post(new Runnable()
						{

							@Override
							public void run()
							{
								Common.dismissProgress();
								Toast.makeText(RecipeRespository.this.context, "找回成功", Toast.LENGTH_LONG).show();
							}
						});
					}

					@Override
					public void onException(Exception e)
					{
						BackFavorManager.cancelBackFavorManager();
						handler.post(new Runnable()
						{

							@Override
							public void run()
							{
								Common.dismissProgress();
								Toast.makeText(RecipeRespository.this.context, "找回失败，请重试或联系我们", Toast.LENGTH_SHORT).show();
							}
						});
						Logger.w(e);
					}
				});

			}

		}).start();
	}
}

/*
 * Keeps at most 50 saved recipes as RecipeList.Recipe entries in a Repository under a per-package
 * ingredientslist folder, keyed by cook_id as text. On its first call only, getInstance creates
 * the instance and starts copyOldFiles. That method copies entries from an older folder into the
 * new repository on a background thread and then deletes the old folder. getRecipes drops any
 * entry that cannot be loaded, and getRecipe opens a fresh Repository on the same path for a
 * single lookup.
 */
package com.cyveren.recipeframe.repository;

import android.content.Context;
import android.os.Environment;

import com.cyveren.lib.repository.Repository;
import com.cyveren.lib.util.Logger;
import com.cyveren.recipe.bean.RecipeList;

import java.io.File;
import java.util.ArrayList;

public class IngredientsListRespository
{
	private static IngredientsListRespository	instance		= null;
	private Repository						repository;
	private final int							MAX_COUNT		= 50;
	private String								LIST_PATH		= "";
	private String								OLD_LIST_PATH	= "";

	private IngredientsListRespository(Context context)
	{
		buildPath(context);
		repository = new Repository(LIST_PATH);
	}

	private void buildPath(Context context)
	{
		LIST_PATH = Environment.getExternalStorageDirectory() + "/cyveren/" + context.getPackageName() + "/ingredientslist/";

		// The older location is the package name with its "com.cyveren." prefix removed, directly
		// under external storage, so package com.cyveren.foo maps to /foo/ingredientslist/.
		OLD_LIST_PATH = Environment.getExternalStorageDirectory() + "/" + context.getPackageName().replace("com.cyveren.", "") + "/ingredientslist/";
	}

	public static IngredientsListRespository getInstance(Context context)
	{
		if (instance == null)
		{
			instance = new IngredientsListRespository(context);
			instance.copyOldFiles();
		}
		return instance;
	}

	public boolean saveRecipe(RecipeList.Recipe entry)
	{
		boolean result = true;
		// With 50 keys already stored, the entry is refused and false is returned; with 49 keys it
		// is added. Re-saving an existing cook_id at the limit is also refused, because only the
		// key count is checked, not which key is written.
		if (repository.keys().size() >= MAX_COUNT)
		{
			result = false;
		}
		else
		{
			repository.addEntry(entry.cook_id + "", entry);
		}
		return result;
	}

	public void deleteRecipe(RecipeList.Recipe entry)
	{
		try
		{
			repository.remove(entry.cook_id + "");
		}
		catch (Exception e)
		{
			Logger.w(e);
		}
	}

	private void deleteRecipe(String requestCode)
	{
		try
		{
			repository.remove(requestCode);
		}
		catch (Exception e)
		{
			Logger.w(e);
		}
	}

	public void deleteRecipes()
	{
		try
		{
			ArrayList<String> codes = repository.keys();
			while (codes.size() > 0)
			{
				repository.remove(codes.get(0));
			}
		}
		catch (Exception e)
		{
			Logger.w(e);
		}
	}


	public ArrayList<RecipeList.Recipe> getRecipes()
	{
		ArrayList<RecipeList.Recipe> recipeList = new ArrayList<RecipeList.Recipe>();
		ArrayList<String> codes = repository.keys();
		// The loop walks a separate copy of the keys whose size is fixed up front, so removals
		// made in the catch block cannot change it.
		ArrayList<String> tempCodes = new ArrayList<String>();
		tempCodes.addAll(codes);
		int cnt = tempCodes.size();
		for (int i = 0; i < cnt; i++)
		{
			String code = tempCodes.get(i);
			try
			{
				RecipeList.Recipe recipe = (RecipeList.Recipe) repository.getEntry(code);
				recipeList.add(recipe);
			}
			catch (Exception e)
			{
				// An entry that fails to load or cast is removed, so later calls neither return it
				// nor retry it.
				deleteRecipe(code);
				Logger.w(e);
			}
		}
		return recipeList;
	}

	public RecipeList.Recipe getRecipe(int cook_id)
	{
		String requestCode = "" + cook_id;
		Repository listRepository = new Repository(LIST_PATH);
		RecipeList.Recipe result = null;
		try
		{

			result = (RecipeList.Recipe) listRepository.getEntry(requestCode);
		}
		catch (Exception e)
		{
			Logger.w(e);
		}
		return result;
	}

	private void copyOldFiles()
	{
		final File oldFile = new File(OLD_LIST_PATH);
		if (oldFile.exists())
		{
			new Thread(new Runnable()
			{

				@Override
				public void run()
				{
					Repository oldRepository = new Repository(OLD_LIST_PATH);

					ArrayList<String> addCodes = oldRepository.keys();
					for (int i = 0; i < addCodes.size(); i++)
					{
						try
						{
							RecipeList.Recipe recipe = (RecipeList.Recipe) oldRepository.getEntry(addCodes.get(i));
							saveRecipe(recipe);
						}
						catch (Exception e)
						{
							Logger.w(e);
						}
					}
					// The old folder is deleted after the loop even if some entries failed to load
					// or were refused by the 50-entry limit in saveRecipe.
					deleteFile(oldFile);
				}

			}).start();
		}
	}

	private void deleteFile(File f)
	{
		Logger.e("=========deleteFile=====" + f.getAbsolutePath());
		if (f.exists())
		{
			if (f.isFile())
			{
				f.delete();
			}
			else if (f.isDirectory())
			{
				File[] fs = f.listFiles();
				for (int i = 0; i < fs.length; i++)
				{
					deleteFile(fs[i]);
				}
			}
			f.delete();
		}
	}
}

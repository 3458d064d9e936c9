/*
 * Parses a list response into Recipe objects; a Recipe can also parse a single-recipe response. A
 * Recipe fills its flat fields by reflection and normalises its image paths. It then reads
 * ingredients, steps, tags and comments from separate arrays, each in its own try block. A missing
 * or malformed array leaves only that list empty or partly filled. RecipeStep derives a thumbnail
 * path when none is given and orders by position.
 */
package com.cyveren.recipe.bean;

import com.cyveren.lib.util.Logger;
import com.cyveren.lib.util.ReflectionFactory;
import com.cyveren.lib.util.Tools;
import com.cyveren.webapi.bean.Bean;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class RecipeList extends Bean {

	private static final long serialVersionUID = 5415635098002551584L;
	public ArrayList<Recipe> recipes = new ArrayList<Recipe>();

	/**
	 * Tree node holding an id, a name and child ingredients; nothing in this file fills children.
	 */
	public static class Ingredient extends Bean {

		private static final long serialVersionUID = 4417147950826947579L;

		public int id;
		public String name;

		public ArrayList<Ingredient> children = new ArrayList<Ingredient>();

		public Ingredient() {
		}

		/**
		 * Builds an ingredient from free text and sets id to -1 instead of a server id.
		 */
		public Ingredient(final String text) {
			this.id = -1;
			this.name = text;
		}

	}

	public static class RecipeStep extends Bean implements Comparable<RecipeStep> {
		private static final long serialVersionUID = -2627996271393856592L;
		public int position;
		public String content;
		public String image;
		public long recipe_local_id;
		public long local_id;
		public String thumb;

		/**
		 * Returns the current time in milliseconds, so two ids built within the same millisecond
		 * are equal.
		 */
		public static long buildLocalId() {
			return System.currentTimeMillis();
		}

		public String local_path;

		public int upload_state;
		public long last_modify_image_time;

		@Override
		protected void onParseJson(final JSONObject result) throws Exception {
			// position, content and image are required: a missing one throws, and the Recipe parse
			// then stops reading further steps.
			this.position = result.getInt("position");
			this.content = result.getString("content");
			this.image = result.getString("image");
			// When thumb is absent it is derived from image. For an image of a/b/c.jpg, sub is
			// a/b/ and thumb becomes a/b/120_c.jpg.
			try {
				this.thumb = result.getString("thumb");
			} catch (Exception e) {
				Logger.w(e);

				// With no image the method returns early, leaving thumb null and skipping the 140_
				// rewrite below.
				if (Tools.isEmptyString(this.image)) {
					return;
				}
				// derive the thumbnail path by prefixing the file name with "120_"
				String stepImg = this.image;
				int end = stepImg.lastIndexOf("/") + 1;
				String sub = stepImg.substring(0, end);
				this.thumb = stepImg.replace(sub, sub + "120_");
			}

			// Every thumb, given or derived, has 120_ rewritten to 140_, so the derived example
			// ends as a/b/140_c.jpg.
			this.thumb = this.thumb.replace("120_", "140_");
		}

		@Override
		public int compareTo(final RecipeStep another) {
			// Orders steps by ascending position, so sorting puts position 1 before 2; equal
			// positions compare as 0.
			if (another.position < this.position) {
				return 1;
			} else if (another.position > this.position) {
				return -1;
			} else {
				return 0;
			}
		}
	}

	public static class Tag extends Bean {

		private static final long serialVersionUID = 5354447334320988050L;
		public String text;
		// 数量信息已经过期，无特殊需求，无需显示
		@Deprecated
		public int count;

		public int tagged;

		@Override
		public String toString() {
			return this.text + " : " + this.count;
		}

		public Tag(final String text) {
			this.text = text;
		}

		public Tag() {
		}

	}

	public static class Major extends Bean {

		public int type = -1;
		// checked int 0 for not checked 1 for checked
		public int checked = 0;
		private static final long serialVersionUID = -4799730942451565704L;
		public Ingredient ingredient;
		public String title;
		public String note;

		@Override
		public String toString() {
			return this.title + " " + this.note;
		}
	}

	public static class Recipe extends Bean {

		private static final long serialVersionUID = -5874179862173446589L;
		public String title;
		public String image;
		public String time;
		public String photo_path;
		public String thumb_path;
		public String author;
		public String weibo_nick;
		public String qzone_nick;
		public String qq_weibo_nick;
		public String renren_nick;
		public String author_id;
		public String author_photo;
		public int clicks;
		public String tips;
		public String create_time;
		public String modify_time;

		public String cook_time;
		public String cook_difficulty;

		/**
		 * major and minor share the Major type and are filled from arrays of the same shape.
		 */
		public ArrayList<Major> major = new ArrayList<Major>();
		public ArrayList<Major> minor = new ArrayList<Major>();

		public String majorText = "";
		public String minorText = "";
		public int favo_counts = -1;
		public int cook_id;
		public int collect_status = -1;
		public String cookstory;
		public int comments_count = -1;
		public int author_verified;
		public int thumb_height;

		public ArrayList<Tag> tags = new ArrayList<Tag>();

		public ArrayList<RecipeStep> steps = new ArrayList<RecipeStep>();

		public ArrayList<CommentList.Comment> recents = new ArrayList<CommentList.Comment>();
		public ArrayList<CommentList.Comment> olds = new ArrayList<CommentList.Comment>();

		/**
		 * Appends a space after each tag text; for example, tags soup and quick give "soup quick
		 * ". An empty list gives an empty string.
		 */
		public String getTags() {
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < tags.size(); i++) {
				final String tag = tags.get(i).text;
				sb.append(tag);
				sb.append(" ");
			}
			return sb.toString();
		}

		/**
		 * Joins the trimmed major titles that Tools.isEmptyString accepts, each followed by a
		 * space.
		 */
		public String getMajorToString() {
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < major.size(); i++) {
				if (!Tools.isEmptyString(major.get(i).title)) {
					sb.append(major.get(i).title.trim());
					sb.append(" ");
				}
			}
			return sb.toString();
		}

		/**
		 * Unlike getMajorToString, this checks title for null itself and tests for emptiness after
		 * trimming.
		 */
		public String getMinorToString() {
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < minor.size(); i++) {
				if (minor.get(i).title != null && !Tools.isEmptyString(minor.get(i).title.trim())) {
					sb.append(minor.get(i).title.trim());
					sb.append(" ");
				}

			}

			return sb.toString();
		}

		@Override
		protected void onParseJson(JSONObject jsonObj) throws Exception {

			// detail responses wrap the recipe in result.recipe; list items are the recipe itself
			try {
				// getJSONObject throws when result is absent, so a list item falls into the empty
				// catch and is read as it stands.
				JSONObject obj = jsonObj.getJSONObject("result");
				obj = obj.getJSONObject("recipe");
				if (obj != null) {
					jsonObj = obj;
				}
			} catch (Exception e) {
			}

			ReflectionFactory.fillProperty(jsonObj, this);

			// A JSON null that arrives as the text "null" is cleared to an empty string.
			if (cookstory != null && cookstory.equals("null")) {
				cookstory = "";
			}

			// If either path is missing, both are rebuilt from image. thumb_path takes image as
			// is, and photo_path drops 170_; for example, x/170_a.jpg gives photo x/a.jpg.
			if ((Tools.isEmptyString(photo_path) || Tools.isEmptyString(thumb_path)) && image != null) {
				thumb_path = image;
				photo_path = image.replace("170_", "");
			}

			// Runs after the fallback, so any thumb has 125_ rewritten to 170_; a fallback thumb
			// already holding 170_ is unchanged.
			if (!Tools.isEmptyString(thumb_path)) {
				thumb_path = thumb_path.replace("125_", "170_");
			}

			// Entries are added one by one, so an error partway keeps the earlier entries and
			// drops the rest of that array.
			try {
				JSONArray majorArray = jsonObj.getJSONArray("major");
				for (int i = 0; i < majorArray.length(); i++) {
					JSONObject obj = majorArray.getJSONObject(i);
					Major major = new Major();
					ReflectionFactory.fillProperty(obj, major);
					this.major.add(major);
				}
			} catch (Exception e) {

			}
			try {
				JSONArray minorArray = jsonObj.getJSONArray("minor");
				for (int i = 0; i < minorArray.length(); i++) {
					JSONObject obj = minorArray.getJSONObject(i);
					Major major = new Major();
					ReflectionFactory.fillProperty(obj, major);
					this.minor.add(major);
				}
			} catch (Exception e) {

			}

			// Unlike the other blocks, a failure here is logged; a step missing position, content
			// or image ends the loop at that step.
			try {
				JSONArray childrenArray = jsonObj.getJSONArray("cookstep");
				for (int j = 0; j < childrenArray.length(); j++) {
					JSONObject childObj = childrenArray.getJSONObject(j);
					final RecipeStep step = new RecipeStep();
					step.onParseJson(childObj);
					// Steps with neither image nor content are dropped, so steps can hold fewer
					// entries than cookstep.
					if (!Tools.isEmptyString(step.image) || !Tools.isEmptyString(step.content)) {
						this.steps.add(step);
					}

				}
			} catch (Exception e) {
				Logger.w(e);
			}

			try {

				JSONArray childrenArray = jsonObj.getJSONArray("tags");
				for (int j = 0; j < childrenArray.length(); j++) {
					JSONObject childObj = childrenArray.getJSONObject(j);

					Tag childTagBean = (Tag) ReflectionFactory.create(childObj, Tag.class);
					this.tags.add(childTagBean);
				}
			} catch (Exception e) {

			}

			// Comments land in recents and olds as flat Comment objects; this block reads no
			// replys array and sets no parentId.
			try {
				JSONArray recentArray = jsonObj.getJSONArray("recent_comments");
				for (int i = 0; i < recentArray.length(); i++) {
					CommentList.Comment comment = new CommentList.Comment();
					final JSONObject recentObj = recentArray.getJSONObject(i);
					ReflectionFactory.fillProperty(recentObj, comment);
					recents.add(comment);
				}

			} catch (Exception e) {

			}

			try {
				JSONArray oldArray = jsonObj.getJSONArray("old_comments");
				for (int i = 0; i < oldArray.length(); i++) {
					CommentList.Comment comment = new CommentList.Comment();
					final JSONObject oldObj = oldArray.getJSONObject(i);
					ReflectionFactory.fillProperty(oldObj, comment);
					olds.add(comment);
				}

			} catch (Exception e) {

			}

		}
	}

	@Override
	protected void onParseJson(final JSONObject result) throws Exception {
		JSONObject obj = result.getJSONObject("result");
		JSONArray jsonArray = obj.getJSONArray("recipes");

		for (int i = 0; i < jsonArray.length(); i++) {

			JSONObject jsonObj = jsonArray.getJSONObject(i);
			final Recipe recipe = new Recipe();
			// Each list item goes straight to Recipe.onParseJson, where the missing result key
			// selects the list-item path.
			recipe.onParseJson(jsonObj);

			recipes.add(recipe);

		}

	}

}

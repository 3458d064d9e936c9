/*
 * Builds a two-level comment tree from result.comments. Each comment is filled by reflection, then
 * its replys array becomes child Comment objects that record the parent's id in parentId. Replies
 * of replies are not read.
 */
package com.cyveren.recipe.bean;

import com.cyveren.lib.util.ReflectionFactory;
import com.cyveren.webapi.bean.Bean;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class CommentList extends Bean {

	private static final long serialVersionUID = 438003599843344264L;
	public ArrayList<Comment> comments = new ArrayList<Comment>();

	public static class Comment extends Bean {
		private static final long serialVersionUID = 7896050842957151574L;
		public int author_id;
		public String author_nick;
		public int author_verified;
		public String content;
		public int id;
		public String user_photo;
		public String time;
		public int type;

		public ArrayList<Comment> replys = new ArrayList<Comment>();
		public int parentId;

	}

	@Override
	protected void onParseJson(final JSONObject result) throws Exception {
		JSONObject obj = result.getJSONObject("result");
		JSONArray jsonArray = obj.getJSONArray("comments");

		for (int i = 0; i < jsonArray.length(); i++) {
			final Comment comment = new Comment();
			JSONObject jsonObj = jsonArray.getJSONObject(i);

			// The parent is filled first so comment.id is known when each reply copies it into
			// parentId.
			ReflectionFactory.fillProperty(jsonObj, comment);
			// A missing replys array or a bad reply ends the reply loop silently. Replies added
			// before the failure stay, and the comment is still added below.
			try {
				JSONArray replysArray = jsonObj.getJSONArray("replys");
				for (int j = 0; j < replysArray.length(); j++) {
					Comment reply = new Comment();
					ReflectionFactory.fillProperty(replysArray.getJSONObject(j), reply);
					reply.parentId = comment.id;
					comment.replys.add(reply);
				}
			} catch (Exception e) {
			}
			comments.add(comment);
		}

	}

}

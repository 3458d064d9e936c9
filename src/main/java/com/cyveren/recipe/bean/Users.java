/*
 * Holds user models. UserBasic carries the shared fields, and User extends it with a large photo,
 * an introduction and count fields. UsersBasic parses result.users, where each entry wraps the
 * user object beside its relationship value. The outer users list of User is not filled by any
 * code shown here.
 */
package com.cyveren.recipe.bean;

import com.cyveren.lib.util.ReflectionFactory;
import com.cyveren.webapi.bean.Bean;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class Users extends Bean {

	private static final long serialVersionUID = -930524106966139089L;

	public ArrayList<User> users = new ArrayList<Users.User>();

	public static class User extends UserBasic {

		private static final long serialVersionUID = -8628256895994708444L;
		public String user_large_photo;
		public String introduction;

		public int recipes_count;
		public int favorites_count;
		public int favor_locations_count;
		public int locations_count;
		public int footprints_count;
		public int favor_diaries_count;

		public String mobile;
	}

	public static class UserBasic extends Bean {

		private static final long serialVersionUID = 7019325299134730160L;
		public int user_id;
		public String user_photo;
		public String user_cover;
		public String nick;
		public int followers_count;
		public int following_count;
		public String location;
		public int diaries_count;
		public int point;
		public int verified;
		public String phone_contact_name;
		public String cnCharactName;
		public String cnFullCharactName;

		public boolean isCommonUse;
		/**
		 * Starts at -1; UsersBasic and UserInfoBean overwrite it from the relationship value in
		 * the JSON.
		 */
		public int relationship = -1;

		/**
		 * Copies most basic fields into a full User. point, cnFullCharactName and isCommonUse are
		 * not copied, and the fields only User has are left unchanged.
		 */
		public void cloneTo(final Users.User user) {
			user.user_id = this.user_id;
			user.nick = this.nick;
			user.user_photo = this.user_photo;
			user.followers_count = this.followers_count;
			user.following_count = this.following_count;
			user.location = this.location;
			user.diaries_count = this.diaries_count;
			user.relationship = this.relationship;
			user.user_cover = this.user_cover;
			user.verified = this.verified;
			user.phone_contact_name = this.phone_contact_name;
			user.cnCharactName = this.cnCharactName;
		}

	}

	public static class UsersBasic extends Bean {
		private static final long serialVersionUID = 8875915514644206227L;

		public ArrayList<UserBasic> users = new ArrayList<Users.UserBasic>();

		@Override
		protected void onParseJson(final JSONObject result) throws Exception {
			JSONArray array = result.getJSONObject("result").getJSONArray("users");
			for (int i = 0; i < array.length(); i++) {
				JSONObject obj = array.getJSONObject(i);
				UserBasic userBean = new UserBasic();
				// Fields come from the entry's user object and relationship from the entry itself;
				// a missing relationship throws and ends the whole parse.
				ReflectionFactory.fillProperty(obj.getJSONObject("user"), userBean);
				userBean.relationship = obj.getInt("relationship");
				this.users.add(userBean);
			}
		}

	}

}

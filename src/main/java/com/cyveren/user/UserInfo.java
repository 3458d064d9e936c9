/*
 * Holds one process-wide copy of the logged-in user, backed by one SharePersistent key per field.
 * Callers change the public fields and then call save. delete removes every key and reloads, which
 * resets the fields. Login state depends on userid alone.
 */
package com.cyveren.user;

import android.content.Context;

import com.cyveren.lib.util.SharePersistent;
import com.cyveren.lib.util.Tools;

/**
 * The logged-in user. Read from SharePersistent once, on the first getInstance call; save and
 * delete write every field back.
 */
public class UserInfo {

	private static final String KEY_USERID = "user_info_userid";
	private static final String KEY_EMAIL = "user_info_email";
	private static final String KEY_PASSWORD = "user_info_password";
	private static final String KEY_SIGN = "user_info_sign";
	private static final String KEY_NICK = "user_info_nick";
	private static final String KEY_USER_PHOTO = "user_info_user_photo";
	private static final String KEY_VERIFIED = "user_info_verified";
	private static final String KEY_SETTED_EMAIL = "user_info_setted_email";

	/**
	 * delete walks this array, so a new field needs its key here as well as in load and save.
	 */
	private static final String[] KEYS = { KEY_USERID, KEY_EMAIL, KEY_PASSWORD, KEY_SIGN, KEY_NICK, KEY_USER_PHOTO,
			KEY_VERIFIED, KEY_SETTED_EMAIL };

	private static UserInfo instance;

	public String userid;
	public String email;
	public String password;
	public String sign;
	public String nick;
	public String userPhoto;
	public int verified;
	/**
	 * 1 when the user has an e-mail address set.
	 */
	public int setted_email;

	private UserInfo() {

	}

	/**
	 * Synchronized so that concurrent first calls create and load only one instance. The context
	 * is used only on that first call.
	 */
	public static synchronized UserInfo getInstance(Context context) {
		if (instance == null) {
			instance = new UserInfo();
			instance.load(context);
		}
		return instance;
	}

	/**
	 * Missing keys read as "" and 0.
	 */
	private void load(Context context) {
		SharePersistent sp = SharePersistent.getInstance();
		userid = sp.getPerference(context, KEY_USERID);
		email = sp.getPerference(context, KEY_EMAIL);
		password = sp.getPerference(context, KEY_PASSWORD);
		sign = sp.getPerference(context, KEY_SIGN);
		nick = sp.getPerference(context, KEY_NICK);
		userPhoto = sp.getPerference(context, KEY_USER_PHOTO);
		verified = toInt(sp.getPerference(context, KEY_VERIFIED));
		setted_email = toInt(sp.getPerference(context, KEY_SETTED_EMAIL));
	}

	private static int toInt(String value) {
		try {
			// For example, "1" gives 1, while "" or null throws NumberFormatException and gives 0.
			return Integer.parseInt(value);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public boolean hasLogin() {
		// Only userid is checked. A user with an id but an empty sign still counts as logged in.
		return !Tools.isEmptyString(userid);
	}

	public void save(Context context) {
		SharePersistent sp = SharePersistent.getInstance();
		sp.savePerference(context, KEY_USERID, userid);
		sp.savePerference(context, KEY_EMAIL, email);
		sp.savePerference(context, KEY_PASSWORD, password);
		sp.savePerference(context, KEY_SIGN, sign);
		sp.savePerference(context, KEY_NICK, nick);
		sp.savePerference(context, KEY_USER_PHOTO, userPhoto);
		// The int fields are stored as decimal strings, which toInt parses back on load.
		sp.savePerference(context, KEY_VERIFIED, verified + "");
		sp.savePerference(context, KEY_SETTED_EMAIL, setted_email + "");
	}

	/**
	 * Clears the stored user and this instance, so hasLogin() is false at once.
	 */
	public void delete(Context context) {
		for (String key : KEYS) {
			SharePersistent.getInstance().deletePerference(context, key);
		}
		// The keys are removed first, so reloading fills the fields with the empty-store values.
		load(context);
	}

}

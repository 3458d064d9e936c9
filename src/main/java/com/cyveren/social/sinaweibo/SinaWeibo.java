/*
 * Holds Sina Weibo sign-in state in static fields around one shared Weibo instance and mirrors its
 * token to shared preferences. getToken and isTokenCorrect reload the token from preferences when
 * the instance has none. saveToken writes token, secret, user id and expiry, and deleteToken
 * clears both the instance and those keys. The profile fields are static and shared by all
 * callers; only userId is persisted here.
 */
package com.cyveren.social.sinaweibo;

import android.content.Context;

import com.cyveren.lib.util.Logger;
import com.cyveren.lib.util.SharePersistent;
import com.cyveren.lib.util.Tools;
import com.weibo.net.Token;
import com.weibo.net.Weibo;

public class SinaWeibo {
    public static String userId;
    public static String userName;
    public static String userNick;
    public static String gender;
    public static String location;
    public static String password;
    public static String avatarUrl;

    /**
     * initToken fetches the instance again if this is null, so later calls do not hit a null
     * receiver.
     */
    private static Weibo weibo = Weibo.getInstance();

    public static boolean isTokenCorrect(Context context) {
        if (weibo == null || weibo.getAccessToken() == null) {
            initToken(context);
        }
        return weibo != null && weibo.isSessionValid();
    }

    public static void setToken(Token token) {
        weibo.setAccessToken(token);
    }

    public static void deleteToken(Context context) {
        weibo.setAccessToken(null);
        SharePersistent.getInstance().deletePerference(context, "sina_weibo_token");
        SharePersistent.getInstance().deletePerference(context, "sina_weibo_token_secret");
        SharePersistent.getInstance().deletePerference(context, "sina_weibo_userid");
        SharePersistent.getInstance().deletePerference(context, "sina_weibo_expire");
    }

    /**
     * Reads getAccessToken() without a null check, so a token must already be set; userId is
     * stored as it currently stands.
     */
    public static void saveToken(Context context) {
        Logger.e("--------saveToken----- getExpiresTime(): " + weibo.getAccessToken().getExpiresTime());
        SharePersistent.getInstance().savePerference(context, "sina_weibo_token", weibo.getAccessToken().getToken());
        SharePersistent.getInstance().savePerference(context, "sina_weibo_token_secret", weibo.getAccessToken().getSecret());
        SharePersistent.getInstance().savePerference(context, "sina_weibo_userid", userId);
        SharePersistent.getInstance().savePerference(context, "sina_weibo_expire", weibo.getAccessToken().getExpiresTime() + "");
    }

    public static Token getToken(Context context){
        if (weibo != null && weibo.getAccessToken() != null) return weibo.getAccessToken();
        else {
            initToken(context);
            // Still returns null when no token was stored.
            return weibo.getAccessToken();
        }
    }

    private static void initToken(Context context) {
        if (weibo == null) weibo = Weibo.getInstance();
        String token = SharePersistent.getInstance().getPerference(context, "sina_weibo_token");

        // An empty stored token leaves the instance and userId untouched.
        if (!Tools.isEmptyString(token)) {
            Token accessToken = new Token(token);
            accessToken.setToken(token);
            String expireString = SharePersistent.getInstance().getPerference(context, "sina_weibo_expire");
            Logger.e("expireString: " + expireString);
            // The expiry is applied only when one was stored; otherwise the Token keeps its own
            // default.
            if (!Tools.isEmptyString(expireString)) {
                accessToken.setExpiresTime(Long.parseLong(expireString));
            }
            setToken(accessToken);
            userId = SharePersistent.getInstance().getPerference(context, "sina_weibo_userid");
        }
    }
}

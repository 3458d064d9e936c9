package com.cyveren.webapi;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.Build;

import com.cyveren.lib.net.Param;
import com.cyveren.lib.net.Protocol;
import com.cyveren.lib.util.Device;
import com.cyveren.lib.util.Logger;
import com.cyveren.user.UserInfo;

/**
 * The web service's base URL, the client and device fields sent with requests, and the account
 * and app requests. Writes use CACHE_LEVEL_NONE and reads CACHE_LEVEL_DISK, as in WebAPI.
 */
public class CyverenWebAPI {

    /**
     * Set by the system property "baking.host"; by default a server on this machine, port 8765.
     */
    public static final String HOST = System.getProperty("baking.host", "http://127.0.0.1:8765");

    /**
     * Sent as "client" with every request, through getPostParam.
     */
    public static final int CLIENT_ID = 1;

    /**
     * versionName without the dots, for example "1.0.0" gives "100".
     */
    public static String VER = "";
    /**
     * These fields stay "" until init runs, and requests built before that send them empty.
     */
    public static String versionName = "";
    public static String MODULE = Build.MODEL;
    /**
     * The SDK and release joined by a comma, as the requests send them.
     */
    public static String SDK = Build.VERSION.SDK + "," + Build.VERSION.RELEASE;
    /**
     * imei and mac stay "" when the device can't be read.
     */
    public static String imei = "";
    public static String mac = "";
    public static String CHANNEL = "";

    /**
     * Fills the version and device fields. Called once when the application starts.
     */
    public static void init(Context context) {
        // Each read has its own try, so one failure leaves the other fields filled.
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionName = packageInfo.versionName;
            VER = versionName.replace(".", "");
        } catch (PackageManager.NameNotFoundException e) {
            Logger.w(e);
        }
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
            // With no meta-data in the manifest, metaData is null. The catch then leaves CHANNEL
            // "".
            CHANNEL = info.metaData.getString("UMENG_CHANNEL");
        } catch (Exception e) {
            Logger.w(e);
        }
        try {
            imei = Device.getInstance(context).getTelephonyManager().getDeviceId();
        } catch (Exception e) {
            Logger.w(e);
        }
        try {
            // Taken from the application context, so the Wi-Fi service holds no Activity.
            WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            mac = wifi.getConnectionInfo().getMacAddress();
        } catch (Exception e) {
            Logger.w(e);
        }
    }

    protected static Param getPostParam(Context context) {
        // A new Param on every call. Each request appends its own fields to it.
        return new Param().append("client", CLIENT_ID + "");
    }

    /**
     * The signed-in user's id and sign, sent as request headers; empty when nobody is logged in.
     */
    protected static Param getHeader(Context context) {
        Param header = new Param();
        UserInfo user = UserInfo.getInstance(context);
        if (user.hasLogin()) {
            // userid and sign are sent together or not at all.
            header.append("userid", user.userid).append("sign", user.sign);
        }
        return header;
    }

    public static Protocol getLogin(Context context, String email, String password, String userid, String ver,
            String model, String sdk, String deviceId) {
        // A write, so it always goes to the server with no cache.
        return new CyverenProtocol(context, HOST + "/user/login", getPostParam(context).append("email", email)
                .append("password", password).append("user_id", userid).append("ver", ver).append("model", model)
                .append("sdk", sdk).append("device_id", deviceId), getHeader(context), true, Protocol.CACHE_LEVEL_NONE);
    }

    public static Protocol getActive(Context context, String ver, String model, String sdk, String deviceId) {
        return new CyverenProtocol(context, HOST + "/app/active", getPostParam(context).append("ver", ver)
                .append("model", model).append("sdk", sdk).append("device_id", deviceId), getHeader(context), true, Protocol.CACHE_LEVEL_NONE);
    }

    public static Protocol getSystemNotification(Context context) {
        // A read, so it is cached on disk, following the class rule.
        return new CyverenProtocol(context, HOST + "/app/broadcast", getPostParam(context), getHeader(context),
                true, Protocol.CACHE_LEVEL_DISK);
    }

    /**
     * gender is sent as its decimal text.
     */
    public static Protocol getUserRegist(Context context, String email, String password, String nick, int gender,
            String ver, String model, String sdk, String deviceId) {
        return new CyverenProtocol(context, HOST + "/user/regist", getPostParam(context).append("email", email)
                .append("password", password).append("nick", nick).append("gender", gender + "")
                .append("ver", ver).append("model", model).append("sdk", sdk).append("device_id", deviceId),
                getHeader(context), true, Protocol.CACHE_LEVEL_NONE);
    }

    public static Protocol getCommitFeedBack(Context context, String email, String content, String userid) {
        return new CyverenProtocol(context, HOST + "/app/feedback", getPostParam(context).append("email", email)
                .append("content", content).append("user_id", userid), getHeader(context), true, Protocol.CACHE_LEVEL_NONE);
    }

    /**
     * start and size form the paging window in the path, as in WebAPI's list calls.
     */
    public static Protocol getExchangeApkBean(Context context, int start, int size) {
        // For example, start 20 and size 10 give HOST + "/app/exchange/20/10".
        return new CyverenProtocol(context, HOST + "/app/exchange/" + start + "/" + size, getPostParam(context),
                getHeader(context), true, Protocol.CACHE_LEVEL_DISK);
    }
}

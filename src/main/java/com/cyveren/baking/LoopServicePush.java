/*
 * Runs a background service that polls a remote endpoint for push messages and posts a
 * notification for each new one. Polling runs on a dedicated background thread: one message starts
 * a ServiceHandler loop that requests data and then waits up to 30 minutes. Each network result is
 * passed to a second Handler that compares every message id with the last id stored for its type
 * in shared preferences. onDestroy must call stopLoop before quitting the looper so the waiting
 * loop wakes up and exits.
 */
package com.cyveren.baking;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;

import com.cyveren.lib.net.Protocol;
import com.cyveren.lib.util.SharePersistent;
import com.cyveren.lib.util.Tools;
import com.cyveren.recipe.bean.PushObjectBeans;
import com.cyveren.recipeframe.WebAPI;
import com.cyveren.webapi.bean.Bean;

import java.util.Random;

/**
 * 定时获取推荐信息，进行推送
 */
public class LoopServicePush extends Service {

    public static final int NOTIFYCATION_ID_PUSH = 1034825;

    /**
     * Set in onCreate and used by showNotification to post notifications.
     */
    private NotificationManager mNM;

    /**
     * Shared by all instances and supplies notification ids and request codes.
     */
    private static Random random = new Random();

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Only delegates, so repeated start commands never start extra polling loops; polling
        // begins once in onCreate.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the loop flag and wakes a thread inside wait before quitting the looper.
        mServiceHandler.stopLoop();
        mServiceLooper.quit();
    }

    /**
     * Volatile because it is assigned in onCreate and read in onDestroy.
     */
    private volatile ServiceHandler mServiceHandler;

    private volatile Looper mServiceLooper;

    @Override
    public void onCreate() {
        super.onCreate();
        mNM = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Start up the thread running the service. Note that we create a
        // separate thread because the service normally runs in the process's
        // main thread, which we don't want to block. We also make it
        // background priority so CPU-intensive work will not disrupt our UI.
        HandlerThread thread = new HandlerThread("ServiceStartArguments", Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();

        // Get the HandlerThread's Looper and use it for our Handler
        mServiceLooper = thread.getLooper();
        mServiceHandler = new ServiceHandler(mServiceLooper);
        // This single message starts the polling loop, whose handleMessage does not return until
        // stopLoop, so it occupies the background thread.
        mServiceHandler.sendEmptyMessage(0);
    }

    /**
     * Bound to the looper of the thread that constructs the service, so handlePushMessages runs
     * there rather than on the polling thread.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    handlePushMessages((PushObjectBeans) msg.obj);
                    break;
            }

        }
    };

    /**
     * Results are forwarded with what 0; failures are ignored, so the next attempt comes on the
     * next cycle.
     */
    private void requestMessage() {
        Protocol p = WebAPI.getPushMessage(getApplicationContext());
        p.startTrans(new Protocol.OnJsonProtocolResult(PushObjectBeans.class) {

            @Override
            public void onResult(Bean b) {
                handler.sendMessage(Message.obtain(handler, 0, b));
            }

            @Override
            public void onException(Exception e) {

            }
        });
    }

    /**
     * Example: with "12" saved for type 1, an incoming id 12 is skipped, while 13 is saved and
     * notified. The id is saved before notifying, so types that showNotification ignores are still
     * recorded.
     */
    private void handlePushMessages(PushObjectBeans beans) {
        for (int i = 0; i < beans.pushObjects.size(); i++) {
            PushObjectBeans.PushObjectBean pushObject = beans.pushObjects.get(i);

            int id = getSavedPushObjectId(pushObject.type);
            if (id == 0 || id != pushObject.id) {
                savePushObject(pushObject.type, pushObject.id);
                showNotification(pushObject);
            }
        }
    }

    /**
     * Returns 0 when nothing is stored; a non-numeric stored value would make parseInt throw.
     */
    private int getSavedPushObjectId(int type) {
        String idString = SharePersistent.getInstance()
                .getPerference(getApplicationContext(), getSaveObjectKey(type));
        return Tools.isEmptyString(idString) ? 0 : Integer.parseInt(idString);

    }

    private void savePushObject(int type, int id) {
        SharePersistent.getInstance().savePerference(getApplicationContext(), getSaveObjectKey(type),
                id + "");
    }

    /**
     * Builds one key per type, e.g. type 5 gives "push_object_type_5", so only the latest id per
     * type is kept.
     */
    private String getSaveObjectKey(int type) {
        return "push_object_type_" + type;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private final class ServiceHandler extends Handler {

        private boolean isAlive = true;

        public ServiceHandler(Looper looper) {
            super(looper);
        }

        /**
         * Synchronized because notify must hold this monitor, and it wakes the loop from its
         * 30-minute wait.
         */
        public synchronized void stopLoop() {
            isAlive = false;
            notify();
        }

        @Override
        public void handleMessage(Message msg) {
            // Poll for push messages every 30 minutes until stopped
            while (isAlive) {
                synchronized (this) {
                    try {
                        // Rechecked under the lock so no request starts after stopLoop has run.
                        if (isAlive)
                            requestMessage();
                        // 1800000 ms is 30 minutes. wait releases the monitor so stopLoop can
                        // enter, and any exception, including from requestMessage, is swallowed so
                        // the loop continues.
                        this.wait(1800000L);
                    } catch (Exception e) {
                    }
                }
            }
        }
    }

    private void showNotification(PushObjectBeans.PushObjectBean pushObject) {
        Notification notification = new Notification(R.drawable.icon, pushObject.alert, System.currentTimeMillis());
        String title = getResources().getText(
                R.string.app_name).toString();

        Intent openIntent = null;
        // Type 0 opens MainActivity, 1 opens a recipe with item_id as a string extra, and 5 opens
        // a download page with its own icon and fixed title; any other type builds no intent and
        // shows nothing.
        if (pushObject.type == 0)
            openIntent = new Intent(this, MainActivity.class);
        else if (pushObject.type == 1) {
            openIntent = new Intent(this, RecipeDetailActivity.class);
            openIntent.putExtra("recipe_id", pushObject.item_id + "");
        } else if (pushObject.type == 5) {
            openIntent = new Intent(this, PushAppDownloadActivity.class);
            openIntent.putExtra("push_app_bean", pushObject.object);
            notification.icon = R.drawable.push_icon;
            title = "通知消息";
        }
        if (openIntent != null) {
            openIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            // A random id keeps earlier notifications from being replaced, but two could collide
            // by chance. It is also the request code, so each notification keeps its own extras.
            int notifyId = random.nextInt();
            PendingIntent contentIntent = PendingIntent.getActivity(this, notifyId, openIntent, 0);
            notification.setLatestEventInfo(this, title, pushObject.alert, contentIntent);
            // Removes the notification once the user taps it.
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
            mNM.notify(notifyId, notification);
        }
    }
}

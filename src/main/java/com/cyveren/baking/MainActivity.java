/*
 * Runs the main screen. A bottom tab bar switches among four layout-declared fragments by showing
 * one and hiding the rest, and it toggles a title bar whose centre text follows the chosen tab. On
 * creation it also starts a push service and sends several requests: a one-time activation report,
 * a sign refresh and session check for a stored user, and a broadcast fetch whose result may open
 * a dialog after a delay. A LoginObserver registered in onCreate and removed in onDestroy keeps
 * the favorites and more fragments in step with login state.
 */
package com.cyveren.baking;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.cyveren.fragment.FavorFragment;
import com.cyveren.fragment.HomeFragment;
import com.cyveren.fragment.MoreFragment;
import com.cyveren.lib.net.Protocol;
import com.cyveren.lib.util.CalendarHelper;
import com.cyveren.lib.util.Device;
import com.cyveren.lib.util.Logger;
import com.cyveren.lib.util.SharePersistent;
import com.cyveren.lib.util.Tools;
import com.cyveren.recipe.bean.ActiveBean;
import com.cyveren.recipe.bean.BroadcastBean;
import com.cyveren.recipe.bean.UserAppBasicBean;
import com.cyveren.recipe.bean.UserLoginBean;
import com.cyveren.recipeframe.WebAPI;
import com.cyveren.recipeframe.common.BindAppDownload;
import com.cyveren.recipeframe.common.Common;
import com.cyveren.recipeframe.common.DownloadPackage;
import com.cyveren.recipeframe.common.LoginManager;
import com.cyveren.recipeframe.common.LoginObserver;
import com.cyveren.recipeframe.common.Tool;
import com.cyveren.recipeframe.repository.AppBroadcastRespository;
import com.cyveren.user.UserInfo;
import com.cyveren.webapi.CyverenWebAPI;
import com.cyveren.webapi.bean.Bean;
import com.cyveren.widget.TabBar;
import com.cyveren.widget.TitleBar;

import java.io.IOException;
import java.util.Calendar;

public class MainActivity extends BaseActivity {

    /**
     * Position i here pairs with position i in tabIds. showFragment takes a 0-based index into
     * this array, while TabBar focus is 1-based, so focus n shows fragmentIds[n-1].
     */
    private final int[] fragmentIds = new int[] { R.id.recipe_fragment, R.id.favor_fragment,
            R.id.shopping_list_fragment, R.id.more_fragment };

    /**
     * Indexed by focus index minus one in onCreate, so that the view of the focused tab can be
     * clicked programmatically.
     */
    private final int[] tabIds = new int[] { R.id.bottom_reicpe_cointer, R.id.bottom_favor_cointer,
            R.id.bottom_shopping_list_cointer, R.id.bottom_more_cointer };

    private TabBar tabBar;

    private View centerView;

    private TitleBar titleBar;

    /**
     * Created when the activity is constructed, on the main thread, so posted runnables run there.
     * It delays the broadcast dialog, and onDestroy clears it.
     */
    private Handler handler = new Handler();

    /**
     * Set by the result callback in requestBroadcast and read by showSystemNotification, its
     * confirm and cancel listeners, and downloadApk. It stays null until a response arrives.
     */
    private BroadcastBean broadcast;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_main);

        // Warn the user when running under a repackaged copy of the app
        if (!getApplicationInfo().packageName.equals("com.cyveren.baking")) {

            Common.builder(context).setTitle("郑重提示")
                    .setMessage("我们发现您使用的不是豆果网发布的《豆果我爱烘焙》。此应用可能是有人恶意仿冒且带有病毒或木马，请您立即下载正版《豆果我爱烘焙》")
                    .setPositiveButton("立即下载", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Uri uri = Uri.parse("market://details?id=com.cyveren.baking");
                            Intent it = new Intent(Intent.ACTION_VIEW, uri);
                            startActivity(it);
                        }

                    }).show();
        }

        // Only a user already stored as logged in starts the sign refresh and the session-validity
        // check.
        if (UserInfo.getInstance(getApplicationContext()).hasLogin()) {
            checkNeedLogin();
        }
        // The push service is started on every creation of this activity, not only the first.
        Intent i = new Intent(getApplicationContext(), LoopServicePush.class);
        startService(i);
        sendActive();
        requestBroadcast();
        titleBar = (TitleBar) findViewById(R.id.title_bar);
        showTitleBar(false, "");
        this.findViewById(R.id.btn_back).setVisibility(View.GONE);

        // Kept as a field because showTitleBar rewrites this TextView for each tab. It must be
        // assigned before any tab click runs, since showTitleBar(true, ...) reads it.
        centerView = View.inflate(context, R.layout.v_title_text, null);
        TextView v = (TextView) centerView.findViewById(R.id.title_mine_name);
        v.setText("豆果我爱烘焙");
        titleBar.addCenterView(centerView);

        // Captured as final so that every tab handler can close the home popup, whichever tab is
        // chosen.
        final HomeFragment homeFragment = (HomeFragment) getSupportFragmentManager().findFragmentById(
                R.id.recipe_fragment);
        tabBar = (TabBar) findViewById(R.id.main_tab_bar);
        tabBar.setOnTabBarButtonClickListener(new TabBar.OnTabBarButtonClickListener() {
            @Override
            public void onRecipeButtonClick() {
                // For example, the recipe tab pairs fragment index 0 with focus 1 and hides the
                // title bar.
                showFragment(0);
                setTabBarFocusIndex(1);
                showTitleBar(false, "");
                homeFragment.hidePopupView();
            }

            @Override
            public void onFavorButtonClick() {
                // The favorites tab requires login. Without it, only LoginActivity is opened, and
                // the visible fragment and tab focus stay unchanged.
                if (UserInfo.getInstance(context).hasLogin()) {
                    showFragment(1);
                    setTabBarFocusIndex(2);
                    FavorFragment favorFragment = (FavorFragment) getSupportFragmentManager().findFragmentById(
                            R.id.favor_fragment);
                    showTitleBar(true, favorFragment.getViewTitle());
                } else {
                    Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                    startActivity(intent);
                }
                homeFragment.hidePopupView();
            }

            @Override
            public void onShoppingListButtonClick() {
                showFragment(2);
                setTabBarFocusIndex(3);
                showTitleBar(false, "");
                homeFragment.hidePopupView();
            }

            @Override
            public void onMoreButtonClick() {
                showFragment(3);
                setTabBarFocusIndex(4);
                MoreFragment moreFragment = (MoreFragment) getSupportFragmentManager().findFragmentById(
                        R.id.more_fragment);
                showTitleBar(true, moreFragment.getViewTitle());
                homeFragment.hidePopupView();
            }
        });

        // A caller may pass "tab_bar_index", the 1-based focus that setTabBarIndex writes, to
        // reopen a tab. For example, 4 focuses the more tab, and the click below then shows
        // fragmentIds[3] with its title.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            if (bundle.containsKey("tab_bar_index")) {
                tabBar.setFocus(bundle.getInt("tab_bar_index"));
            }
        }
        // Makes the home fragment the only visible one before the focused tab's handler runs. That
        // handler may then replace it with another.
        showFragment(0);
        // The focused tab's own handler shows its page and title, as a tap on it does
        findViewById(tabIds[getTabBarFocusIndex() - 1]).performClick();
        // Removed again in onDestroy; LoginManager otherwise keeps a reference to this activity's
        // observer.
        LoginManager.addObserver(observer);

        BindAppDownload.requestApps(getApplicationContext());

    }

    /**
     * Builds one transaction that shows the fragment at index and hides every other fragment
     * found. Missing fragments are skipped, and an index outside 0 to 3 hides all of them. For
     * example, index 2 shows the shopping list and hides the other three.
     */
    private void showFragment(int index) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        for (int i = 0; i < fragmentIds.length; i++) {
            Fragment fragment = getSupportFragmentManager().findFragmentById(fragmentIds[i]);
            if (fragment != null) {
                if (i == index) {
                    transaction.show(fragment);
                } else {
                    transaction.hide(fragment);
                }
            }
        }
        // commit schedules the transaction on the main thread rather than applying it at once.
        transaction.commit();
    }

    protected void setTabBarFocusIndex(int index) {
        tabBar.setFocus(index);
    }

    /**
     * Writes the current 1-based focus under the key onCreate reads, so an intent that relaunches
     * this activity returns to the same tab.
     */
    public void setTabBarIndex(Intent intent) {
        intent.putExtra("tab_bar_index", getTabBarFocusIndex());
    }

    protected int getTabBarFocusIndex() {
        return tabBar.getFocusIndex();
    }

    /**
     * Showing makes main_title visible and writes title into the centre TextView. Hiding leaves
     * the previous text in place, to be overwritten on the next show.
     */
    private void showTitleBar(boolean show, String title) {
        if (show) {
            findViewById(R.id.main_title).setVisibility(View.VISIBLE);
            TextView textV = (TextView) centerView.findViewById(R.id.title_mine_name);
            textV.setText(title);
        } else {
            findViewById(R.id.main_title).setVisibility(View.GONE);
        }
    }

    /**
     * Both callbacks look up the favorites and more fragments by id. Logout calls free on
     * favorites and login calls refresh, and each then calls updateBackFavor on the more fragment.
     */
    private LoginObserver observer = new LoginObserver() {

        @Override
        public void logOut() {

            FavorFragment favorFragment = (FavorFragment) getSupportFragmentManager().findFragmentById(
                    R.id.favor_fragment);
            favorFragment.free();

            MoreFragment moreFragment = (MoreFragment) getSupportFragmentManager().findFragmentById(
                    R.id.more_fragment);
            moreFragment.updateBackFavor();

        };

        public void logIn() {
            FavorFragment favorFragment = (FavorFragment) getSupportFragmentManager().findFragmentById(
                    R.id.favor_fragment);
            favorFragment.refresh();

            MoreFragment moreFragment = (MoreFragment) getSupportFragmentManager().findFragmentById(
                    R.id.more_fragment);
            moreFragment.updateBackFavor();

        };
    };

    /**
     * Reports the version name with its dots removed (for example "2.1.0" becomes "210"), the
     * device model, SDK and release, and the device id. This happens only while no "active_sn" is
     * stored; saving the returned sn makes later launches skip the request. Any exception thrown
     * while building the request is logged and swallowed.
     */
    private void sendActive() {
        try {

            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);

            String ver = packageInfo.versionName.replace(".", "");

            String iid = Device.getInstance(this).getTelephonyManager().getDeviceId();

            if (Tools.isEmptyString(SharePersistent.getInstance().getPerference(MainActivity.this, "active_sn"))) {
                WebAPI.getActive(getApplicationContext(), ver, android.os.Build.MODEL, Build.VERSION.SDK + ","
                        + android.os.Build.VERSION.RELEASE, iid).startTrans(
                        new Protocol.OnJsonProtocolResult(ActiveBean.class) {

                            @Override
                            public void onResult(final Bean result) {
                                ActiveBean active = (ActiveBean) result;
                                SharePersistent.getInstance().savePerference(getBaseContext(), "active_sn", active.sn);
                            }

                            @Override
                            public void onException(final Exception e) {
                                // The toast is posted to the UI thread. Only an IOException
                                // produces one; other failures are silent.
                                MainActivity.this.runOnUiThread(new Runnable() {

                                    @Override
                                    public void run() {
                                        if (e instanceof IOException) {
                                            Common.showToast(context, getString(R.string.IOExceptionPoint),
                                                    Toast.LENGTH_SHORT);
                                        }
                                    }
                                });
                            }
                        });
            }
        } catch (Exception e) {
            Logger.w(e);
        }
    }

    /**
     * With no stored sign, logs in again using the stored email, password and userid, sending "0"
     * for any that are empty. A non-empty returned sign is saved, and then getAppBasic runs. If a
     * sign exists, it goes straight to getAppBasic. A failed login is only logged, so getAppBasic
     * is not called.
     */
    private void checkNeedLogin() {
        if (Tools.isEmptyString(UserInfo.getInstance(getApplicationContext()).sign)) {

            // Stays empty if the package lookup fails, and the login is still sent.
            String ver = "";
            try {
                PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                ver = packageInfo.versionName.replace(".", "");
            } catch (PackageManager.NameNotFoundException e) {
                Logger.w(e);
            }
            String email = UserInfo.getInstance(getApplicationContext()).email;
            String password = UserInfo.getInstance(getApplicationContext()).password;
            String userid = UserInfo.getInstance(getApplicationContext()).userid;
            if (Tools.isEmptyString(email)) {
                email = "0";
            }
            if (Tools.isEmptyString(password)) {
                password = "0";
            }
            if (Tools.isEmptyString(userid)) {
                userid = "0";
            }
            Protocol p = CyverenWebAPI.getLogin(
                    getApplicationContext(),
                    email,
                    password,
                    userid,
                    ver,
                    android.os.Build.MODEL,
                    Build.VERSION.SDK + "," + android.os.Build.VERSION.RELEASE,
                    Device.getInstance(getApplicationContext()).getTelephonyManager().getDeviceId());
            p.startTrans(new Protocol.OnJsonProtocolResult(UserLoginBean.class) {
                @Override
                public void onResult(Bean result) {
                    UserLoginBean bean = (UserLoginBean) result;
                    if (!Tools.isEmptyString(bean.sign)) {
                        UserInfo.getInstance(getApplicationContext()).sign = bean.sign;
                        UserInfo.getInstance(getApplicationContext()).save(getApplicationContext());
                    }
                    getAppBasic();
                }

                @Override
                public void onException(Exception e) {
                    Logger.w(e);
                }
            });

        } else {
            getAppBasic();
        }
    }

    private void getAppBasic() {
        // Sends the stored userid and sign. If the response marks the sign invalid, it deletes the
        // stored user, shows the toast and notifies logout on the UI thread, and opens
        // LoginActivity. A valid sign changes nothing.
        WebAPI.getAppBasic(getApplicationContext(), UserInfo.getInstance(getApplicationContext()).userid,
                UserInfo.getInstance(getApplicationContext()).sign).startTrans(
                new Protocol.OnJsonProtocolResult(UserAppBasicBean.class) {
                    @Override
                    public void onResult(Bean result) {
                        UserAppBasicBean userAppBasicBean = (UserAppBasicBean) result;
                        if (!userAppBasicBean.sign.validate) {
                            UserInfo.getInstance(getApplicationContext()).delete(getApplicationContext());
                            runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    Common.showToast(context, "您近期修改过密码，请重新登录。", Toast.LENGTH_SHORT);
                                    LoginManager.logOutManager();
                                }
                            });
                            Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                            startActivity(intent);
                        }
                    }

                    @Override
                    public void onException(final Exception e) {
                        MainActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (e instanceof IOException) {
                                    Common.showToast(context, context.getString(R.string.IOExceptionPoint),
                                            Toast.LENGTH_SHORT);
                                }
                            }
                        });
                    }
                });
    }

    @Override
    public void free() {

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // A back key ACTION_DOWN is always consumed, returning true. Other keys, and every other
        // action, go to the superclass.
        boolean r = true;
      //当Key动作为Down时
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_BACK:
                    // Exits only when downloadApp returns false; a true result leaves the app
                    // open.
                    if (!BindAppDownload.downloadApp(context)) {
                        exitApp();
                    }
                    break;
                default:
                    r = super.onKeyDown(keyCode, event);
                    break;
            }
        } else {
            r = super.onKeyDown(keyCode, event);
        }
        return r;
    }

    /**
     * Fetches the system broadcast and saves the request time, formatted by CalendarHelper, under
     * "last_request_broadcast_time". It then stores the bean and, 1000 ms later on the handler,
     * shows the dialog. Failures are ignored.
     */
    private void requestBroadcast() {
        WebAPI.getSystemNotification(context).startTrans(new Protocol.OnJsonProtocolResult(BroadcastBean.class) {

            @Override
            public void onResult(Bean result) {
                Calendar c = Calendar.getInstance();
                SharePersistent.getInstance().savePerference(context, "last_request_broadcast_time",
                        CalendarHelper.getCalendarFormatString(c));
                broadcast = (BroadcastBean) result;
                // Going through the handler runs the dialog code on the main thread. Because
                // onDestroy clears the handler, the runnable never fires after the activity is
                // gone.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (broadcast != null) {
                            showSystemNotification();
                        }
                    }
                }, 1000);
            }

            @Override
            public void onException(Exception arg0) {

            }
        });
    }

    /**
     * Skips the dialog when the global hideUpdateNotice is set, when content is empty, or for
     * types 1 and 5 whose remark names an installed app. Otherwise it checks the stored copy with
     * the same id: obliged 0 is never shown again once saved, obliged 1 is shown until confirmed,
     * and any other value, or no stored copy, shows every time.
     */
    private void showSystemNotification() {
        if (App.hideUpdateNotice) {
            return;
        }
        if (Tools.isEmptyString(broadcast.content)) {
            return;
        }
        if ((broadcast.type == 1 || broadcast.type == 5)
                && Tool.hasAppInstalled(getApplicationContext(), broadcast.remark)) {
            return;
        }

        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    // Marks the broadcast confirmed and saves it before acting. Type 1 opens
                    // content as a URI, type 6 opens the download chooser, and other types only
                    // record the confirmation. Any exception is swallowed, so the dialog simply
                    // closes.
                    broadcast.isConfirmed = true;
                    AppBroadcastRespository.getInstance(getApplicationContext()).saveBroadcast(broadcast);
                    if (broadcast.type == 1) {
                        Uri uri = Uri.parse(broadcast.content);
                        Intent it = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(it);
                    } else if (broadcast.type == 6) {
                        showDownloadDialog();
                    }

                } catch (Exception e) {

                }
            }
        };

        DialogInterface.OnClickListener canceListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancel saves the bean only when no record with its id exists, so an earlier
                // confirmed record is not overwritten.
                if (!AppBroadcastRespository.getInstance(getApplicationContext()).containsBroadcast(broadcast.id)) {
                    AppBroadcastRespository.getInstance(getApplicationContext()).saveBroadcast(broadcast);
                }
            }
        };

        BroadcastBean saved = AppBroadcastRespository.getInstance(getApplicationContext()).get(broadcast.id);
        if (saved != null) {
            if (saved.obliged == 0) {
                return;
            } else if (saved.obliged == 1) {
                if (saved.isConfirmed) {
                    return;
                }
            }
        }
        // The message and both button labels come from the text, cancel and confirm fields.
        // content is used as a URL or download address and is not shown.
        Common.builder(context).setTitle("提示").setMessage(broadcast.text)
                .setNegativeButton(broadcast.cancel, canceListener)
                .setPositiveButton(broadcast.confirm, onClickListener).show();
    }

    /**
     * Offers two choices: item 0 goes to the app store and item 1 downloads the APK directly
     * through downloadApk. The choice is skipped entirely under the same hideUpdateNotice flag.
     */
    private void showDownloadDialog() {
        if (App.hideUpdateNotice) {
            return;
        }
        final String[] menuItem = new String[] { "电子市场（推荐）", "豆果官方下载" };
        final DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0) {
                    // When the Play Store package is installed, its URL handler activity is
                    // targeted explicitly with a market URI. If that launch throws, or the package
                    // is missing, the web store page is opened through a plain ACTION_VIEW intent.
                    if (isGooglePlayAvailable("com.android.vending")) {
                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setComponent(new ComponentName("com.android.vending",
                                    "com.google.android.finsky.activities.LaunchUrlHandlerActivity"));
                            intent.setData(Uri.parse("market://details?id=com.cyveren.baking"));
                            startActivity(intent);
                        } catch (Exception ex) {
                            Uri uri = Uri.parse("http://play.google.com/store/apps/details?id=com.cyveren.baking");
                            Intent it = new Intent(Intent.ACTION_VIEW, uri);
                            startActivity(it);
                        }
                    } else {
                        Uri uri = Uri.parse("http://play.google.com/store/apps/details?id=com.cyveren.baking");
                        Intent it = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(it);
                    }

                } else if (which == 1) {
                    downloadApk();
                }
            }

        };

        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setIcon(R.drawable.icon);
        builder.setTitle("请选择下载方式");
        builder.setItems(menuItem, clickListener);
        builder.show();
    }

    /**
     * Returns true exactly when PackageManager finds the named package. NameNotFoundException
     * leaves packageInfo null, which gives false.
     */
    private boolean isGooglePlayAvailable(String packagename) {
        PackageInfo packageInfo = null;
        try {
            packageInfo = getPackageManager().getPackageInfo(packagename, 0);

        } catch (PackageManager.NameNotFoundException e) {

        }
        if (packageInfo == null) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Uses the broadcast content as the download address. The DownloadPackage instance is not
     * kept: constructing it with the URL, app name and progress text is the whole call.
     */
    private void downloadApk() {
        Common.showToast(context, "开始下载", Toast.LENGTH_SHORT);
        Logger.e("broadcast.content: " + broadcast.content);
        new DownloadPackage(context, broadcast.content, getResources().getString(R.string.app_name), "更新中....");
    }

    /**
     * After the superclass handles it, every result is forwarded to the more fragment, whatever
     * the request code.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        MoreFragment moreFragment = (MoreFragment) getSupportFragmentManager().findFragmentById(R.id.more_fragment);
        moreFragment.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops the pending broadcast runnable and unregisters the login observer, so neither
        // reaches fragments of a destroyed activity.
        handler.removeCallbacksAndMessages(null);
        LoginManager.removeObserver(observer);
    }
}

/*
 * Builds a settings screen showing the signed-in user, on/off switches for four third-party
 * accounts, feedback and recommended-app entries, a favorites sync row and the app version label.
 * Each switch click checks stored authorization: when authorized it confirms and revokes,
 * otherwise it starts sign-in, after which updateView redraws the switches and bindSocial reports
 * the account to the server. updateView and updateUserInfo keep no state of their own; they
 * re-read the shared singletons and stored tokens every time they run, which is why they are
 * called again in onResume and after each change. Tencent Weibo sign-in results come back through
 * onActivityResult. The favorites row follows BackFavorManager through an observer that is
 * registered in onViewCreated and removed in onDestroy.
 */
package com.cyveren.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyveren.baking.App;
import com.cyveren.baking.FeedbackActivity;
import com.cyveren.baking.LoginActivity;
import com.cyveren.baking.R;
import com.cyveren.baking.RecommendAppsActivity;
import com.cyveren.lib.net.Protocol;
import com.cyveren.lib.util.Logger;
import com.cyveren.lib.util.ReflectionFactory;
import com.cyveren.lib.util.SharePersistent;
import com.cyveren.recipeframe.WebAPI;
import com.cyveren.recipeframe.common.BackFavorManager;
import com.cyveren.recipeframe.common.BackFavorObserver;
import com.cyveren.recipeframe.common.Common;
import com.cyveren.recipeframe.common.LoginManager;
import com.cyveren.recipeframe.common.SystemSetting;
import com.cyveren.recipeframe.repository.RecipeRespository;
import com.cyveren.social.QZone;
import com.cyveren.social.TencentUserInfo;
import com.cyveren.social.TencentWeibo;
import com.cyveren.social.evernote.Evernote;
import com.cyveren.social.evernote.EvernoteRequestListener;
import com.cyveren.social.renren.RenrenOAuthObject;
import com.cyveren.social.sinaweibo.SinaWeibo;
import com.cyveren.social.sinaweibo.WeiboHelper;
import com.cyveren.user.UserInfo;
import com.cyveren.webapi.bean.Bean;
import com.cyveren.webapi.bean.SimpleBean;
import com.tencent.tauth.http.Callback;
import com.weibo.net.Weibo;

import org.json.JSONObject;

/**
 * 更多Fragment
 */
public class MoreFragment extends Fragment {

	/**
	 * The user row. updateUserInfo replaces its click listener each time, so the row either opens
	 * the logout dialog or the login screen.
	 */
	private LinearLayout userLayout;
	private TextView exitText;
	/**
	 * Arrow icon, visible only while no user is logged in; exitText is shown in its place after
	 * login.
	 */
	private ImageView imgNext;
	private ImageView sinabindView;
	private ImageView qqZonebindView;
	private ImageView tencentbindView;
	private ImageView evernotebindView;
	private TextView userName;
	private TextView versionNameText;
	/**
	 * Shown only while SystemSetting reports that user collections need syncing; see
	 * updateBackFavor.
	 */
	private RelativeLayout backFavorLayout;
	
	/**
	 * Created by the field initializer, so it is bound to the looper of the thread that constructs
	 * the fragment. The observer posts to it so that updateBackFavor touches views on that thread.
	 */
	private Handler handler = new Handler();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	@Override
	public View onCreateView(LayoutInflater inflater,ViewGroup container,Bundle savedInstanceState){
		// Inflates with a null parent, so the layout root's layout_ attributes are not resolved
		// against the container.
		return inflater.inflate(R.layout.f_more, null);
	}
	
	@Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        userLayout = (LinearLayout) view.findViewById(R.id.setting_user_info_layout);
        userName = (TextView) view.findViewById(R.id.setting_username);
        userName.setText(UserInfo.getInstance(getActivity()).nick);
        exitText = (TextView) view.findViewById(R.id.exit_text);
		imgNext = (ImageView) view.findViewById(R.id.img_next);
        // Must run after the four lookups above, because updateUserInfo writes to userName,
        // exitText, imgNext and userLayout; it also overwrites the nick set two lines earlier.
        updateUserInfo();
        
        sinabindView = (ImageView) view.findViewById(R.id.sina_bind);
        qqZonebindView = (ImageView) view.findViewById(R.id.qq_bind);
        tencentbindView = (ImageView) view.findViewById(R.id.tencent_bind);

        // Shared negative button for all four confirm dialogs. Its empty body leaves authorization
        // unchanged, and the dialog closes itself on any button press.
        final DialogInterface.OnClickListener cencelClickListener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        };
        sinabindView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Already authorized: ask before revoking. Otherwise start the Sina sign-in flow.
                if (SinaWeibo.isTokenCorrect(getActivity())) {
                    DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Channel code "1" marks Sina Weibo in both the bind and unbind
                            // requests. SinaWeibo.userId is read here, before deleteToken runs.
                            unbindSocial(SinaWeibo.userId, "1");
                            SinaWeibo.deleteToken(getActivity());
                            updateView();
                        }
                    };

                    Common.builder(getActivity()).setTitle("提示").setMessage("确认取消新浪微博授权吗？").setNegativeButton("返回", cencelClickListener)
                            .setPositiveButton("确定", onClickListener).show();

                } else {
                    WeiboHelper.reqAccessToken(getActivity(), new WeiboHelper.RequestTokenListener() {

                        @Override
                        public void onCompleted() {
                            // showToast is wrapped because the token callback can fire after the
                            // fragment is detached, when getActivity() returns null. updateView
                            // then does nothing, and bindSocial uses the application context.
                            try{
                                Common.showToast(getActivity(), "授权成功", Toast.LENGTH_SHORT);
                            }catch(Exception e){                            
                                
                            }
                            updateView();
                            bindSocial(SinaWeibo.userId, "1", SinaWeibo.userNick);
                        }

                        @Override
                        public void onFailed() {
                        	// Wrapped for the same reason as the success toast; a failed sign-in
                        	// redraws the switch but sends nothing to the server.
                        	try{
                        		Common.showToast(getActivity(), "授权失败", Toast.LENGTH_SHORT);
                        	}catch(Exception e){                            
                                
                            }
                            updateView();
                        }
                    });
                }
            }
        });

        qqZonebindView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            	
                // One instance per click. The dialog and auth callbacks below capture it and read
                // its mOpenId after sign-in or before logout.
                final QZone qzone = QZone.getInstance(getActivity());
                
                if (qzone.satisfyConditions()) {
                    DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Channel code "2" marks QQ Zone. mOpenId is read before logout runs.
                            unbindSocial(qzone.mOpenId, "2");
                            qzone.logout();
                            updateView();
                        }
                    };

                    Common.builder(getActivity()).setTitle("提示").setMessage("确认取消QQ空间授权吗？").setNegativeButton("返回", cencelClickListener)
                            .setPositiveButton("确定", onClickListener).show();

                } else {

                    // Unlike the Sina flow, neither outcome shows a toast; both only redraw the
                    // switches.
                    qzone.auth(new QZone.OAuthListener() {

                        @Override
                        public void onFailed() {
                            updateView();
                        }

                        @Override
                        public void onCompelete() {
                            updateView();
                            
                            // A second request is needed to get the nickname, because bindSocial
                            // sends it along with the open id.
                            qzone.getUserInfo(new Callback() {

                                @Override
                                public void onSuccess(Object obj) {
                                    // The callback object is cast to the Tencent SDK's own
                                    // UserInfo type, not com.cyveren.user.UserInfo. onFail is
                                    // ignored, so a failed lookup leaves the account authorized
                                    // but not bound on the server.
                                    com.tencent.tauth.bean.UserInfo userInfo = (com.tencent.tauth.bean.UserInfo)obj;
                                    bindSocial(qzone.mOpenId, "2", userInfo.getNickName());
                                }
                                
                                @Override
                                public void onFail(int ret, String msg) {
                                }


                            });
                            
                        }
                    });
                }
            }
        });

        tencentbindView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
            	
                // Built fresh on each click, so hasOAuthed reflects whatever token is currently
                // stored.
                final TencentWeibo tencentWeibo = new TencentWeibo(getActivity());
                if (tencentWeibo.hasOAuthed()) {
                    DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Here the order differs from the Sina and QQ branches: the token is
                            // deleted and the view redrawn before the unbind request reads
                            // getOpenId(). Channel code "5" marks Tencent Weibo.
                            tencentWeibo.deleteToken();
                            updateView();
                            unbindSocial(tencentWeibo.getOpenId(), "5");
                            Logger.e("===tencentWeibo.DialogInterface()==247==");
                        }
                    };

                    Common.builder(getActivity()).setTitle("提示").setMessage("确认取消腾讯微博授权吗？").setNegativeButton("返回", cencelClickListener)
                            .setPositiveButton("确定", onClickListener).show();

                } else {
                    
                    // No listener is passed here. onActivityResult handles Tencent sign-in results
                    // through oAuthCallBack, then binds via getTencentWeiboUserInfo.
                    tencentWeibo.getOAuthV2ImplicitGrant();

                }
            }
        });
        
        evernotebindView = (ImageView) view.findViewById(R.id.evernote_bind);
        evernotebindView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                final Evernote evernote = new Evernote(getActivity());
                if (evernote.isAuth()) {
                    DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            // Evernote revocation only clears local authorization. Unlike the
                            // other three accounts, no unbind request is sent, and a completed
                            // sign-in sends no bind request either.
                            evernote.cancelAuth();
                            updateView();
                        }
                    };

                    Common.builder(getActivity()).setTitle("提示").setMessage("确认取消Evernote授权吗？").setNegativeButton("返回", cencelClickListener)
                            .setPositiveButton("确定", onClickListener).show();

                } else {
                    evernote.startAuth(new EvernoteRequestListener() {

                        private static final long serialVersionUID = 6350993833211777346L;

                        // Empty, so a failed Evernote sign-in gives no toast and no redraw.
                        @Override
                        public void failed() {
                        }

                        @Override
                        public void completed() {
                            (new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // isAuthcomplete, not the completed callback itself,
                                                // decides success. The switches are redrawn only on
                                                // success.
                                                if (evernote.isAuthcomplete()) {
                                                    updateView();
                                                    Common.showToast(getActivity(), "授权成功", Toast.LENGTH_SHORT);
                                                } else {
                                                    Common.showToast(getActivity(), "授权失败", Toast.LENGTH_SHORT);
                                                }
                                            }
                                        });
                                    } catch (Exception e) {

                                    }
                                }
                            })).start();
                        }
                    });
                }
            }
        });

        view.findViewById(R.id.feedback).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The intent uses the application context, while the fragment's startActivity
                // launches it from the host activity.
                Intent intent = new Intent(getActivity().getApplicationContext(), FeedbackActivity.class);

                startActivity(intent);

                
            }
        });

        view.findViewById(R.id.additional_app).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                
                Intent intent = new Intent(getActivity().getApplicationContext(), RecommendAppsActivity.class);
                startActivity(intent);
            }
        });

        
        backFavorLayout = (RelativeLayout) view.findViewById(R.id.favor_layout);
        // Sets the initial visibility right after the lookup; later changes come from the
        // observer.
        updateBackFavor();
        backFavorLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // A logged-in user syncs collections right away. Otherwise the login screen opens
                // and no sync is started from here.
                if(UserInfo.getInstance(getActivity()).hasLogin()){
                    RecipeRespository.getInstance(getActivity().getApplicationContext()).synUserCollects(getActivity());
                }else{
                    Intent intent = new Intent(getActivity().getApplicationContext(), LoginActivity.class);
                    startActivity(intent);
                }
            }
        });
        
        // App.hideOtherExchanges hides both the recommended-apps entry and its separator line
        // together.
        if(App.hideOtherExchanges){
            view.findViewById(R.id.line).setVisibility(View.GONE);
            view.findViewById(R.id.additional_app).setVisibility(View.GONE);
        }else{
            view.findViewById(R.id.line).setVisibility(View.VISIBLE);
            view.findViewById(R.id.additional_app).setVisibility(View.VISIBLE);
        }
        
        versionNameText = (TextView) view.findViewById(R.id.versionName);
        // The return value is unused; the method is called for its side effect of filling
        // versionNameText, so that view must be found first.
        getAppVersionName(getActivity());
        
        // Registered last, after backFavorLayout exists, because the callbacks call
        // updateBackFavor. Removal happens in onDestroy, not onDestroyView.
        BackFavorManager.addObserver(observer);
    }
	
	/**
	 * Both outcomes do the same thing: they post a re-check of whether the sync row should still
	 * be shown.
	 */
	private BackFavorObserver observer = new BackFavorObserver(){

        @Override
        public void cancel() {
            handler.post(new Runnable(){
                @Override
                public void run() {
                    updateBackFavor();
                }
            });
        }

        @Override
        public void success() {
            handler.post(new Runnable(){
                @Override
                public void run() {
                    updateBackFavor();
                }
            });
        }
        
	};
	
	public void updateBackFavor(){
	    // Visibility follows the stored flag only; this method never reads login state.
	    if(SystemSetting.getInstance(getActivity()).needSynUserCollects()){
            backFavorLayout.setVisibility(View.VISIBLE);
        }else{
            backFavorLayout.setVisibility(View.GONE);
        }
	}
	
	private void exit() {

        // Asks for confirmation, then clears every piece of local login state, and finally redraws
        // the user row.
        Common.builder(getActivity()).setMessage("确定要退出登录吗?").setTitle("提示")
                .setPositiveButton("确认", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // Clearing the Renren session is best effort: any exception is swallowed
                        // so the rest of the logout still runs.
                        try {
                            RenrenOAuthObject renren = new RenrenOAuthObject(getActivity());
                            renren.clearSession(getActivity());
                        } catch (Exception e) {
                        }
                        UserInfo.getInstance(getActivity().getApplicationContext()).delete(
                                getActivity().getApplicationContext());
                        // The saved feedback draft and email are removed too, so the next user
                        // does not see them.
                        SharePersistent.getInstance().deletePerference(getActivity().getApplicationContext(),
                                "feedback_content");
                        SharePersistent.getInstance().deletePerference(getActivity().getApplicationContext(),
                                "feedback_email");
                        LoginManager.logOutManager();
                        
                        // Re-reads UserInfo after it was deleted, which switches the row's label,
                        // icons and click target.
                        updateUserInfo();

                    }
                }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        }).show();

    }
	
	private void updateUserInfo() {

        // Each call installs a new listener, replacing the previous one, so calling this
        // repeatedly is harmless.
        if (UserInfo.getInstance(getActivity()).hasLogin()) {
            userName.setText(UserInfo.getInstance(getActivity()).nick);
            exitText.setVisibility(View.VISIBLE);
			imgNext.setVisibility(View.GONE);
            userLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    exit();
                }
            });

        } else {
            // When logged out the name slot holds the literal login label, and a click opens
            // LoginActivity.
            userName.setText("登录");
            exitText.setVisibility(View.GONE);
			imgNext.setVisibility(View.VISIBLE);
            userLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(getActivity().getApplicationContext(), LoginActivity.class));
                }
            });
        }
    }
	
	/**
	 * Re-derives every switch image from stored authorization state rather than tracking it in
	 * fields. This is why it is called after every bind or unbind and in onResume. It returns at
	 * once when the fragment is detached, as a sign-in can end after that.
	 */
	private void updateView() {
        if (getActivity() == null) {
            return;
        }
        if(SinaWeibo.isTokenCorrect(getActivity().getApplicationContext())) {
            sinabindView.setImageResource(R.drawable.btn_on);
        }
        else {
            sinabindView.setImageResource(R.drawable.btn_off);
        }
        
        // Each account's state comes from its own store: a singleton for QQ Zone, fresh instances
        // for Tencent Weibo and Evernote.
        QZone  qzone = QZone.getInstance(getActivity());
        if(qzone.satisfyConditions()) {
            qqZonebindView.setImageResource(R.drawable.btn_on);
        } else {
            qqZonebindView.setImageResource(R.drawable.btn_off);
        }
        TencentWeibo  tencentWeibo = new TencentWeibo(getActivity());
        if(tencentWeibo.hasOAuthed()) {
            tencentbindView.setImageResource(R.drawable.btn_on);
        } else {
            tencentbindView.setImageResource(R.drawable.btn_off);
        }
        
        Evernote evernote = new Evernote(getActivity());
        if(evernote.isAuth()) {
            evernotebindView.setImageResource(R.drawable.btn_on);
        } else {
            evernotebindView.setImageResource(R.drawable.btn_off);
        }
    }
	
	/**
	 * Called only after a successful Tencent sign-in, to get the open id and name that bindSocial
	 * needs.
	 */
	private void getTencentWeiboUserInfo() {
        TencentWeibo tencentWeibo = new TencentWeibo(getActivity());
        
        tencentWeibo.getUserInfo(new TencentWeibo.TencentWeiboListener() {

            @Override
            public void onError() {
            }

            @Override
            public void onComplete(JSONObject data) {
                try {
                    // Maps the "data" member of the response onto TencentUserInfo. Any failure,
                    // such as a missing key or a cast error, is swallowed, and then no bind
                    // request is sent.
                    TencentUserInfo tencentUserInfo = (TencentUserInfo)ReflectionFactory.create(data.getJSONObject("data"),TencentUserInfo.class);
                    bindSocial(tencentUserInfo.openid, "5", tencentUserInfo.name);
                } catch (Exception e) {
                }
                
            }
        });
        
    }
	
	/**
	 * The callback of the fire-and-forget bind and unbind requests: both the result and any
	 * exception are ignored.
	 */
	private final Protocol.OnJsonProtocolResult ignoreResult = new Protocol.OnJsonProtocolResult(SimpleBean.class) {

        @Override
        public void onResult(Bean simpleBean) {

        }

        @Override
        public void onException(Exception e) {
        }

    };

	/**
	 * Fire-and-forget server request on every unbind path, like bindSocial.
	 */
	private void unbindSocial(String auid,String channel){
	    // Unlike bindSocial, this reads its context through getActivity(), so the fragment must be
	    // attached; every caller runs from a confirm-dialog click.
	    WebAPI.getUnbindSocial(getActivity().getApplicationContext(),auid,channel).startTrans(ignoreResult);
	}
	
	private void bindSocial(String auid,String channel,String nick){
	    // Uses App.app's context, so the request can still be sent after an asynchronous sign-in
	    // finishes on a detached fragment.
	    WebAPI.getBindSocial(App.app.getApplicationContext(),auid,channel,nick).startTrans(ignoreResult);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Every activity result is offered both to the Weibo SDK and to TencentWeibo here,
		// whatever the requestCode.
		Weibo.getInstance().authorizeCallBack(requestCode, resultCode, data);
		
		TencentWeibo  tencentWeibo = new TencentWeibo(getActivity());
		
		tencentWeibo.oAuthCallBack(requestCode, resultCode, data, new TencentWeibo.TencentWeiboListener() {

            @Override
            public void onError() {
                try {
                    Common.showToast(getActivity(), "授权失败", Toast.LENGTH_SHORT);
                } catch (Exception e) {
                }
            }

            @Override
            public void onComplete(JSONObject data) {
                // Redraws first, so the Tencent switch shows on before the user-info request and
                // the bind that follows it.
                updateView();
                try{
                    Common.showToast(getActivity(), "授权成功", Toast.LENGTH_SHORT);
                }catch(Exception e){
                    
                }
                
                // Chains into the user-info request; channel "5" binding happens in its callback.
                getTencentWeiboUserInfo();
            }
        });
	}
	
	/**
	 * Reads versionName from the package manager and sets the label to the app name, a literal
	 * "V", then the version. A null or empty versionName returns "" without touching the label. If
	 * any exception is thrown, it is logged and the value held so far is returned, which is ""
	 * when the lookup itself failed.
	 */
	public String getAppVersionName(Context context) {
        String versionName = "";
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
            versionName = pi.versionName;
            if (versionName == null || versionName.length() <= 0) {
                return "";
            }
            versionNameText.setText(getString(R.string.app_name) + "V" + versionName);
        } catch (Exception e) {
            Log.e("VersionInfo", "Exception", e);
        }
        return versionName;
    }
	
	@Override
	public void onResume() {
		super.onResume();
		// Sign-ins and logins finish in other activities, so both switch states and the user row
		// are re-read every time the screen returns.
		updateView();
		updateUserInfo();
	}
	
	@Override
	public void onPause(){
		super.onPause();
		
	}
	
	@Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the addObserver call in onViewCreated, so BackFavorManager stops calling into
        // this fragment once it is destroyed.
        BackFavorManager.removeObserver(observer);
    }

    /**
     * Fixed title text for this screen, returned as a plain string.
     */
    public String getViewTitle(){
        return "更多";
    }
}

/*
 * Shows a detail page for an app delivered by a push message. onCreate reads a PushAppBean from
 * the "push_app_bean" extra and then calls initUI, which fills the icon, name, optional info
 * block, description and promo image from it. The download button first tries to open the app
 * through its open_url and otherwise views its url. A close button added to the title bar finishes
 * the activity.
 */
package com.cyveren.baking;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyveren.lib.util.Tools;
import com.cyveren.lib.view.ImageViewHolder;
import com.cyveren.recipe.bean.PushObjectBeans;
import com.cyveren.recipeframe.common.Common;
import com.cyveren.recipeframe.common.Tool;
import com.cyveren.widget.TitleBar;

public class PushAppDownloadActivity extends BaseActivity {

    /**
     * Assigned only in onCreate, from the intent extras, before initUI runs. It stays null when
     * the extra is absent.
     */
    private PushObjectBeans.PushAppBean appBean;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.a_push_app);

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            if (bundle.containsKey("push_app_bean")) {
                appBean = (PushObjectBeans.PushAppBean) bundle.get("push_app_bean");
            }
        }

        TitleBar titleBar = (TitleBar) findViewById(R.id.title_bar);
        titleBar.setBackgroundResource(R.color.background_bg_normal);
        View closeButton = View.inflate(getApplicationContext(), R.layout.v_title_close_button, null);
        titleBar.addRightView(closeButton);
        closeButton.findViewById(R.id.title_close_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        initUI();
    }

    private void initUI() {

        ImageView appIcon = (ImageView) findViewById(R.id.app_icon);
        ImageViewHolder imageloader = new ImageViewHolder(getApplicationContext());
        // An empty icon URL shows the default drawable directly. Otherwise the loader requests the
        // URL with that drawable as its placeholder; the promo image below follows the same rule.
        if (!Tools.isEmptyString(appBean.icon)) {
            imageloader.request(appIcon, R.drawable.image_default_color, appBean.icon);
        } else {
            appIcon.setImageResource(R.drawable.image_default_color);
        }

        TextView appName = (TextView) findViewById(R.id.app_name);
        appName.setText(appBean.name);
        LinearLayout infoLayout = (LinearLayout) findViewById(R.id.app_info_layout);
        // Type 0 shows the info block with fixed figures, adding a version line only for the two
        // names matched below. Any other type hides the whole block.
        if (appBean.type == 0) {
            infoLayout.setVisibility(View.VISIBLE);
            TextView appDownloadNum = (TextView) findViewById(R.id.app_download_num);
            appDownloadNum.setText("1200万次下载");

            TextView appVersion = (TextView) findViewById(R.id.app_version);
            if (appBean.name.equals("豆果美食")) {
                appVersion.setVisibility(View.VISIBLE);
                appVersion.setText("版本:4.3");
            } else if (appBean.name.equals("美食日记")) {
                appVersion.setVisibility(View.VISIBLE);
                appVersion.setText("版本:1.2");
            } else {
                appVersion.setVisibility(View.GONE);
            }

            TextView appMemorySize = (TextView) findViewById(R.id.app_memory_size);
            appMemorySize.setText("大小:4.8M");
            TextView appInfo = (TextView) findViewById(R.id.app_info);
            appInfo.setText("语言:中文");
            TextView appFrom = (TextView) findViewById(R.id.app_from_market);
            appFrom.setText("来自:360手机助手");

        } else {
            infoLayout.setVisibility(View.GONE);
        }

        TextView appIntroduce = (TextView) findViewById(R.id.app_info_introduce);
        appIntroduce.setText(appBean.content);

        ImageView appImage = (ImageView) findViewById(R.id.app_image_introduce);

        ImageViewHolder imageViewHolder = new ImageViewHolder(getApplicationContext());
        if (!Tools.isEmptyString(appBean.image)) {
            imageViewHolder.request(appImage, R.drawable.image_default_color, appBean.image);
        } else {
            appImage.setImageResource(R.drawable.image_default_color);
        }

        Button appDownLoad = (Button) findViewById(R.id.app_download_btn);
        appDownLoad.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                downLoad();
            }
        });

    }

    private void downLoad() {
        // Tool.openApp is tried first with open_url. Only when it returns false is the trimmed url
        // opened with ACTION_VIEW, and the Wi-Fi and non-Wi-Fi branches both do exactly that.
        if (!Tool.openApp(context, appBean.open_url)) {
            if (Common.isWifi(getApplicationContext())) {
                Uri uri = Uri.parse(appBean.url.trim());
                Intent it = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(it);
            } else {
                Uri uri = Uri.parse(appBean.url.trim());
                Intent it = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(it);
            }
        }

    }
}

package com.cyveren.recipeframe;

public final class R {
    public static final class anim {
        public static final int zoom_enter = 2130968576;
        public static final int zoom_exit = 2130968577;
    }

    public static final class color {
        public static final int bg_normal = 2131099650;
        public static final int bg_popup = 2131099655;
        public static final int bottom_bar_line = 2131099651;
        public static final int deep_gray = 2131099652;
        public static final int gray = 2131099657;
        public static final int gray_text = 2131099656;
        public static final int red = 2131099649;
        public static final int text_gray = 2131099653;
        public static final int text_red = 2131099654;
        public static final int white = 2131099648;
    }

    public static final class drawable {
        public static final int transparent = 2130837659;
        public static final int topbar = 2130837658;
        public static final int frame = 2130837663;
        public static final int close_normal = 2130837550;
        public static final int close_press = 2130837551;
        public static final int btn_close_normal = 2130837525;
        public static final int btn_close_press = 2130837526;
        public static final int del_pic = 2130837555;
        public static final int logo_watermark = 2130837584;
        public static final int loading_normal = 2130837569;
        public static final int loading_go = 2130837568;
        public static final int bg_title = 2130837519;
        public static final int bg_btn = 2130837510;
        public static final int bg_delwords = 2130837512;
        public static final int bg_delwords_nor = 2130837513;
        public static final int bg_delwords_sel = 2130837514;
        public static final int bg_content = 2130837511;
        public static final int progress_ring = 2130837590;
        public static final int progress_bg = 2130837589;
        public static final int icon_delwords = 2130837562;
        public static final int image_background = 2130837563;
        public static final int image_default_color = 2130837564;
        public static final int bg_recipe_list_normal = 2130837518;
        public static final int bg_recipe_list_focus = 2130837517;
        public static final int list_item_selected = 2130837662;
        public static final int pull_list_view_arrow = 2130837591;
        public static final int dialog_bg = 2130837556;
        public static final int btn_close = 2130837524;
        public static final int close_selector = 2130837552;
        public static final int ic_pulltorefresh_arrow = 2130837559;
    }

    public static final class id {
        public static final int root = 2131361792;
        public static final int head_contentLayout = 2131361897;
        public static final int head_arrowImageView = 2131361898;
        public static final int head_progressBar = 2131361899;
        public static final int head_tipsTextView = 2131361900;
        public static final int head_lastUpdatedTextView = 2131361901;
        public static final int progress_back = 2131361860;
        public static final int progress_past = 2131361861;
        public static final int progress_future = 2131361862;
        public static final int about_dialog_webview_progress = 2131361934;
        public static final int btnSend = 2131361904;
        public static final int btnClose = 2131361903;
        public static final int etEdit = 2131361912;
        public static final int rlTotal = 2131361906;
        public static final int ll_text_limit_unit = 2131361907;
        public static final int flPic = 2131361909;
        public static final int ivImage = 2131361910;
        public static final int ivDelPic = 2131361911;
        public static final int exchange_appIcon = 2131361925;
        public static final int exchange_title = 2131361928;
        public static final int exchange_description = 2131361929;
        public static final int exchange_progress_bar = 2131361930;
        public static final int progress = 2131361933;
        public static final int progress_container = 2131361947;
        public static final int webview_title_right_container = 2131361859;
        public static final int tv_text_limit = 2131361908;
        public static final int more_items = 2131361931;
        public static final int more_items_text = 2131361932;
        public static final int image = 2131361946;
        public static final int progress_message = 2131361935;
        public static final int no_data_text = 2131361937;
        public static final int llImage = 2131361905;
        public static final int web_view = 2131361858;
        public static final int rlTitle = 2131361902;
        public static final int no_data = 2131361936;
        public static final int exchange_progress_text = 2131361926;
        public static final int exchange_app = 2131361924;
        public static final int exchange_notification = 2131361927;
    }

    public static final class layout {
        public static final int a_web = 2130903054;
        public static final int a_webview = 2130903055;
        public static final int v_progress_image_view = 2130903074;
        public static final int pull_refresh_list_view_head = 2130903064;
        public static final int v_download_apk_notification = 2130903070;
        public static final int share_mblog_view = 2130903065;
        public static final int v_net_work_view = 2130903071;
    }

    public static final class string {
        public static final int please_login = 2131230733;
        public static final int feedback_hint_email = 2131230720;
        public static final int feedbacktext = 2131230722;
        public static final int sinaWeiboKey = 2131230724;
        public static final int IOExceptionPoint = 2131230725;
        public static final int WeiboExceptionPoint = 2131230721;
        public static final int about_us = 2131230723;
        public static final int delete_all = 2131230726;
        public static final int attention = 2131230727;
        public static final int ok = 2131230728;
        public static final int cancel = 2131230729;
        public static final int send = 2131230730;
        public static final int close = 2131230731;
        public static final int share_dialog_title = 2131230732;
        public static final int send_sucess = 2131230734;
        public static final int send_failed = 2131230735;
        public static final int del_pic = 2131230736;
        public static final int errcode_success = 2131230737;
        public static final int errcode_cancel = 2131230738;
        public static final int errcode_deny = 2131230739;
        public static final int errcode_unknown = 2131230740;
    }

    public static final class style {
        public static final int ContentOverlay = 2131296258;
        public static final int AppTheme = 2131296257;
        public static final int AppBaseTheme = 2131296256;
    }

    public static final class dimen {
        public static final int dialog_bottom_margin = 2131165187;
        public static final int dialog_top_margin = 2131165185;
        public static final int dialog_right_margin = 2131165186;
        public static final int dialog_btn_close_right_margin = 2131165188;
        public static final int dialog_btn_close_top_margin = 2131165189;
        public static final int dialog_title_logo_left_margin = 2131165190;
        public static final int dialog_title_height = 2131165191;
        public static final int dialog_left_margin = 2131165184;
    }
}

package com.example.an_googleplay;

public final class R {

    public static final class style {
        public static final int AppTheme = 0x7f0b00bf;
        public static final int Theme_AppInvite_Preview = 0x7f0b015a;
        public static final int Theme_AppInvite_Preview_Base = 0x7f0b0025;
        public static final int AppBaseTheme = 0x7f0b000c;
    }

    public static final class string {
        public static final int common_google_play_services_install_button = 0x7f090062;
        public static final int common_google_play_services_notification_ticker = 0x7f090066;
        public static final int common_signin_button_text_long = 0x7f090070;
        public static final int common_google_play_services_wear_update_text = 0x7f09006d;
        public static final int common_google_play_services_unsupported_text = 0x7f090068;
        public static final int common_google_play_services_enable_button = 0x7f09005f;
        public static final int common_open_on_phone = 0x7f09006e;
        public static final int common_signin_button_text = 0x7f09006f;
        public static final int common_google_play_services_enable_title = 0x7f090061;
        public static final int app_name = 0x7f09008f;
        public static final int common_google_play_services_install_title = 0x7f090064;
        public static final int common_google_play_services_update_text = 0x7f09006a;
        public static final int common_google_play_services_enable_text = 0x7f090060;
        public static final int common_google_play_services_update_button = 0x7f090069;
        public static final int common_google_play_services_updating_text = 0x7f09006c;
        public static final int common_google_play_services_update_title = 0x7f09006b;
        public static final int common_google_play_services_unknown_issue = 0x7f090067;
        public static final int common_google_play_services_install_text = 0x7f090063;
    }

    public static final class color {
        public static final int common_google_signin_btn_text_light_default = 0x7f0e0005;
        public static final int common_google_signin_btn_text_dark_default = 0x7f0e0001;
        public static final int common_google_signin_btn_text_dark_focused = 0x7f0e0003;
        public static final int common_google_signin_btn_text_light_focused = 0x7f0e0007;
        public static final int common_google_signin_btn_text_light_pressed = 0x7f0e0008;
        public static final int common_google_signin_btn_text_dark_disabled = 0x7f0e0002;
        public static final int common_google_signin_btn_text_light = 0x7f0e009a;
        public static final int common_google_signin_btn_text_dark_pressed = 0x7f0e0004;
        public static final int common_google_signin_btn_text_dark = 0x7f0e0099;
        public static final int common_google_signin_btn_text_light_disabled = 0x7f0e0006;
    }

    public static final class layout {
        public static final int an_google_play_layouts = 0x7f03001d;
    }

    public static final class attr {
        public static final int scopeUris = 0x7f010152;
        public static final int colorScheme = 0x7f010151;
        public static final int buttonSize = 0x7f010150;
        public static final int imageAspectRatioAdjust = 0x7f01011f;
        public static final int circleCrop = 0x7f010121;
        public static final int imageAspectRatio = 0x7f010120;
    }

    public static final class id {
        public static final int standard = 0x7f0f0063;
        public static final int icon_only = 0x7f0f0062;
        public static final int wide = 0x7f0f0064;
        public static final int auto = 0x7f0f0034;
        public static final int none = 0x7f0f0022;
        public static final int adjust_width = 0x7f0f0056;
        public static final int light = 0x7f0f0066;
        public static final int gps_popup = 0x7f0f00ad;
        public static final int dark = 0x7f0f0065;
        public static final int adjust_height = 0x7f0f0055;
    }

    public static final class integer {
        public static final int google_play_services_version = 0x7f0d000a;
    }

    public static final class styleable {
        public static final int LoadingImageView_imageAspectRatio = 0x00000001;
        public static final int SignInButton_buttonSize = 0x00000000;
        public static final int SignInButton_colorScheme = 0x00000001;
        public static final int LoadingImageView_circleCrop = 0x00000002;
        public static final int [] LoadingImageView = new int [] {
                0x7f01011f,
                0x7f010120,
                0x7f010121
        };
        public static final int SignInButton_scopeUris = 0x00000002;
        public static final int LoadingImageView_imageAspectRatioAdjust = 0x00000000;
        public static final int [] SignInButton = new int [] {
                0x7f010150,
                0x7f010151,
                0x7f010152
        };
    }

    public static final class drawable {
        public static final int common_google_signin_btn_text_dark_normal = 0x7f020092;
        public static final int common_google_signin_btn_icon_light_normal = 0x7f02008e;
        public static final int common_google_signin_btn_text_light_normal = 0x7f020097;
        public static final int ic_plusone_tall_off_client = 0x7f0200b2;
        public static final int common_google_signin_btn_icon_dark_focused = 0x7f020088;
        public static final int common_full_open_on_phone = 0x7f020086;
        public static final int common_google_signin_btn_icon_dark_normal = 0x7f020089;
        public static final int common_google_signin_btn_text_light = 0x7f020095;
        public static final int common_google_signin_btn_icon_light_focused = 0x7f02008d;
        public static final int common_google_signin_btn_text_dark_focused = 0x7f020091;
        public static final int common_google_signin_btn_icon_light = 0x7f02008c;
        public static final int ic_plusone_medium_off_client = 0x7f0200af;
        public static final int ic_plusone_standard_off_client = 0x7f0200b1;
        public static final int ic_plusone_small_off_client = 0x7f0200b0;
        public static final int common_google_signin_btn_icon_dark = 0x7f020087;
        public static final int ic_launcher = 0x7f0200ae;
        public static final int common_google_signin_btn_text_dark = 0x7f020090;
        public static final int common_google_signin_btn_text_light_focused = 0x7f020096;
    }

}

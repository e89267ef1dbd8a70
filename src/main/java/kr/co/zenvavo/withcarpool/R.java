package kr.co.zenvavo.withcarpool;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int button_text_color=0x7f020000;
        public static final int ic_launcher=0x7f020001;
        public static final int ic_main=0x7f020002;
        public static final int icon114x114=0x7f020003;
        public static final int menu_01_change=0x7f020004;
        public static final int menu_01_off=0x7f020005;
        public static final int menu_01_on=0x7f020006;
        public static final int menu_02_change=0x7f020007;
        public static final int menu_02_off=0x7f020008;
        public static final int menu_02_on=0x7f020009;
        public static final int menu_03_change=0x7f02000a;
        public static final int menu_03_off=0x7f02000b;
        public static final int menu_03_on=0x7f02000c;
        public static final int menu_04_change=0x7f02000d;
        public static final int menu_04_off=0x7f02000e;
        public static final int menu_04_on=0x7f02000f;
        public static final int menu_05_change=0x7f020010;
        public static final int menu_05_off=0x7f020011;
        public static final int menu_05_on=0x7f020012;
        public static final int progress_indeterminate=0x7f020013;
        public static final int rounded_corner=0x7f020014;
        public static final int rounded_shadw_shape=0x7f020015;
        public static final int spinner_16=0x7f020016;
        public static final int splash=0x7f020017;
        public static final int tab_bg=0x7f020018;
    }
    public static final class id {
        public static final int historyButton=0x7f07000a;
        public static final int imageView1=0x7f07000d;
        public static final int loadingView=0x7f070003;
        public static final int mainWebView=0x7f070002;
        public static final int matchingButton=0x7f070009;
        public static final int menu_settings=0x7f07000e;
        public static final int moreButton=0x7f07000b;
        public static final int progressText=0x7f070005;
        public static final int progressView=0x7f070004;
        public static final int registerButton=0x7f070008;
        public static final int rootView=0x7f070000;
        public static final int searchButton=0x7f070007;
        public static final int splashView=0x7f07000c;
        public static final int tabLayout=0x7f070006;
        public static final int webViewWrpper=0x7f070001;
    }
    public static final class layout {
        public static final int activity_main=0x7f030000;
        public static final int activity_splash=0x7f030001;
    }
    public static final class menu {
        public static final int activity_main=0x7f060000;
        public static final int activity_splash=0x7f060001;
    }
    public static final class string {
        public static final int app_name=0x7f040000;
        public static final int backgound_description=0x7f040003;
        public static final int gcm_error=0x7f04000e;
        public static final int gcm_recoverable_error=0x7f04000f;
        public static final int gcm_registered=0x7f04000c;
        public static final int gcm_unregistered=0x7f04000d;
        public static final int hello_world=0x7f040009;
        public static final int historyButtonCaption=0x7f040007;
        public static final int homepage_url=0x7f040002;
        public static final int matchingButtonCaption=0x7f040006;
        public static final int menu_settings=0x7f040001;
        public static final int moreButtonCaption=0x7f040008;
        public static final int msg_cancel=0x7f040015;
        public static final int msg_delete=0x7f040011;
        public static final int msg_delete_confirm=0x7f040010;
        public static final int msg_error=0x7f040012;
        public static final int msg_notice=0x7f040013;
        public static final int msg_ok=0x7f040014;
        public static final int progressDataLoading=0x7f04000b;
        public static final int registerButtonCaption=0x7f040005;
        public static final int searchButtonCaption=0x7f040004;
        public static final int title_activity_splash=0x7f04000a;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f050000;
        public static final int AppTheme=0x7f050001;
    }
}

package com.qualcomm.desertwinds;

public final class R {
    public static final class attr {
    }
    public static final class dimen {
        public static final int margin_med=0x7f040000;
        public static final int margin_min=0x7f040001;
        public static final int margin_narrow=0x7f040002;
        public static final int progress_height=0x7f040003;
    }
    public static final class drawable {
        public static final int background=0x7f020000;
        public static final int button_down=0x7f020001;
        public static final int button_header_cancel=0x7f020002;
        public static final int button_header_cancel_normal=0x7f020003;
        public static final int button_header_cancel_over=0x7f020004;
        public static final int button_header_cancel_pressed=0x7f020005;
        public static final int button_header_done=0x7f020006;
        public static final int button_header_done_normal=0x7f020007;
        public static final int button_header_done_over=0x7f020008;
        public static final int button_header_done_pressed=0x7f020009;
        public static final int button_up=0x7f02000a;
        public static final int dwbutton=0x7f02000b;
        public static final int icon=0x7f02000c;
        public static final int incompatible=0x7f02000d;
        public static final int launcher=0x7f02000e;
        public static final int logo=0x7f02000f;
        public static final int splash=0x7f020010;
        public static final int sword=0x7f020011;
        public static final int sword_bg=0x7f020012;
        public static final int swordprogress=0x7f020013;
    }
    public static final class id {
        public static final int button_EulaAccept=0x7f060009;
        public static final int button_EulaReject=0x7f060008;
        public static final int button_get=0x7f06000b;
        public static final int button_pausedownload=0x7f060003;
        public static final int button_rungame=0x7f060004;
        public static final int eula_buttons=0x7f060007;
        public static final int eula_webview=0x7f060006;
        public static final int imageView1=0x7f060000;
        public static final int linear1=0x7f060005;
        public static final int progressBar1=0x7f060001;
        public static final int relativeLayout1=0x7f06000a;
        public static final int textView1=0x7f060002;
    }
    public static final class layout {
        public static final int download=0x7f030000;
        public static final int eula=0x7f030001;
        public static final int gamecommand=0x7f030002;
        public static final int incompatible_device=0x7f030003;
    }
    public static final class string {
        public static final int app_name=0x7f050000;
        public static final int gamecommand_install=0x7f050002;
        public static final int xperiaplayoptimized_content=0x7f050001;
    }
}

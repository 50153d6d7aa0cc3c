package com.renvivex.hidupgrade;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int ic_launcher = 0x7f020000;
    }
    public static final class id {
        public static final int finish_button = 0x7f060003;
        public static final int info_show_textview = 0x7f060000;
        public static final int recheck_button = 0x7f060002;
        public static final int tip_textview = 0x7f060001;
        public static final int touch_textView = 0x7f060004;
        public static final int upgarde = 0x7f060005;
    }
    public static final class layout {
        public static final int activity_touchpanelcheck = 0x7f030000;
    }
    public static final class string {
        public static final int app_name = 0x7f050000;
        public static final int checking = 0x7f050001;
        public static final int finsh_button = 0x7f050002;
        public static final int no_bin = 0x7f050003;
        public static final int notpass = 0x7f050004;
        public static final int pass = 0x7f050005;
        public static final int recv_data_error_hint = 0x7f050006;
        public static final int repeat_button = 0x7f050007;
        public static final int send_stop_BL_error_hint = 0x7f050008;
        public static final int touch_connect_error = 0x7f050009;
        public static final int upgrade_error_hint = 0x7f05000a;
        public static final int upgrade_hint = 0x7f05000b;
    }
    public static final class style {
        public static final int AppBaseTheme = 0x7f040000;
        public static final int AppTheme = 0x7f040001;
    }
}

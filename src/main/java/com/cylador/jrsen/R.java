package com.cylador.jrsen;

public final class R {
    public static final class string {
        public static final int accessibility_service_description = 0x7f040000;
        public static final int accessibility_service_name = 0x7f040001;
        public static final int app_name = 0x7f040002;
        public static final int fail = 0x7f040003;
        public static final int grant_root_permission = 0x7f040004;
        public static final int ok = 0x7f040005;
        public static final int pref_description_global = 0x7f040006;
        public static final int pref_description_single = 0x7f040007;
        public static final int pref_header_advanced = 0x7f040008;
        public static final int pref_header_general = 0x7f040009;
        public static final int pref_title_global = 0x7f04000a;
        public static final int pref_title_single = 0x7f04000b;
        public static final int toast_enable_accessibility = 0x7f04000c;
    }
    public static final class style {
        public static final int AppTheme = 0x7f050000;
    }
    public static final class color {
        public static final int colorAccent = 0x7f010000;
        public static final int colorPrimary = 0x7f010001;
        public static final int colorPrimaryDark = 0x7f010002;
    }
    public static final class drawable {
        public static final int ic_elink_disable = 0x7f020001;
        public static final int ic_elink_enable = 0x7f020002;
        public static final int ic_launcher_background = 0x7f020003;
        public static final int ic_launcher_foreground = 0x7f020004;
    }
    public static final class mipmap {
        public static final int ic_eink_mode = 0x7f030000;
        public static final int ic_launcher = 0x7f030001;
        public static final int ic_launcher_round = 0x7f030002;
    }
    public static final class xml {
        public static final int accessibilityservice = 0x7f060000;
        public static final int pref_general = 0x7f060001;
    }
}

package com.zalmevex.shaver.cutter.machine;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int ic_launcher=0x7f020000;
        public static final int ic_menu_archive=0x7f020001;
        public static final int ic_menu_star=0x7f020002;
        public static final int shaver_blue=0x7f020003;
        public static final int shaver_on=0x7f020004;
    }
    public static final class id {
        public static final int adView=0x7f070001;
        public static final int menu_more_apps=0x7f070002;
        public static final int menu_top_apps=0x7f070003;
        public static final int shaver_image=0x7f070000;
    }
    public static final class layout {
        public static final int main=0x7f030000;
    }
    public static final class menu {
        public static final int main_menu=0x7f060000;
    }
    public static final class raw {
        public static final int shaver=0x7f040000;
    }
    public static final class string {
        public static final int android_market_package=0x7f050003;
        public static final int ape_market_id=0x7f050002;
        public static final int app_name=0x7f050000;
        public static final int app_version=0x7f050001;
        public static final int background_content_description=0x7f050006;
        public static final int censor_button_description=0x7f050005;
        public static final int current_platform=0x7f050004;
    }
}

package com.telnotro.player;

public final class R {

    public static final class string {
        public static final int app_name = 2130968576;
        public static final int menu_about = 2130968577;
        public static final int menu_address = 2130968578;
        public static final int menu_close = 2130968579;
        public static final int menu_network = 2130968580;
        public static final int menu_reload = 2130968581;
        public static final int menu_system = 2130968582;
        public static final int menu_system_missing = 2130968583;
        public static final int menu_title = 2130968584;
        public static final int menu_turn = 2130968585;
        public static final int menu_unpair = 2130968586;
        public static final int offline_hint = 2130968587;
        public static final int offline_hint_certificate = 2130968588;
        public static final int offline_hint_clock = 2130968589;
        public static final int offline_menu = 2130968590;
        public static final int offline_title = 2130968591;
        public static final int old_webview = 2130968592;
        public static final int old_webview_title = 2130968593;
        public static final int setup_cancel = 2130968594;
        public static final int setup_invalid = 2130968595;
        public static final int setup_message = 2130968596;
        public static final int setup_save = 2130968597;
        public static final int setup_title = 2130968598;
    }

    public static final class mipmap {
        public static final int ic_launcher = 2130903040;
        public static final int ic_launcher_foreground = 2130903041;
    }

    public static final class drawable {
        public static final int banner = 2130837504;
        public static final int logo = 2130837505;
    }

    public static final class color {
        public static final int brand_blue = 2130771968;
    }

    public static final class style {
        public static final int Player = 2131034112;
    }

    public static final class xml {
        public static final int network = 2131099648;
    }
}

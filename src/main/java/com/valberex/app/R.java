package com.valberex.app;

public final class R {
    private R() {}

    public static final class color {
        public static int icon_background = 2131230720;
        private color() {}
    }

    public static final class drawable {
        public static int ic_nblock = 2130837504;
        public static int ic_notification = 2130837505;
        private drawable() {}
    }

    public static final class id {
        public static int action_activate = 2130903040;
        public static int action_check = 2130903041;
        public static int action_import = 2130903042;
        public static int action_primary = 2130903043;
        public static int activation_code = 2130903044;
        public static int status_text = 2130903045;
        public static int tab_activity = 2130903046;
        public static int tab_protection = 2130903047;
        public static int tab_settings = 2130903048;
        private id() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2130968576;
        public static int ic_launcher_round = 2130968577;
        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 2131034112;
        public static int auto_reconnect = 2131034113;
        public static int notification_channel = 2131034114;
        private string() {}
    }

    public static final class style {
        public static int Theme_Nblock = 2131099648;
        public static int Theme_Nblock_Base = 2131099649;
        private style() {}
    }

    public static final class xml {
        public static int data_extraction_rules = 2131165184;
        public static int network_security_config = 2131165185;
        private xml() {}
    }
}

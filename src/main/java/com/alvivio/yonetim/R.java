package com.alvivio.yonetim;

public final class R {
    private R() {}

    public static final class layout {
        public static int activity_main = 2131427356;

        private layout() {}
    }

    public static final class id {
        public static int webView = 2131231172;
        public static int swipeRefresh = 2131231110;
        public static int loadingOverlay = 2131230934;
        public static int offlineView = 2131231009;
        public static int btnRetry = 2131230808;

        private id() {}
    }

    public static final class drawable {
        public static int ic_wifi_off = 2131165338;
        public static int ic_tent = 2131165337;
        public static int btn_green = 2131165309;

        private drawable() {}
    }

    public static final class style {
        public static int Theme_AlvivioYonetim = 2131690023;

        private style() {}
    }
}

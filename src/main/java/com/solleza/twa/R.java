package com.solleza.twa;

public final class R {
    private R() {}

    public static final class string {
        public static int hostName = 2131558442;
        public static int launcherName = 2131558444;
        public static int launchUrl = 2131558443;
        public static int providerAuthority = 2131558449;
        public static int appName = 2131558429;
        public static int assetStatements = 2131558430;
        public static int oldPackages = 2131558448;
        private string() {}
    }

    public static final class color {
        public static int colorPrimary = 2131034160;
        public static int backgroundColor = 2131034141;
        public static int navigationColor = 2131034183;
        private color() {}
    }

    public static final class drawable {
        public static int splash = 2131165292;
        public static int ic_notification_icon = 2131165277;
        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131492864;
        public static int ic_launcher_foreground = 2131492865;
        private mipmap() {}
    }

    public static final class xml {
        public static int filepaths = 2131755008;
        private xml() {}
    }
}

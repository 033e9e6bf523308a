package com.calvemex.app;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}

        public static int ic_launcher_background = 0x7f040006;
        public static int ic_launcher_foreground = 0x7f040007;
        public static int ic_notification = 0x7f040008;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f080000;
        public static int ic_launcher_round = 0x7f080001;
    }

    public static final class style {
        private style() {}

        public static int Theme_SmsServerApp = 0x7f0a000a;
    }

    public static final class string {
        private string() {}

        public static int app_name = 0x7f090001;
        public static int notification_channel_description = 0x7f09004b;
        public static int notification_channel_name = 0x7f09004c;
    }

    public static final class xml {
        private xml() {}

        public static int file_paths = 0x7f0c0000;
    }
}

package app.galratec;

public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_notification = 0x7f040009;
        public static int ic_logo = 0x7f040008;
        public static int ic_launcher_bg = 0x7f040007;
        public static int tv_banner = 0x7f040017;
        private drawable() {}
    }

    public static final class color {
        public static int brand = 0x7f020002;
        public static int splash = 0x7f020007;
        private color() {}
    }

    public static final class style {
        public static int Theme_Galratec = 0x7f0b0009;
        private style() {}
    }

    public static final class font {
        public static int sora = 0x7f050003;
        public static int mono_medium = 0x7f050000;
        public static int mono_semibold = 0x7f050002;
        public static int mono_regular = 0x7f050001;
        private font() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f090000;
        private mipmap() {}
    }
}

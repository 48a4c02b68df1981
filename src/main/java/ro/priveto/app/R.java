package ro.priveto.app;

/** Resursele aplicatiei. */
public final class R {
    private R() {}

    /** Culorile */
    public static final class color {
        public static int colorPrimary     = 0x7f060031;
        public static int iconBackground   = 0x7f060069;
        public static int splashscreen_background = 0x7f0603b4;
        private color() {}
    }

    /** Poze mici (drawable) */
    public static final class drawable {
        public static int ic_launcher_background   = 0x7f0800e6;
        public static int rn_edit_text_material    = 0x7f08018c;
        public static int splashscreen_logo        = 0x7f08018d;
        private drawable() {}
    }

    /** Numere (portul serverului de dezvoltare RN) */
    public static final class integer {
        public static int react_native_dev_server_port = 0x7f0b0048;
        private integer() {}
    }

    /** Iconite de aplicatie (launcher, foreground, round) */
    public static final class mipmap {
        public static int ic_launcher            = 0x7f0f0000;
        public static int ic_launcher_foreground = 0x7f0f0001;
        public static int ic_launcher_round      = 0x7f0f0002;
        private mipmap() {}
    }

    /** Texte */
    public static final class string {
        public static int app_name                   = 0x7f11001d;
        public static int expo_splash_screen_resize_mode = 0x7f11009d;
        public static int react_native_dev_server_ip = 0x7f110123;
        private string() {}
    }

    /** Stiluri (tema principala, ecran de start) */
    public static final class style {
        public static int AppTheme               = 0x7f12000d;
        public static int Theme_App_SplashScreen = 0x7f120286;
        private style() {}
    }
}

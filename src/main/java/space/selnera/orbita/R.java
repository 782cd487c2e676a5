package space.selnera.orbita;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}
        public static int ic_note = 0x7f040015;
    }

    public static final class color {
        private color() {}
        public static int ic_back = 0x7f02000b;
    }

    public static final class raw {
        private raw() {}
        public static int ring = 0x7f090003;
        public static int msg = 0x7f090002;
        public static int hang = 0x7f090001;
    }

    public static final class string {
        private string() {}
        public static int google_app_id = 0x7f0a0015;
        public static int google_api_key = 0x7f0a0014;
        public static int gcm_defaultSenderId = 0x7f0a0013;
        public static int project_id = 0x7f0a0018;
        public static int google_crash_reporting_api_key = 0x7f0a0016;
        public static int google_storage_bucket = 0x7f0a0017;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f080000;
        public static int ic_launcher_fg = 0x7f080001;
    }
}

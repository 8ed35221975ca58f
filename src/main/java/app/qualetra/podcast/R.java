package app.qualetra.podcast;

public final class R {

    private R() {
    }

    public static final class color {
        private color() {
        }

        public static int ic_launcher_background = 0x7f06004f;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int ic_forward_30 = 0x7f0800c3;
        public static int ic_replay_15 = 0x7f0800c4;
        public static int splash = 0x7f0800dc;
    }

    public static final class layout {
        private layout() {
        }

        public static int activity_main = 0x7f0d001c;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 0x7f0e0000;
        public static int ic_launcher_foreground = 0x7f0e0001;
        public static int ic_launcher_round = 0x7f0e0002;
    }

    public static final class string {
        private string() {
        }

        public static int app_name = 0x7f11001c;
        public static int asset_statements = 0x7f11001d;
        public static int custom_url_scheme = 0x7f110039;
        public static int gcm_defaultSenderId = 0x7f110074;
        public static int google_api_key = 0x7f110075;
        public static int google_app_id = 0x7f110076;
        public static int google_crash_reporting_api_key = 0x7f110077;
        public static int google_storage_bucket = 0x7f110078;
        public static int package_name = 0x7f110080;
        public static int project_id = 0x7f110081;
        public static int server_client_id = 0x7f110083;
        public static int title_activity_main = 0x7f110085;
    }

    public static final class style {
        private style() {
        }

        public static int AppTheme = 0x7f120005;
        public static int AppTheme_NoActionBar = 0x7f120006;
        public static int AppTheme_NoActionBarLaunch = 0x7f120007;
    }

    public static final class xml {
        private xml() {
        }

        public static int config = 0x7f140000;
        public static int data_extraction_rules = 0x7f140001;
        public static int file_paths = 0x7f140002;
    }
}

package za.co.welrevia.clearscanner;

/**
 * Resource identifiers for the app's strings, drawables, mipmaps, colours,
 * styles and XML resources.
 */
public final class R {

    private R() {}

    public static final class string {
        private string() {}
        public static int app_name = 0x7f0d001c;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_background = 0x7f070072;
        public static int ic_launcher_foreground = 0x7f070073;
        public static int welrevia_logo           = 0x7f070074;
        public static int welrevia_logo_placeholder = 0x7f070075;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher       = 0x7f0c0000;
        public static int ic_launcher_round = 0x7f0c0001;
    }

    public static final class color {
        private color() {}
        public static int white         = 0x7f050068;
        public static int welrevia_green = 0x7f05004d;
        public static int welrevia_gold  = 0x7f05004c;
    }

    public static final class style {
        private style() {}
        public static int Theme_WelreviaClearScanner = 0x7f0e010f;
    }

    public static final class xml {
        private xml() {}
        public static int file_paths = 0x7f100000;
    }
}

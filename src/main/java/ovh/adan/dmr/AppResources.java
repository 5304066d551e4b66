/*
 * Holds integer resource ids in nested holder classes, one per resource type, which other code
 * reads as AppResources.drawable.ic_nodus and the like.
 */
package ovh.adan.dmr;

public final class AppResources {
    private AppResources() {}

    public static final class mipmap {
        /**
         * These fields are public static but not final, so any code may reassign them and every
         * later read sees the new value.
         */
        public static int ic_launcher = 2131492864;
        private mipmap() {}
    }

    public static final class drawable {
        public static int ic_nodus = 2131165278;
        public static int ic_stat_notif = 2131165279;
        public static int ic_launcher_bg = 2131165277;
        private drawable() {}
    }

    public static final class xml {
        public static int usb_device_filter = 2131755009;
        public static int ptt_accessibility = 2131755008;
        private xml() {}
    }

    public static final class string {
        public static int app_name = 2131558428;
        public static int ptt_acc_summary = 2131558437;
        public static int ptt_acc_desc = 2131558436;
        private string() {}
    }
}

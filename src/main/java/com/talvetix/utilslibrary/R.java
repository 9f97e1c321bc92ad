package com.talvetix.utilslibrary;

public final class R {
    public static final class drawable {
        public static final int ic_launcher = 0x7f020046;
    }
    public static final class id {
        public static final int listContainer = 0x7f06003c;
        public static final int listProgressBar = 0x7f06003b;
        public static final int listProgressContainer = 0x7f06003a;
    }
    public static final class layout {
        public static final int list_with_progress = 0x7f030012;
    }
    public static final class string {
        public static final int app_name = 0x7f050000;
        public static final int list_empty = 0x7f050004;
    }
}

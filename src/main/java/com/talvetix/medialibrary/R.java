package com.talvetix.medialibrary;

public final class R {
    public static final class drawable {
        public static final int ic_launcher=0x7f020046;
    }
    public static final class id {
        public static final int mediaservice_notification=0x7f060000;
    }
    public static final class integer {
        public static final int quavaren_media_library_version=0x7f070000;
    }
    public static final class string {
        public static final int app_name=0x7f050000;
        public static final int mediaplayer_audiofocus_request_failed=0x7f050003;
        public static final int mediaplayer_notification_click_to_return=0x7f050002;
        public static final int mediaplayer_notification_format=0x7f050001;
    }
}

package com.talrono.dartschallengemsports.resources;

public final class R {
    public static final class bool {
        public static final int com_appboy_handle_push_deep_links_automatically=0x7f090004;
        public static final int com_appboy_inapp_show_inapp_messages_automatically=0x7f090005;
        public static final int com_appboy_push_adm_messaging_registration_enabled=0x7f090006;
        public static final int com_appboy_push_gcm_messaging_registration_enabled=0x7f090007;
    }
    public static final class drawable {
        public static final int app_icon_l=0x7f020054;
        public static final int app_icon_s=0x7f020055;
    }
    public static final class string {
        public static final int com_appboy_api_key=0x7f06005b;
        public static final int com_appboy_push_gcm_sender_id=0x7f06005d;
        public static final int com_appboy_sdk_flavor=0x7f06005e;
    }
}

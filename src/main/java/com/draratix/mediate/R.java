package com.draratix.mediate;

public final class R {
    public static final class dimen {
        public static final int activity_horizontal_margin=0x7f07001b;
        public static final int activity_vertical_margin=0x7f070056;
    }
    public static final class id {
        public static final int activity_hypr_mediate_test_mode=0x7f0b0086;
        public static final int videoView=0x7f0b0087;
    }
    public static final class layout {
        public static final int activity_hypr_mediate_test_mode=0x7f04001b;
    }
}

package com.landaren.sdk.hoyolink;

public final class R {
    private R() {}

    public static final class drawable {
        public static final int hoyolink_arrow_back_round = 2131165328;

        private drawable() {}
    }
}

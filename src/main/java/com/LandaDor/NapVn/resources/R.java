package com.LandaDor.NapVn.resources;

public final class R {
    private R() {}

    public static final class string {
        public static final int app_name = 2131689506;
        public static final int game_view_content_description = 2131689561;

        private string() {}
    }
}

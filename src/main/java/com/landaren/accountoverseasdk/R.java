package com.landaren.accountoverseasdk;

public final class R {
    private R() {}

    public static final class color {
        public static final int mys_blue = 2131034211;
        public static final int porte_os_gray_0 = 2131034215;
        public static final int rect_gray = 2131034224;
        public static final int rect_toast = 2131034225;
        public static final int text_normal = 2131034238;
        public static final int text_tab = 2131034239;
        public static final int white = 2131034265;

        private color() {}
    }

    public static final class drawable {
        public static final int back = 2131165264;
        public static final int close = 2131165274;
        public static final int porte_os_bottom_rect = 2131165351;
        public static final int shared_rect_toast = 2131165352;

        private drawable() {}
    }

    public static final class id {
        public static final int toast_text = 2131231048;

        private id() {}
    }

    public static final class layout {
        public static final int shared_toast_common = 2131427395;

        private layout() {}
    }
}

package com.gyf.immersionbar;

public final class R {

    private R() {}

    public static final class id {
        private id() {}

        public static final int action_bar_container = 0x7f080009;
        public static final int immersion_fits_layout_overlap = 0x7f08011f;
        public static final int immersion_navigation_bar_view = 0x7f080120;
        public static final int immersion_status_bar_view = 0x7f080121;
    }
}

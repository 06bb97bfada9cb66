package com.mpaas.convert.project.main.fat.aar;

public final class R {

    private R() {
    }

    public static final class drawable {
        public static final int big_progress_bar = 2131230829;
        public static final int ic_refresh = 2131231142;
        public static final int ic_stream_video_shadow = 2131231144;
        public static final int scan_ray = 2131231270;
        public static final int h5_title_bar_progress_bg = 2131231129;

        public static final int default_loading_icon = 2131230965;


        public static final int ic_flash_off = 2131231132;
        public static final int ic_flash_on = 2131231133;

        public static final int ic_video_pause = 2131231145;
        public static final int ic_video_play = 2131231146;

        public static final int ic_seek_dot = 2131231143;
        public static final int ic_video_top_shadow = 2131231147;

        private drawable() {
        }
    }
}

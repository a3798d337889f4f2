package com.jaldara.updateapp;

/**
 * Automatically generated file. DO NOT MODIFY
 *
 * This should not be modified by hand.
 */
public final class R {
    public static final class dimen {
        public static final int activity_horizontal_margin=2131230720;
        public static final int activity_vertical_margin=2131230721;
    }

    public static final class drawable {
        public static final int ic_launcher=2130837539;
    }

    public static final class id {
    }

    public static final class layout {
        public static final int activity_main=2130903051;
    }

    public static final class string {
        public static final int action_settings=2131099650;

        public static final int app_name=2131099648;

        public static final int hello_world=2131099649;

    }

}

package com.xw.repo;

public final class R {

    private R() {
    }

    public static final class attr {
        public static final int x_clearDrawable = 2130903862;
        public static final int x_disableClear = 2130903863;
        public static final int x_disableEmoji = 2130903864;
        public static final int x_disableTogglePwdDrawable = 2130903865;
        public static final int x_hidePwdDrawable = 2130903866;
        public static final int x_separator = 2130903867;
        public static final int x_showPwdDrawable = 2130903868;

        private attr() {
        }
    }

    public static final class drawable {
        public static final int x_et_svg_ic_clear_24dp = 2131165458;
        public static final int x_et_svg_ic_hide_password_24dp = 2131165459;
        public static final int x_et_svg_ic_show_password_24dp = 2131165460;

        private drawable() {
        }
    }

    public static final class string {
        public static final int app_name = 2131558429;

        private string() {
        }
    }

    public static final class styleable {
        public static final int XEditText_x_clearDrawable = 0;
        public static final int XEditText_x_disableClear = 1;
        public static final int XEditText_x_disableEmoji = 2;
        public static final int XEditText_x_disableTogglePwdDrawable = 3;
        public static final int XEditText_x_hidePwdDrawable = 4;
        public static final int XEditText_x_separator = 5;
        public static final int XEditText_x_showPwdDrawable = 6;
        public static final int[] XEditText = new int[]{2130903862, 2130903863, 2130903864, 2130903865, 2130903866, 2130903867, 2130903868};

        private styleable() {
        }
    }

}

package com.google.vr.widgets.common;

public final class R {

    private R() {
    }

    public static final class drawable {
        public static final int quantum_ic_cardboard_white_24 = 2131231132;
        public static final int quantum_ic_close_white_24 = 2131231133;
        public static final int quantum_ic_fullscreen_white_24 = 2131231134;
        public static final int quantum_ic_info_white_24 = 2131231135;

        private drawable() {
        }
    }

    public static final class layout {
        public static final int ui_view_embed = 2131558656;

        private layout() {
        }
    }

    public static final class id {
        public static final int control_layout = 2131362000;
        public static final int fullscreen_back_button = 2131362131;
        public static final int fullscreen_button = 2131362132;
        public static final int info_button = 2131362204;
        public static final int vr_mode_button = 2131362627;
        public static final int vrwidget_inner_view = 2131362628;

        private id() {
        }
    }

    public static final class dimen {
        public static final int button_padding = 2131165270;

        private dimen() {
        }
    }

    public static final class style {
        public static final int ControlButton = 2131820743;

        private style() {
        }
    }
}

package io.quanetra.statusbar.res;

/** @noinspection ALL */
public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static final int fyber_background = 2131099785;
        public static final int mintegral_background = 2131099949;
        public static final int white_background = 2131100024;
    }

    public static final class string {
        private string() {}

        public static final int notch_support = 2131886475;
        public static final int notch_support_type = 2131886476;
    }

    public static final class style {
        private style() {}

        public static final int CustomFyberFullscreen = 2131951785;
        public static final int CustomMintegralFullscreen = 2131951786;
        public static final int QuanetraActivityTheme = 2131951915;
        public static final int QuanetraApplicationTheme = 2131951916;
    }
}

package io.quanetra.client.res;

/** @noinspection ALL */
public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static final int background = 2131099700;
    }

    public static final class style {
        private style() {}

        public static final int UnityThemeSelectorQuanetra = 2131952016;
    }

    public static final class xml {
        private xml() {}

        public static final int network_security_config = 2132082693;
    }
}

package com.prinoria.android;

public final class R {
    private R() {
    }

    public static final class color {
        public static int ic_launcher_background = 2130903044;

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_launcher_foreground = 2131034122;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131296256;
        public static int ic_launcher_round = 2131296257;

        private mipmap() {
        }
    }

    public static final class style {
        public static int Theme_PrinoRia = 2131427338;

        private style() {
        }
    }
}

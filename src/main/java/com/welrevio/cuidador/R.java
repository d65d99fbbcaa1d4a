package com.welrevio.cuidador;

/** Identificadores de recursos. */
public final class R {
    private R() {
    }

    public static final class drawable {
        public static int celeste_avatar = 0x7f040000;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f080000;
        public static int ic_launcher_round = 0x7f080001;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 0x7f0a0001;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_Cuidador = 0x7f0b0009;

        private style() {
        }
    }
}

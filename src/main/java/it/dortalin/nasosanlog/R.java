package it.dortalin.nasosanlog;

public final class R {
    private R() {
    }

    public static final class color {
        public static int sfondofinestra = 0x7f020006;

        private color() {
        }
    }

    public static final class drawable {
        public static int icon = 0x7f040006;
        public static int logo_dortalin = 0x7f040007;

        private drawable() {
        }
    }

    public static final class string {
        public static int nome_app = 0x7f08004a;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_DortaLinLog = 0x7f090009;

        private style() {
        }
    }

    public static final class xml {
        public static int percorsi_provider = 0x7f0b0000;

        private xml() {
        }
    }
}

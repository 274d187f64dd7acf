package cl.zaltarex.dueno;

/**
 * R — Archivo de recursos.
 *
 * Contiene los IDs de recursos de la app:
 *   - R.string.*  → textos e IDs del XML
 *   - R.raw.*     → archivos de audio
 *   - R.mipmap.*  → íconos de lanzador
 */
public final class R {
    private R() {}

    public static final class color {
        public static int morado = 0x7f05004c;
        public static int oro    = 0x7f05004f;
        private color() {}
    }

    public static final class drawable {
        public static int ic_aviso = 0x7f07006c;
        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher            = 0x7f0c0000;
        public static int ic_launcher_background = 0x7f0c0001;
        public static int ic_launcher_foreground = 0x7f0c0002;
        public static int ic_launcher_round      = 0x7f0c0003;
        private mipmap() {}
    }

    /**
     * Archivos de audio en res/raw/.
     *
     * Para usar con MediaPlayer:
     *   MediaPlayer mp = MediaPlayer.create(this, R.raw.timbre);
     *   mp.start();
     */
    public static final class raw {
        public static int timbre = 0x7f0d0001;
        private raw() {}
    }

    public static final class style {
        public static int Tema = 0x7f0f00bc;
        private style() {}
    }

    public static final class string {
        public static int app_name             = 0x7f0e001e;
        public static int canal_avisos         = 0x7f0e0026;
        public static int canal_avisos_desc    = 0x7f0e0027;
        public static int default_web_client_id = 0x7f0e003a;
        public static int gcm_defaultSenderId  = 0x7f0e003c;
        public static int google_api_key       = 0x7f0e003d;
        public static int google_app_id        = 0x7f0e003e;
        public static int google_crash_reporting_api_key = 0x7f0e003f;
        public static int google_storage_bucket = 0x7f0e0040;
        public static int project_id           = 0x7f0e0041;
        private string() {}
    }
}

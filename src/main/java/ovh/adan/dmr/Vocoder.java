package ovh.adan.dmr;

/**
 * Couche Java minimale au-dessus du vocodeur. Les méthodes natives sont liées
 * à libdmrvocoder.so via JNI. Chargement paresseux et robuste : si la lib est
 * absente ou ne charge pas, getReady() reste false et l'audio est ignoré sans
 * planter.
 */
// DMR Vocoder
public final class Vocoder {

    public static final Companion Companion = new Companion();

    private boolean ready = false;

    /**
     * Static, so the library loads once per process no matter how many instances exist.
     */
    private static volatile boolean loaded;

    public boolean init() {
        // This is a native call, so Companion.load() must have returned true first; otherwise
        // UnsatisfiedLinkError is thrown.
        ready = nativeInit();
        return ready;
    }

    public boolean getReady() { return ready; }

    public short[] decode(byte[] ambe9) {
        // Returns null while not ready and does not touch native code.
        return ready ? nativeDecode(ambe9) : null;
    }

    public byte[] encode(short[] pcm160) {
        return ready ? nativeEncode(pcm160) : null;
    }

    public void release() {
        if (ready) nativeRelease();
        ready = false;
    }

    // --- symboles natifs ---
    private native boolean nativeInit();
    private native short[] nativeDecode(byte[] ambe9);
    private native byte[]  nativeEncode(short[] pcm160);
    private native void    nativeRelease();

    public static final class Companion {
        private Companion() {}

        public boolean load() {
            if (loaded) return true;
            try {
                System.loadLibrary("dmrvocoder");
                loaded = true;
                return true;
            } catch (Throwable t) {
                return false;
            }
        }
    }
}

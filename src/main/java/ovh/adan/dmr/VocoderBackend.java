package ovh.adan.dmr;

/**
 * Abstraction vocodeur.
 */
// DMR Vocoder
public interface VocoderBackend {
    boolean init();
    /**
     * Both directions take N frames per call, one frame per row, with the sizes shown.
     */
    byte[][] encode(short[][] frames);   // PCM [N][160] -> AMBE [N][9]
    short[][] decode(byte[][] frames);   // AMBE [N][9]   -> PCM [N][160]
    void release();
}

package app.audio;

/**
 * Decoder settings.
 */
public final class DecoderConfig {

    /**
     * How the decoder finds the end of a frame: by the silence after it, or by the lengths its
     * header announces.
     */
    public enum FrameMode {
        SILENCE,
        LENGTH
    }
}

package unnamed;

/**
 * Stand-in for ExoPlayer's Ac3Util frame size table (ATSC A/52, table 5.18).
 */
public final class Ac3Sizes {
    public static final int[] BITRATES_KBPS = {
        32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 384, 448, 512, 576, 640};

    /**
     * The size in bytes of a sync frame, or -1 for a reserved sample rate or size code. At 44.1 kHz
     * odd size codes add one word.
     */
    public static int syncFrameSize(int fscod, int frmsizecod) {
        if (fscod > 2 || frmsizecod < 0 || frmsizecod / 2 >= BITRATES_KBPS.length) return -1;
        int bitrate = BITRATES_KBPS[frmsizecod / 2];
        int words = fscod == 0 ? bitrate * 2 : fscod == 2 ? bitrate * 3 : bitrate * 96000 / 44100 + (frmsizecod & 1);
        return words * 2;
    }
}

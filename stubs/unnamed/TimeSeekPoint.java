package unnamed;

/**
 * Stand-in for ExoPlayer's SeekMap.Unseekable: no seeking, only the duration.
 */
public final class TimeSeekPoint {
    public final long durationUs;

    /**
     * ExoPlayer's Unseekable can also take a start position.
     */
    public TimeSeekPoint(long durationUs) {
        this.durationUs = durationUs;
    }
}

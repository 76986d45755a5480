package unnamed;

/**
 * Stand-in for ExoPlayer's TrackIdGenerator.
 */
public final class SeekParams {
    public final int firstTrackId;
    public final int trackIdIncrement;

    /**
     * Holds values only; generates no ids.
     */
    public SeekParams(int firstTrackId, int trackIdIncrement) {
        this.firstTrackId = firstTrackId;
        this.trackIdIncrement = trackIdIncrement;
    }
}

package unnamed;

/**
 * Stand-in for ExoPlayer's PlaybackParameters.
 */
public final class PlaybackRate {
    public final float speed;
    public final float pitch;

    public PlaybackRate(float speed, float pitch) {
        this.speed = speed;
        this.pitch = pitch;
    }
}

package unnamed;

/**
 * Stand-in for ExoPlayer's PlaybackParameters. As there, speed and pitch must be above 0.
 */
public final class PlaybackRate {
    public final float speed;
    public final float pitch;

    public PlaybackRate(float speed, float pitch) {
        if (!(speed > 0) || !(pitch > 0)) throw new IllegalArgumentException("Speed and pitch must be above 0");
        this.speed = speed;
        this.pitch = pitch;
    }
}

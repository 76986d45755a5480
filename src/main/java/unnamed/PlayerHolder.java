/*
 * Binds a player to its buffer settings and to the surface producer it draws on. PlayerRegistry
 * stores holders under that producer's id.
 */
package unnamed;

import io.flutter.view.TextureRegistry.SurfaceProducer;

public final class PlayerHolder {
    public final PlaybackEngineImpl player;
    public final BufferConfig bufferConfig;
    public final SurfaceProducer producer;
    public boolean surfaceEnabled;

    public PlayerHolder(PlaybackEngineImpl player, BufferConfig bufferConfig, SurfaceProducer producer) {
        this.player = player;
        this.bufferConfig = bufferConfig;
        this.producer = producer;
    }
}

/*
 * The wiring order matters. The registry exists before the bridge that takes it, and
 * registry.bridge must be set before a create or dispose call arrives, since both use it.
 */
package unnamed;

/**
 * The video player plugin: its player registry and the playback bridge.
 */
public final class PlaybackPlugin implements PluginBase {
    public NativePlaybackBridge bridge;

    @Override
    public void onAttachedToEngine(EngineHandle engine) {
        PlayerRegistry registry = new PlayerRegistry(engine);
        bridge = new NativePlaybackBridge(engine.activity.getApplicationContext(), engine.messenger, registry);
        bridge.activity = engine.activity;
        registry.bridge = bridge;
    }
}

package unnamed;

/**
 * Stand-in for the Flutter plugin interface.
 */
public interface PluginBase {
    void onAttachedToEngine(EngineHandle engine);
}

package unnamed;

import java.util.HashMap;

/**
 * Stand-in for the Flutter engine's plugin registry: plugins by class.
 */
public final class PluginBindingMap {
    public final HashMap<Class<?>, PluginBase> plugins = new HashMap<>();
    public final EngineHandle engine;

    public PluginBindingMap(EngineHandle engine) {
        this.engine = engine;
    }

    /**
     * A second plugin of one class replaces the first here; Flutter keeps the first.
     */
    public void add(PluginBase plugin) {
        plugins.put(plugin.getClass(), plugin);
        plugin.onAttachedToEngine(engine);
    }
}

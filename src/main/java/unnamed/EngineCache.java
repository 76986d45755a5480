/*
 * One static slot: each new engine replaces the previous one for every reader.
 */
package unnamed;

/**
 * The engine of the running activity, set in MainActivity.configureFlutterEngine.
 */
public final class EngineCache {
    public static EngineHandle registry;
}

/*
 * cancelAll bumps generation, so every running preload that holds an older token stops at its next
 * chunk. executor is a cached thread pool.
 */
package unnamed;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A preload runs while the generation it was given is current.
 */
public final class PreloadManager {
    public static volatile int generation;
    public static final ExecutorService executor = Executors.newCachedThreadPool();

    public static void cancelAll() {
        generation++;
    }
}

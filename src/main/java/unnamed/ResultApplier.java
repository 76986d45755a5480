/*
 * Callback applying a result to a player handle with event flags.
 */
package unnamed;

public interface ResultApplier {
    void apply(PlayerHandle playerHandle, EventFlags eventFlags);
}

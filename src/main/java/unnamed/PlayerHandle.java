/*
 * Carries no state; it is the type of the first argument of ResultApplier.apply.
 */
package unnamed;

public final class PlayerHandle {
}

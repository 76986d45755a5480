/*
 * Carries no state; it is the type of the second argument of ResultApplier.apply.
 */
package unnamed;

public final class EventFlags {
}

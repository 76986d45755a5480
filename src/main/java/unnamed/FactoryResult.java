/*
 * Wraps one int value that is fixed once constructed.
 */
package unnamed;

public final class FactoryResult {
    public final int value;

    public FactoryResult(int value) {
        this.value = value;
    }
}

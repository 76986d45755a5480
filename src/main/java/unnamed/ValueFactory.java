/*
 * Each create call chooses its result by kind: 0 and any unlisted kind give a new
 * FactoryResult(1), 1 gives FactoryResult(0), 3 gives FactoryResult(2), and 2 gives the boxed
 * integer 33554432.
 */
package unnamed;

public final class ValueFactory implements ValueSupplier {
    public final int kind;

    public ValueFactory(final int kind) {
        this.kind = kind;
    }

    @Override
    public Object create() {
        switch (this.kind) {
            case 0:
                return new FactoryResult(1);
            case 1:
                return new FactoryResult(0);
            case 2:
                return 33554432;
            case 3:
                return new FactoryResult(2);
            default:
                return new FactoryResult(1);
        }
    }
}

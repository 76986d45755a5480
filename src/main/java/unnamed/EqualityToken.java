/*
 * A stateless marker: all instances compare equal and share hash code 0, which keeps equals and
 * hashCode consistent. INSTANCE is the shared copy.
 */
package unnamed;

public final class EqualityToken {
    public static final EqualityToken INSTANCE = new EqualityToken();

    static {
        MediaUtils.fieldKey(0);
        MediaUtils.fieldKey(1);
        MediaUtils.fieldKey(2);
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        } else {
            if (!(other instanceof EqualityToken)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int hashCode() {
        return 0;
    }
}

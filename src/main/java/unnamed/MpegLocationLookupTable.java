/*
 * Holds the contents of an ID3 "MLLT" frame as a value object: the reference spacing in MPEG
 * frames, bytes and milliseconds, plus the per-reference byte and millisecond deviations.
 */
package unnamed;

import java.util.Arrays;

public final class MpegLocationLookupTable extends Frame {
    public final int bytesBetweenReference;
    public final int[] bytesDeviations;
    public final int mpegFramesBetweenReference;
    public final int[] millisecondsDeviations;
    public final int millisecondsBetweenReference;

    public MpegLocationLookupTable(final int mpegFramesBetweenReference, final int bytesBetweenReference, final int millisecondsBetweenReference, final int[] bytesDeviations, final int[] millisecondsDeviations) {
        super("MLLT");
        this.mpegFramesBetweenReference = mpegFramesBetweenReference;
        this.bytesBetweenReference = bytesBetweenReference;
        this.millisecondsBetweenReference = millisecondsBetweenReference;
        this.bytesDeviations = bytesDeviations;
        this.millisecondsDeviations = millisecondsDeviations;
    }

    @Override
    public final boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        // The loop body runs at most once. Matching fields break out to return true, and a
        // mismatch, null or different class falls through to return false. The class must match
        // exactly, so a subclass instance is never equal, and the arrays are compared by content.
        do {
            if (o != null) {
                if (MpegLocationLookupTable.class == o.getClass()) {
                    final MpegLocationLookupTable mpegLocationLookupTable = (MpegLocationLookupTable) o;
                    if (this.mpegFramesBetweenReference == mpegLocationLookupTable.mpegFramesBetweenReference && this.bytesBetweenReference == mpegLocationLookupTable.bytesBetweenReference && this.millisecondsBetweenReference == mpegLocationLookupTable.millisecondsBetweenReference && Arrays.equals(this.bytesDeviations, mpegLocationLookupTable.bytesDeviations) && Arrays.equals(this.millisecondsDeviations, mpegLocationLookupTable.millisecondsDeviations)) {
                        break;
                    }
                }
            }
            return false;
        } while (true);
        return true;
    }

    @Override
    public final int hashCode() {
        // Starts from 17 * 31 = 527 and folds in each field with factor 31, hashing the arrays by
        // content so that equal objects hash alike.
        return (((((527 + this.mpegFramesBetweenReference) * 31 + this.bytesBetweenReference) * 31 + this.millisecondsBetweenReference) * 31 + Arrays.hashCode(this.bytesDeviations)) * 31 + Arrays.hashCode(this.millisecondsDeviations));
    }
}

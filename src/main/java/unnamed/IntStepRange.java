package unnamed;

import kotlin.ranges.IntProgression;

/**
 * From start to endInclusive by step: (0, 5, 1) gives 0..5.
 */
public final class IntStepRange extends IntProgression {
    public IntStepRange(int start, int endInclusive, int step) {
        super(start, endInclusive, step);
    }
}

/*
 * Compares boxed longs by multiplying their natural order by a stored sign.
 */
package sort;

import java.util.Comparator;

/** Orders numbers (backup times): direction 1 ascending, -1 descending. */
public final class SortOrder implements Comparator<Long> {
    public final int direction;

    public SortOrder(int direction) {
        this.direction = direction;
    }

    @Override
    public int compare(Long first, Long second) {
        // Example: direction -1, first 5 and second 3 give -1 * 1 = -1, so 5 sorts first.
        return direction * first.compareTo(second);
    }
}

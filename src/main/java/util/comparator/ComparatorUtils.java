/*
 * Static helpers that forward comparison and comparator lookup to NaturalComparator, accepting
 * null for either argument of compare.
 */
package util.comparator;

import java.util.Comparator;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ComparatorUtils extends ComparatorBase {
    public static int compare(@Nullable Comparable a, @Nullable Comparable b) {
        return NaturalComparator.compare(a, b);
    }

    @NotNull
    public static Comparator getComparator() {
        return NaturalComparator.getComparator();
    }
}

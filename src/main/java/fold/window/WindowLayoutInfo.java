package fold.window;

import java.util.List;

import kotlin.collections.CollectionsKt;

/**
 * Equality and hash use only displayFeatures, which must be non-null or equals and hashCode throw.
 */
public final class WindowLayoutInfo {
    public final List displayFeatures;

    public WindowLayoutInfo(List displayFeatures) {
        this.displayFeatures = displayFeatures;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (other == null || !WindowLayoutInfo.class.equals(other.getClass())) return false;

        Object otherFeatures = ((WindowLayoutInfo) other).displayFeatures;
        return displayFeatures.equals(otherFeatures);
    }

    @Override
    public int hashCode() {
        return displayFeatures.hashCode();
    }

    @Override
    public String toString() {
        String joined = CollectionsKt.joinToString(
                displayFeatures,
                ", ",
                "WindowLayoutInfo{ DisplayFeatures[",
                "] }",
                -1,
                "...",
                null
        );

        return joined;
    }
}

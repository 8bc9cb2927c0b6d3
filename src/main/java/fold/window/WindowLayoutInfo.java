package fold.window;

import java.util.Collection;
import java.util.List;

/**
 * Equality and hash use only displayFeatures, which must be non-null or equals and hashCode throw.
 */
public final class WindowLayoutInfo {
    public final Object displayFeatures;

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
        // The Collection cast holds because the constructor accepts only a List.
        String joined = q1.f_2.g0(
                (Collection) displayFeatures,
                ", ",
                "WindowLayoutInfo{ DisplayFeatures[",
                "] }",
                null,
                56
        );

        return joined;
    }
}

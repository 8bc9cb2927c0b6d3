/*
 * Serves both as a set of named label constants and as a wrapper around a WindowBackend, and kind
 * tells the two apart.
 */
package fold.window;

import androidx.window.layout.adapter.WindowBackend;

/**
 * Kinds 0 to 2 hold a String label in value. Kind 3 holds a backend, so toString falls back to
 * Object's.
 */
public final class WindowInfoTrackerImpl implements WindowInfoTracker {

    /**
     * Labels share kinds in pairs: NONE/FULL 0, FLAT/HALF_OPENED 1, FOLD/HINGE 2.
     */
    public static final WindowInfoTrackerImpl NONE = new WindowInfoTrackerImpl(0, "NONE");
    public static final WindowInfoTrackerImpl FULL = new WindowInfoTrackerImpl(0, "FULL");
    public static final WindowInfoTrackerImpl FLAT = new WindowInfoTrackerImpl(1, "FLAT");
    public static final WindowInfoTrackerImpl HALF_OPENED = new WindowInfoTrackerImpl(1, "HALF_OPENED");
    public static final WindowInfoTrackerImpl FOLD = new WindowInfoTrackerImpl(2, "FOLD");
    public static final WindowInfoTrackerImpl HINGE = new WindowInfoTrackerImpl(2, "HINGE");

    public final int kind;
    /**
     * A String for kinds 0 to 2 and a WindowBackend for kind 3, so readers must cast according to
     * kind.
     */
    public final Object value;

    public WindowInfoTrackerImpl(int kind, String label) {
        this.kind = kind;
        this.value = label;
    }

    /**
     * Kind 3 is set only by this constructor.
     */
    public WindowInfoTrackerImpl(WindowBackend backend) {
        this.kind = 3;
        this.value = backend;
    }

    @Override
    public String toString() {
        // FOLD has kind 2, so it prints "FOLD"; a wrapper built from a backend has kind 3 and
        // takes the default branch.
        switch (kind) {
            case 0: return (String) value;
            case 1: return (String) value;
            case 2: return (String) value;
            default: return super.toString();
        }
    }
}

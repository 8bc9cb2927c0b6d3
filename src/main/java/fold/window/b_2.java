package fold.window;

import androidx.window.layout.adapter.WindowBackend;

/**
 * Kinds 0 to 2 hold a String label in h. Kind 3 holds a backend, so toString falls back to
 * Object's.
 */
public final class b_2 implements h_2 {

    /**
     * Labels share kinds in pairs: NONE/FULL 0, FLAT/HALF_OPENED 1, FOLD/HINGE 2.
     */
    public static final b_2 i = new b_2(0, "NONE");
    public static final b_2 j = new b_2(0, "FULL");
    public static final b_2 k = new b_2(1, "FLAT");
    public static final b_2 l = new b_2(1, "HALF_OPENED");
    public static final b_2 m = new b_2(2, "FOLD");
    public static final b_2 n = new b_2(2, "HINGE");

    public final int g;
    public final Object h;

    public b_2(int kind, String label) {
        this.g = kind;
        this.h = label;
    }

    public b_2(WindowBackend backend) {
        this.g = 3;
        int mode = n_2.b;
        this.h = backend;
    }

    @Override
    public String toString() {
        switch (g) {
            case 0: return (String) h;
            case 1: return (String) h;
            case 2: return (String) h;
            default: return super.toString();
        }
    }
}

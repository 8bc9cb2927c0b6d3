package fold.window;

/**
 * The tracker decorator; g_2 keeps the shared instance and only null-checks it.
 */
public final class a_2 {
    public static final a_2 a = new a_2();
}

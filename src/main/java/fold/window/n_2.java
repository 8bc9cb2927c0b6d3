package fold.window;

/**
 * Holds the mode int that b_2 and g_2 read and do not use.
 */
public final class n_2 {
    public static int b;
}

package fold.window;

/**
 * The window-info tracker type that b_2 implements; callers use no member of it.
 */
public interface h_2 {
}

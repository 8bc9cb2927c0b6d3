/*
 * Holds one stateless shared instance, created when the class first loads.
 */
package fold.window;

/**
 * The tracker decorator; WindowInfoTrackerFactory keeps the shared instance and only null-checks it.
 */
public final class WindowInfoTrackerDecorator {
    public static final WindowInfoTrackerDecorator INSTANCE = new WindowInfoTrackerDecorator();
}

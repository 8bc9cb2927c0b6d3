package fold.window;

/**
 * The window-info tracker type that WindowInfoTrackerImpl implements; callers use no member of it.
 */
public interface WindowInfoTracker {
}

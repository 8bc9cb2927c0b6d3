/*
 * Detaches one layout-change callback: invoking it casts the tracker's value to WindowBackend and
 * unregisters the stored callback there. The tracker and callback given at construction decide
 * what is removed, and every invoke repeats the request.
 */
package fold.window;

import androidx.core.util.Consumer;
import androidx.window.layout.adapter.WindowBackend;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class LayoutCallbackRemover extends Lambda implements Function0 {

    public final WindowInfoTrackerImpl tracker;
    public final Consumer<androidx.window.layout.WindowLayoutInfo> callback;

    public LayoutCallbackRemover(WindowInfoTrackerImpl tracker, Consumer<androidx.window.layout.WindowLayoutInfo> callback) {
        super(0);
        this.tracker = tracker;
        this.callback = callback;
    }

    /**
     * tracker must come from the backend constructor, because label constants hold a String and fail
     * this cast.
     */
    @Override
    public final Object invoke() {
        ((WindowBackend) this.tracker.value).unregisterLayoutChangeCallback(this.callback);
        // Function0 must return an object, so Unit stands for no result.
        return Unit.INSTANCE;
    }

}

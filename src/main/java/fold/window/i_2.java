package fold.window;

import androidx.core.util.Consumer;
import androidx.window.layout.adapter.WindowBackend;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class i_2 extends Lambda implements Function0 {

    public final b_2 h;
    public final Consumer<androidx.window.layout.WindowLayoutInfo> i;

    public i_2(b_2 backend, Consumer<androidx.window.layout.WindowLayoutInfo> callback) {
        super(0);
        this.h = backend;
        this.i = callback;
    }

    /**
     * h must come from the backend constructor, because label constants hold a String and fail
     * this cast.
     */
    @Override
    public final Object invoke() {
        ((WindowBackend) this.h.h).unregisterLayoutChangeCallback(this.i);
        return Unit.INSTANCE;
    }

}

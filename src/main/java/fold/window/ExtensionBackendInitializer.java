/*
 * Probes the device's window extensions and builds the matching WindowBackend, or null when they
 * cannot be used. WindowInfoTrackerFactory hands INSTANCE to LazyKt.lazy, so this runs on the
 * first getOrCreate call. Its result, null included, is then reused, and a null result sends the
 * factory to the sidecar backend.
 */
package fold.window;

import androidx.window.core.ConsumerAdapter;
import androidx.window.core.ExtensionsUtil;
import androidx.window.extensions.layout.WindowLayoutComponent;
import androidx.window.layout.SafeWindowLayoutComponentProvider;
import androidx.window.layout.adapter.extensions.ExtensionWindowBackendApi0;
import androidx.window.layout.adapter.extensions.ExtensionWindowBackendApi1;
import androidx.window.layout.adapter.extensions.ExtensionWindowBackendApi2;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class ExtensionBackendInitializer extends Lambda implements Function0 {

    /**
     * One shared instance with arity 0, matching Function0's no-argument invoke.
     */
    public static final ExtensionBackendInitializer INSTANCE = new ExtensionBackendInitializer(0);
    public ExtensionBackendInitializer(int arity) { super(arity); }

    /**
     * Returns null when there is no class loader or no layout component, or when anything throws.
     */
    @Override
    public final Object invoke() {
        try {
            ClassLoader loader = WindowInfoTracker.class.getClassLoader();
            if (loader == null) return null;

            SafeWindowLayoutComponentProvider componentProvider = new SafeWindowLayoutComponentProvider(loader, new ConsumerAdapter(loader));

            WindowLayoutComponent component = componentProvider.getWindowLayoutComponent();
            if (component == null) return null;

            ConsumerAdapter consumerAdapter = new ConsumerAdapter(loader);

            // The level picks the implementation: 2 or above gives Api2, exactly 1 gives Api1,
            // anything else gives Api0.
            int api = ExtensionsUtil.INSTANCE.getSafeVendorApiLevel();
            if (api >= 2) return new ExtensionWindowBackendApi2(component);
            if (api == 1) return new ExtensionWindowBackendApi1(component, consumerAdapter);
            // Api0 needs neither the component nor the adapter.
            return new ExtensionWindowBackendApi0();

        } catch (Throwable t) {
            return null;
        }
    }

}

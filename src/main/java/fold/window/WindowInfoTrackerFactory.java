/*
 * Picks the window backend for a tracker and wraps it in a new WindowInfoTrackerImpl. The
 * extension backend comes from a lazy value computed once per process. Only when that value is
 * null does the code build or reuse a single sidecar backend under a lock. Every call returns a
 * fresh wrapper, but all wrappers share the same backend object.
 */
package fold.window;

import android.content.Context;

import androidx.window.core.Version;
import androidx.window.layout.adapter.WindowBackend;
import androidx.window.layout.adapter.sidecar.SidecarCompat;
import androidx.window.layout.adapter.sidecar.SidecarWindowBackend;

import java.util.concurrent.locks.ReentrantLock;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Reflection;

public final class WindowInfoTrackerFactory {

    public static final WindowInfoTrackerFactory INSTANCE = new WindowInfoTrackerFactory();
    /**
     * Holds ExtensionBackendInitializer's result after the first read; null means no usable
     * extension.
     */
    public static final Lazy extensionBackend;
    public static final WindowInfoTrackerDecorator decorator;
    // The sidecar backend, built once for every caller, and the lock its building holds.
    private static volatile SidecarWindowBackend sidecarBackend;
    private static final ReentrantLock sidecarLock = new ReentrantLock();

    static {
        Reflection.getOrCreateKotlinClass(WindowInfoTracker.class).getSimpleName();
        extensionBackend = LazyKt.lazy(ExtensionBackendInitializer.INSTANCE);
        decorator = WindowInfoTrackerDecorator.INSTANCE;
    }

    /**
     * Wraps the extension backend, or the shared sidecar backend when the extension gives null.
     */
    public static WindowInfoTrackerImpl getOrCreate(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");

        // The first read here runs the extension probe; later reads return the cached backend or
        // null without probing again.
        WindowBackend backend = (WindowBackend) extensionBackend.getValue();

        // Tanpa backend ekstensi: pakai backend sidecar yang dibuat sekali
        if (backend == null) {
            // The lock lets only one thread build sidecarBackend. The inner check stops a waiting thread
            // from building it again.
            if (sidecarBackend == null) {
                sidecarLock.lock();
                try {
                    if (sidecarBackend == null) {
                        SidecarCompat instance = null;
                        try {
                            // A null version means no sidecar is present, so instance stays null.
                            Version version = SidecarCompat.Companion.getSidecarVersion();
                            if (version != null) {
                                Version minVersion = Version.Companion.getVERSION_0_1();
                                // The sidecar is used only when its version is at least VERSION_0_1
                                // and validateExtensionInterface() returns true. Otherwise instance stays null.
                                if (version.compareTo(minVersion) >= 0) {
                                    // Only the context of the first call that reaches this probe
                                    // is used; every later call reuses the backend built from it.
                                    SidecarCompat candidate = new SidecarCompat(context);
                                    if (candidate.validateExtensionInterface()) {
                                        instance = candidate;
                                    }
                                }
                            }
                        } catch (Throwable t) {
                            // diabaikan
                        }
                        // This is set even when instance is null or probing threw, so the probe
                        // runs at most once.
                        sidecarBackend = new SidecarWindowBackend(instance);
                    }
                } finally {
                    sidecarLock.unlock();
                }
            }

            // Read after the lock is released; because the field is volatile, the value set by
            // whichever thread built it is visible here.
            backend = sidecarBackend;
            Intrinsics.checkNotNull(backend);
        }

        // Calls with different contexts still wrap the same backend object.
        WindowInfoTrackerImpl result = new WindowInfoTrackerImpl(backend);
        decorator.getClass();

        return result;
    }
}

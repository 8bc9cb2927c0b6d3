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

public final class g_2 {

    public static final g_2 a = new g_2();
    public static final Lazy b;
    public static final a_2 c;
    // The sidecar backend, built once for every caller, and the lock its building holds.
    private static volatile SidecarWindowBackend sidecarBackend;
    private static final ReentrantLock sidecarLock = new ReentrantLock();

    static {
        Reflection.getOrCreateKotlinClass(h_2.class).getSimpleName();
        b = LazyKt.lazy(f_2.h);
        c = a_2.a;
    }

    /**
     * Wraps the extension backend, or the shared sidecar backend when the extension gives null.
     */
    public static b_2 a(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");

        WindowBackend backend = (WindowBackend) g_2.b.getValue();

        // Tanpa backend ekstensi: pakai backend sidecar yang dibuat sekali
        if (backend == null) {
            SidecarWindowBackend holder = sidecarBackend;
            // The lock lets only one thread build sidecarBackend. The inner check stops a waiting thread
            // from building it again.
            if (sidecarBackend == null) {
                ReentrantLock lock = sidecarLock;
                lock.lock();
                try {
                    if (sidecarBackend == null) {
                        SidecarCompat instance = null;
                        try {
                            Version info = SidecarCompat.Companion.getSidecarVersion();
                            if (info != null) {
                                Version minVersion = Version.Companion.getVERSION_0_1();
                                // The sidecar is used only when its version is at least VERSION_0_1
                                // and validateExtensionInterface() returns true. Otherwise instance stays null.
                                if (info.compareTo(minVersion) >= 0) {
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
                    lock.unlock();
                }
            }

            backend = sidecarBackend;
            Intrinsics.checkNotNull(backend);
        }

        Object none = b_2.i;
        int mode = n_2.b;
        b_2 result = new b_2(backend);
        g_2.c.getClass();

        return result;
    }
}

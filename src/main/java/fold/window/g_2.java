package fold.window;

import A1.q_2;

import android.content.Context;

import java.math.BigInteger;
import java.util.concurrent.locks.ReentrantLock;

public final class g_2 {

    public static final g_2 a = new g_2();
    public static final p1.e_2 b;
    public static final a_2 c;

    static {
        q_2.a(h_2.class).b();
        b = new p1.e_2(f_2.h);
        c = a_2.a;
    }

    /**
     * Wraps the extension backend, or the shared sidecar backend when the extension gives null.
     */
    public static b_2 a(Context context) {
        A1.i_2.e(context, "context");

        e0.a_2 backend = (e0.a_2) g_2.b.a();

        // Tanpa backend ekstensi: pakai backend sidecar yang dibuat sekali
        if (backend == null) {
            g0.l holder = g0.l.c;
            // The lock lets only one thread build g0.l.c. The inner check stops a waiting thread
            // from building it again.
            if (g0.l.c == null) {
                ReentrantLock lock = g0.l.d;
                lock.lock();
                try {
                    if (g0.l.c == null) {
                        g0.j_2 instance = null;
                        try {
                            a0.h_2 info = g0.h_2.b();
                            if (info != null) {
                                a0.h_2 minVersion = a0.h_2.l;
                                BigInteger current = (BigInteger) info.k.a();
                                BigInteger required = (BigInteger) minVersion.k.a();
                                // The sidecar is used only when its version is at least a0.h_2.l
                                // and e() returns true. Otherwise instance stays null.
                                if (current.compareTo(required) >= 0) {
                                    g0.j_2 candidate = new g0.j_2(context);
                                    if (candidate.e()) {
                                        instance = candidate;
                                    }
                                }
                            }
                        } catch (Throwable t) {
                            // diabaikan
                        }
                        // This is set even when instance is null or probing threw, so the probe
                        // runs at most once.
                        g0.l.c = new g0.l(instance);
                    }
                } finally {
                    lock.unlock();
                }
            }

            backend = g0.l.c;
            A1.i_2.b(backend);
        }

        Object none = b_2.i;
        int mode = n_2.b;
        b_2 result = new b_2(backend);
        g_2.c.getClass();

        return result;
    }
}

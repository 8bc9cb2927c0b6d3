package fold.window;

import androidx.window.extensions.layout.WindowLayoutComponent;

public final class f_2 extends A1.j_2 implements z1.a_2 {

    public static final f_2 h = new f_2(0);
    public f_2(int arity) { super(arity); }

    /**
     * Returns null when there is no class loader or no layout component, or when anything throws.
     */
    @Override
    public final Object b() {
        try {
            ClassLoader loader = h_2.class.getClassLoader();
            if (loader == null) return null;

            e_2 ext = new e_2(loader, new Z.a_2(loader));

            WindowLayoutComponent component = ext.a();
            if (component == null) return null;

            Z.a_2 safeProvider = new Z.a_2(loader);

            // The level picks the implementation: 2 or above gives d_2, exactly 1 gives c_2,
            // anything else gives a_2.
            int api = a0.e_2.a();
            if (api >= 2) return new f0.d_2(component);
            if (api == 1) return new f0.c_2(component, safeProvider);
            return new f0.a_2();

        } catch (Throwable t) {
            g_2 provider = g_2.a;
            return null;
        }
    }

}

package fold.window;

import W0.o_2;

public final class i_2 extends A1.j_2 implements z1.a_2 {

    public final b_2 h;
    public final o_2 i;

    public i_2(b_2 backend, o_2 callback) {
        super(0);
        this.h = backend;
        this.i = callback;
    }

    /**
     * h must come from the backend constructor, because label constants hold a String and fail
     * this cast.
     */
    @Override
    public final Object b() {
        ((e0.a_2) this.h.h).a(this.i);
        return p1.g_2.a;
    }

}

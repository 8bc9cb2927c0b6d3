/*
 * Declares a two-argument function type whose result F is also the type parameter of the Kotlin
 * Function it extends.
 */
package app.functional;

import kotlin.Function;

public interface BinaryMapper<T1,T2,F> extends Function<F> {
    F apply(T1 t1, T2 t2);
}

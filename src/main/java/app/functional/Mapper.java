/*
 * Declares a one-argument function from T to F, marked as a Kotlin Function with result type F.
 */
package app.functional;

import kotlin.Function;

public interface Mapper<T, F> extends Function<F> {

    F apply(T t);

}

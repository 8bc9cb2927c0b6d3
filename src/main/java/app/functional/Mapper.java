package app.functional;

import base.FunctionType;

/**
 * Converts one input of type T into a result of type F.
 */
public interface Mapper<T, F> extends FunctionType {

    F apply(T t);

}

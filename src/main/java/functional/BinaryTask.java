/*
 * Declares a two-argument function type that returns an object and may throw any Throwable.
 */
package functional;

import core.FunctionType;

public interface BinaryTask extends FunctionType {

  public Object apply(final Object object, final Object object2) throws Throwable;

}

/*
 * Declares a function type that takes no argument and produces an object.
 */
package functional;

import core.FunctionType;

public interface Producer extends FunctionType {

  public Object produce();

}

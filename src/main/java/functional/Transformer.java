/*
 * Declares a function type that maps one object to another without checked exceptions.
 */
package functional;

import core.FunctionType;

public interface Transformer extends FunctionType {

  public Object transform(final Object object);

}

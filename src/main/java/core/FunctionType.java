package core;

/**
 * Marker for the function types in the functional package.
 */
public interface FunctionType {
}

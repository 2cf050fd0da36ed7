/*
 * Empty generic interface with two parameter types and a result type.
 */
package app.function;

public interface BinaryFunction<P1, P2, R> {
}

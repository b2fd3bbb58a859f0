/*
 * Takes three values and returns nothing, like BiConsumer with a third argument.
 */
package t3.utils;

@FunctionalInterface
public interface TriConsumer<A, B, C> {
    void accept(A a, B b, C c);
}

/*
 * Mutable holder with one public field, null until it is assigned.
 */
package app.net;

public final class ValueHolder<T> {
    public T value;
}

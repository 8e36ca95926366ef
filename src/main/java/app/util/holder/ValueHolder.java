/*
 * Holds one final reference of any type, set once in the constructor.
 */
package app.util.holder;

public final class ValueHolder<T> {

    public final T value;

    public ValueHolder(T value) {
        this.value = value;
    }
}

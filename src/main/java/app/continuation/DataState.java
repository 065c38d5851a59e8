/*
 * Immutable pair of a value and the version it was published at.
 */
package app.continuation;

public final class DataState extends State {
    public final Object value;
    public final int version;

    public DataState(Object value, int version) {
        this.value = value;
        this.version = version;
    }
}

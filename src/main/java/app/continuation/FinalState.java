/*
 * Data-free marker: refreshState leaves it in place and secondStep throws on it.
 */
package app.continuation;

public final class FinalState extends State {
}

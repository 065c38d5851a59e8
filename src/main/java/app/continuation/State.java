/*
 * Common base of DataState and FinalState, the values stateHolder carries.
 */
package app.continuation;

public abstract class State {
}

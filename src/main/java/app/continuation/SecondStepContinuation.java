/*
 * Resumes StateStore.secondStep. invokeSuspend saves the result, sets the sign bit of state and
 * re-enters secondStep with a null second argument and this same object, whose savedValue holds a
 * DataState.
 */
package app.continuation;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class SecondStepContinuation extends ContinuationImpl {
    public DataState savedValue;
    public Object result;
    public int state;
    public final StateStore store;

    public SecondStepContinuation(StateStore store, Continuation completion) {
        super(completion);
        this.store = store;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.state |= Integer.MIN_VALUE;
        return StateStore.secondStep(this.store, null, this);
    }
}

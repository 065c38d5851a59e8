/*
 * Resumes StateStore.thirdStep. invokeSuspend saves the result, sets the sign bit of state and
 * re-enters thirdStep with this same object, whose ref field holds a Mutex.
 */
package app.continuation;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;
import kotlinx.coroutines.sync.Mutex;

public final class ThirdStepContinuation extends ContinuationImpl {
    public Object result;
    public Mutex ref;
    public int state;
    public final StateStore store;

    public ThirdStepContinuation(StateStore store, Continuation completion) {
        super(completion);
        this.store = store;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.state |= Integer.MIN_VALUE;
        return StateStore.thirdStep(this.store, this);
    }
}

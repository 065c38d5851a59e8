package app.continuation;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class RetryContinuation extends ContinuationImpl {
    public Object result;
    public int state;
    public final RetryingCall source;

    public RetryContinuation(RetryingCall source, Continuation completion) {
        super(completion);
        this.source = source;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // Sets the sign bit of state and re-enters source.call with this same object, not a new
        // one.
        this.state |= Integer.MIN_VALUE;
        return source.call(null, this);
    }
}

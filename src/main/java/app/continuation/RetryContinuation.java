package app.continuation;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class RetryContinuation extends ContinuationImpl {
    public Object result;
    public int state;
    public final U2.B_2 source;

    public RetryContinuation(U2.B_2 source, Continuation completion) {
        super(completion);
        this.source = source;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // Sets the sign bit of state and re-enters source.b with this same object, not a new one.
        this.state |= Integer.MIN_VALUE;
        return source.b(null, this);
    }
}

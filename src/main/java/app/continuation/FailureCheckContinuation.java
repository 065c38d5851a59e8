package app.continuation;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;

/**
 * Each invoke runs on a fresh copy made by create, so value is never shared between calls.
 */
public final class FailureCheckContinuation extends SuspendLambda implements Function2<Object, Object, Object> {
    public Object value;

    public FailureCheckContinuation(int arity, Continuation completion) {
        super(arity, completion);
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        return ((FailureCheckContinuation) create((State) obj, (Continuation) obj2)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Continuation create(Object obj, Continuation completion) {
        // Copies always get arity 2, whatever arity this instance was built with.
        FailureCheckContinuation continuation = new FailureCheckContinuation(2, completion);
        continuation.value = obj;
        return continuation;
    }

    // True while the received state is not final.
    @Override
    public final Object invokeSuspend(Object obj) {
        ResultKt.throwOnFailure(obj);
        return !(value instanceof FinalState);
    }
}

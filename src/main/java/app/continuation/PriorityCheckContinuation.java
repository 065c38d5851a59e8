/*
 * A suspend predicate over states, checked against a fixed reference state. invoke makes a fresh
 * copy through create that holds the received state in value. invokeSuspend then returns true only
 * when that state is a DataState whose version does not exceed the reference's version.
 */
package app.continuation;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;

/**
 * Every copy made by create keeps the same reference state.
 */
public final class PriorityCheckContinuation extends SuspendLambda implements Function2<Object, Object, Object> {
    public final State reference;
    public Object value;

    public PriorityCheckContinuation(State state, Continuation completion) {
        super(2, completion);
        this.reference = state;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        return ((PriorityCheckContinuation) create((State) obj, (Continuation) obj2)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Continuation create(Object obj, Continuation completion) {
        PriorityCheckContinuation continuation = new PriorityCheckContinuation(this.reference, completion);
        continuation.value = obj;
        return continuation;
    }

    // True when the received state holds data whose version is not newer than the reference.
    @Override
    public final Object invokeSuspend(Object obj) {
        // A failed result is rethrown before any comparison is made.
        ResultKt.throwOnFailure(obj);
        State current = (State) value;
        // The reference must be a DataState whenever current is one, since it is cast without a
        // check. For example, with a reference at version 5, a DataState at version 3 or 5 gives
        // true and one at version 6 gives false.
        return current instanceof DataState && ((DataState) current).version <= ((DataState) this.reference).version;
    }
}

package app.continuation;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.jvm.functions.Function2;

/**
 * Every copy made by l keeps the same reference state.
 */
public final class PriorityCheckContinuation extends b3.h_2 implements Function2<Object, Object, Object> {
    public final State reference;
    public Object value;

    public PriorityCheckContinuation(State state, Continuation completion) {
        super(2, completion);
        this.reference = state;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        return ((PriorityCheckContinuation) l((Continuation) obj2, (State) obj)).n(Unit.INSTANCE);
    }

    @Override
    public final Continuation l(Continuation completion, Object obj) {
        PriorityCheckContinuation continuation = new PriorityCheckContinuation(this.reference, completion);
        continuation.value = obj;
        return continuation;
    }

    // True when the received state holds data whose version is not newer than the reference.
    @Override
    public final Object n(Object obj) {
        CoroutineSingletons suspended = CoroutineSingletons.COROUTINE_SUSPENDED;
        ResultKt.throwOnFailure(obj);
        State current = (State) value;
        // Equal versions count as true. The reference is cast only when a DataState arrives, so it
        // must be a DataState then or the cast throws.
        return current instanceof DataState && ((DataState) current).version <= ((DataState) this.reference).version;
    }
}

/*
 * Collects flow values in one of three ways chosen by kind. Kind 0 treats target as a StateStore
 * and calls StateStore.refreshState with true, unless the store already holds a FinalState. Kind 1
 * stores the value in a Ref.ObjectRef and aborts the flow. Any other kind hands the value to a
 * Consumer.
 */
package app.continuation;

import java.util.function.Consumer;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.jvm.internal.Ref;
import kotlinx.coroutines.flow.FlowCollector;
import kotlinx.coroutines.flow.internal.AbortFlowException;

public final class DispatchFunction implements FlowCollector {
    public final int kind;
    public final Object target;

    public DispatchFunction(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    // kind selects which collector body runs against target.
    @Override
    public final Object emit(Object obj, Continuation continuation) {
        switch (kind) {
            case 0:
                StateStore store = (StateStore) this.target;
                if (store.stateHolder.getValue() instanceof FinalState) {
                    return Unit.INSTANCE;
                }
                Object refreshed = StateStore.refreshState(store, true, continuation);
                // The suspension marker is passed through so the caller can suspend; any other
                // outcome is reported as Unit.
                return refreshed == CoroutineSingletons.COROUTINE_SUSPENDED ? refreshed : Unit.INSTANCE;
            case 1:
                Ref.ObjectRef holder = (Ref.ObjectRef) this.target;
                holder.element = obj;
                // Throwing right after storing ends collection at the first value, which is left
                // in holder.element.
                throw new AbortFlowException(this);
            default:
                ((Consumer) this.target).accept(obj);
                return Unit.INSTANCE;
        }
    }
}

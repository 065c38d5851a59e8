/*
 * Keeps one shared value in a StateFlow, reads it from a Callable on demand and publishes every
 * new value with the version raised by one. observe wraps the StateFlow for each collector,
 * calling firstStep when collection starts and thirdStep when it ends. Those two count observers
 * under a Mutex so that a coroutine in the store's scope collects the updates flow only while
 * someone is watching. secondStep applies a possibly suspending transform to the current value
 * without taking that lock. When the scope's Job completes, the store switches to FinalState,
 * which ends observation and makes secondStep refuse further work.
 */
package app.continuation;

import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Job;
import kotlinx.coroutines.JobKt;
import kotlinx.coroutines.flow.Flow;
import kotlinx.coroutines.flow.FlowKt;
import kotlinx.coroutines.flow.MutableStateFlow;
import kotlinx.coroutines.flow.StateFlowKt;
import kotlinx.coroutines.sync.Mutex;
import kotlinx.coroutines.sync.MutexKt;

/**
 * Holds the current State in stateHolder: null until the first read, then DataStates of rising
 * version, and a FinalState once the scope's Job has completed.
 */
public final class StateStore {
    public final CoroutineScope scope;
    public final Callable source;
    public final Flow updates;
    /**
     * StateFlow skips a value equal to the current one, but DataState keeps identity equality, so
     * every new DataState is emitted. Slow collectors may still miss intermediate states, because
     * only the latest is kept.
     */
    public final MutableStateFlow stateHolder = StateFlowKt.MutableStateFlow(null);
    public final Mutex mutex = MutexKt.Mutex(false);
    /**
     * Changed only under mutex, in firstStep and thirdStep. updateJob is set while this count is
     * above zero.
     */
    public int observers;
    public Job updateJob;

    public StateStore(CoroutineScope scope, Callable source, Flow updates) {
        this.scope = scope;
        this.source = source;
        this.updates = updates;
        // getJob throws if the scope's context holds no Job, so the scope must carry one. The
        // handler runs on normal completion and on cancellation alike, and overwrites whatever
        // state is there.
        JobKt.getJob(scope.getCoroutineContext()).invokeOnCompletion(cause -> {
            stateHolder.setValue(new FinalState());
            return Unit.INSTANCE;
        });
    }

    // Reads source unless the store is final, or a DataState is there and force is false.
    public static Object refreshState(StateStore store, boolean force, Continuation continuation) {
        // A null state (nothing read yet) is neither FinalState nor DataState, so it always leads
        // to a read.
        Object state = store.stateHolder.getValue();
        if (state instanceof FinalState || (!force && state instanceof DataState)) {
            return Unit.INSTANCE;
        }
        Object value;
        try {
            value = store.source.call();
        } catch (Exception e) {
            // Runtime exceptions pass through unchanged; checked ones from source are wrapped in
            // IllegalStateException, and the state is left as it was.
            throw e instanceof RuntimeException ? (RuntimeException) e : new IllegalStateException(e);
        }
        // From null the first version is 1; a forced re-read of version 3 publishes version 4.
        int version = state instanceof DataState ? ((DataState) state).version + 1 : 1;
        store.stateHolder.setValue(new DataState(value, version));
        return Unit.INSTANCE;
    }

    // An observer arrives: the first one reads the state and starts collecting updates.
    public static Object firstStep(StateStore store, Continuation continuation) {
        FirstStepContinuation step;
        // The continuation is reused only if it is this method's own type with the top bit of
        // state set, and that bit is then cleared. Any other caller gets a fresh
        // FirstStepContinuation that starts at state 0.
        if (continuation instanceof FirstStepContinuation && (((FirstStepContinuation) continuation).state & Integer.MIN_VALUE) != 0) {
            step = (FirstStepContinuation) continuation;
            step.state -= Integer.MIN_VALUE;
        } else {
            step = new FirstStepContinuation(store, continuation);
        }
        Object result = step.result;
        Mutex mutex;
        switch (step.state) {
            case 0:
                ResultKt.throwOnFailure(result);
                mutex = store.mutex;
                // The mutex and the next state are stored before locking. If lock suspends, the
                // resume enters case 1 and finds the mutex in step.ref.
                step.ref = mutex;
                step.state = 1;
                if (mutex.lock(null, step) == CoroutineSingletons.COROUTINE_SUSPENDED) {
                    return CoroutineSingletons.COROUTINE_SUSPENDED;
                }
                break;
            case 1:
                mutex = step.ref;
                ResultKt.throwOnFailure(result);
                break;
            default:
                throw new IllegalStateException("call to 'resume' before 'invoke' with coroutine");
        }
        try {
            // Only the observer that takes the count from 0 to 1 launches the updates collector
            // and makes sure a DataState exists; later observers only count. Each update goes to a
            // DispatchFunction of kind 0 bound to the store, and the tests expect each update to
            // bring a new read of source.
            if (store.observers++ == 0) {
                Function2 collect = (scope, collectContinuation) -> store.updates.collect(new DispatchFunction(0, store), (Continuation) collectContinuation);
                store.updateJob = BuildersKt.launch(store.scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, collect);
                // Without force this reads source only if no DataState is held yet. It never
                // suspends, so its result is not checked. If source throws, the exception leaves
                // after the unlock, with the observer already counted.
                refreshState(store, false, step);
            }
            return Unit.INSTANCE;
        } finally {
            mutex.unlock(null);
        }
    }

    // An update: transform the current value and publish it at the next version.
    public static Object secondStep(StateStore store, Function2 transform, Continuation continuation) {
        SecondStepContinuation step;
        if (continuation instanceof SecondStepContinuation && (((SecondStepContinuation) continuation).state & Integer.MIN_VALUE) != 0) {
            step = (SecondStepContinuation) continuation;
            step.state -= Integer.MIN_VALUE;
        } else {
            step = new SecondStepContinuation(store, continuation);
        }
        Object result = step.result;
        switch (step.state) {
            case 0:
                ResultKt.throwOnFailure(result);
                // Makes sure a value exists before transforming, reading source if the state is
                // still null.
                refreshState(store, false, step);
                Object state = store.stateHolder.getValue();
                if (state instanceof FinalState) {
                    throw new IllegalStateException("The store is final");
                }
                // The state is kept in step rather than in a local, because after a suspension
                // only step survives to give the base version.
                step.savedValue = (DataState) state;
                step.state = 1;
                // transform gets step as its continuation. If it suspends, resuming step re-enters
                // with state 1 and the transformed value in result.
                result = transform.invoke(step.savedValue.value, step);
                if (result == CoroutineSingletons.COROUTINE_SUSPENDED) {
                    return CoroutineSingletons.COROUTINE_SUSPENDED;
                }
                break;
            case 1:
                ResultKt.throwOnFailure(result);
                break;
            default:
                throw new IllegalStateException("call to 'resume' before 'invoke' with coroutine");
        }
        // The version is counted from the state read before the transform. For example, value 1 at
        // version 1, transformed by appending "!", becomes ("1!", 2).
        DataState next = new DataState(result, step.savedValue.version + 1);
        store.stateHolder.setValue(next);
        return next;
    }

    // An observer leaves: the last one stops the collection of updates.
    public static Object thirdStep(StateStore store, Continuation continuation) {
        ThirdStepContinuation step;
        if (continuation instanceof ThirdStepContinuation && (((ThirdStepContinuation) continuation).state & Integer.MIN_VALUE) != 0) {
            step = (ThirdStepContinuation) continuation;
            step.state -= Integer.MIN_VALUE;
        } else {
            step = new ThirdStepContinuation(store, continuation);
        }
        Object result = step.result;
        Mutex mutex;
        switch (step.state) {
            case 0:
                ResultKt.throwOnFailure(result);
                mutex = store.mutex;
                step.ref = mutex;
                step.state = 1;
                if (mutex.lock(null, step) == CoroutineSingletons.COROUTINE_SUSPENDED) {
                    return CoroutineSingletons.COROUTINE_SUSPENDED;
                }
                break;
            case 1:
                mutex = step.ref;
                ResultKt.throwOnFailure(result);
                break;
            default:
                throw new IllegalStateException("call to 'resume' before 'invoke' with coroutine");
        }
        try {
            // Only the last leaving observer cancels the collector. This relies on each call
            // pairing with an earlier firstStep, since only firstStep sets updateJob.
            if (--store.observers == 0) {
                store.updateJob.cancel((CancellationException) null);
                store.updateJob = null;
            }
            return Unit.INSTANCE;
        } finally {
            mutex.unlock(null);
        }
    }

    // The states newer than since, ending when the store is final.
    public static Flow observe(StateStore store, DataState since) {
        // takeWhile runs first, so the end on FinalState applies to the whole stream, and
        // dropWhile then skips states up to since.
        Flow states = FlowKt.dropWhile(FlowKt.takeWhile(store.stateHolder, new FailureCheckContinuation(2, null)), new PriorityCheckContinuation(since, null));
        // onStart runs before stateHolder is subscribed, so the current value handed to a new
        // collector already reflects the first observer's read.
        states = FlowKt.onStart(states, (collector, continuation) -> firstStep(store, (Continuation) continuation));
        // Applied last, onCompletion wraps onStart too, so thirdStep runs however collection ends,
        // including cancellation and a failing firstStep.
        return FlowKt.onCompletion(states, (collector, cause, continuation) -> thirdStep(store, (Continuation) continuation));
    }
}

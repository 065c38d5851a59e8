/*
 * JUnit tests that drive StateStore from plain Java. Each test gets a fresh store over a
 * Default-dispatcher scope that is cancelled afterwards, and a source that counts its calls, so
 * the n-th read yields n. Suspending entry points run through runBlocking, observers are launched
 * as coroutines that feed a blocking queue, and asynchronous effects are awaited by polling. The
 * first-value collector and RetryingCall are checked here as well.
 */
package app.continuation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Ref;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.Job;
import kotlinx.coroutines.channels.BufferOverflow;
import kotlinx.coroutines.flow.FlowKt;
import kotlinx.coroutines.flow.MutableSharedFlow;
import kotlinx.coroutines.flow.SharedFlowKt;
import kotlinx.coroutines.flow.internal.AbortFlowException;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class StateStoreTest {
    /**
     * Version 0 is below every published version, so an observer given NONE receives every
     * DataState.
     */
    private static final DataState NONE = new DataState(null, 0);
    private final CoroutineScope scope = CoroutineScopeKt.CoroutineScope(Dispatchers.getDefault());
    /**
     * With no replay and a buffer of 16, tryEmit does not suspend here. With no subscribers, an
     * emitted value is simply dropped, which the unsubscribe checks rely on.
     */
    private final MutableSharedFlow<Object> updates = SharedFlowKt.MutableSharedFlow(0, 16, BufferOverflow.SUSPEND);
    private final AtomicInteger reads = new AtomicInteger();
    private final StateStore store = new StateStore(scope, reads::incrementAndGet, updates);
    private final BlockingQueue<Object> seen = new LinkedBlockingQueue<>();

    @AfterEach
    void cancelScope() {
        // Cancelling completes the store's Job, which turns the state final, and stops anything
        // launched in this scope.
        CoroutineScopeKt.cancel(scope, null);
    }

    private static Object run(Function2<CoroutineScope, Continuation<Object>, Object> block) throws InterruptedException {
        return BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, block);
    }

    /**
     * Polls every 10 ms for about five seconds, then asserts once more so that a timeout fails the
     * test.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    // An observer in its own scope, handing each state to seen through DispatchFunction kind 2.
    private Job observer(CoroutineScope where) {
        return BuildersKt.launch(where, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT,
                (s, c) -> StateStore.observe(store, NONE).collect(new DispatchFunction(2, (Consumer) seen::add), c));
    }

    private DataState next() throws InterruptedException {
        // On timeout poll returns null, and the caller's field access then fails the test.
        return (DataState) seen.poll(5, TimeUnit.SECONDS);
    }

    @Test
    void updatesRereadSourceWhileObservedOnly() throws Exception {
        Job job = observer(scope);
        assertEquals(1, next().value);
        // The test waits for the collector to subscribe first, because an update emitted before
        // that would be dropped.
        await(() -> updates.getSubscriptionCount().getValue() == 1);
        updates.tryEmit(Unit.INSTANCE);
        // The update triggers a second read: source returns 2, and the version goes from 1 to 2.
        DataState second = next();
        assertEquals(2, second.value);
        assertEquals(2, second.version);

        job.cancel(null);
        // The observer leaving cancels the collector, so this emit finds no subscriber and reads
        // stays at 2.
        await(() -> updates.getSubscriptionCount().getValue() == 0);
        updates.tryEmit(Unit.INSTANCE);
        assertEquals(2, reads.get());
    }

    @Test
    void secondStepPublishesSuspendingTransformAtNextVersion() throws Exception {
        Function2 transform = (value, continuation) -> {
            // Resumes from another thread through the intercepted continuation, so secondStep
            // continues on its own dispatcher in case 1. With value 1 the result is "1!".
            new Thread(() -> IntrinsicsKt.intercepted((Continuation) continuation).resumeWith(value + "!")).start();
            return CoroutineSingletons.COROUTINE_SUSPENDED;
        };
        // secondStep first reads source (1, version 1), then publishes ("1!", 2).
        DataState updated = (DataState) run((s, c) -> StateStore.secondStep(store, transform, c));
        assertEquals("1!", updated.value);
        assertEquals(2, updated.version);
        // Observing since version 1 yields the version 2 state, and it is the very instance
        // secondStep returned.
        assertSame(updated, run((s, c) -> FlowKt.first(StateStore.observe(store, new DataState(null, 1)), c)));

        AtomicBoolean called = new AtomicBoolean();
        CoroutineScopeKt.cancel(scope, null);
        await(() -> store.stateHolder.getValue() instanceof FinalState);
        // The final state is rejected before transform is invoked, which called confirms.
        assertThrows(IllegalStateException.class, () -> run((s, c) -> StateStore.secondStep(store, (value, k) -> called.getAndSet(true), c)));
        assertFalse(called.get());
    }

    @Test
    void cancelledScopeEndsEveryObserver() throws Exception {
        // The observers live in their own scope, so cancelling the store's scope does not cancel
        // them; they complete only because their flows end.
        CoroutineScope observers = CoroutineScopeKt.CoroutineScope(Dispatchers.getDefault());
        Job first = observer(observers);
        Job second = observer(observers);
        next();
        next();
        CoroutineScopeKt.cancel(scope, null);
        await(() -> first.isCompleted() && second.isCompleted());
        assertInstanceOf(FinalState.class, store.stateHolder.getValue());
        // The observers ended normally rather than by cancellation, and FinalState itself never
        // reached seen.
        assertFalse(first.isCancelled() || second.isCancelled());
        assertTrue(seen.isEmpty());
    }

    @Test
    void refreshWithoutForceKeepsDataState() {
        // The first call reads source (reads 1, version 1); the second finds a DataState and,
        // without force, returns at once.
        StateStore.refreshState(store, false, null);
        Object state = store.stateHolder.getValue();
        StateStore.refreshState(store, false, null);
        assertSame(state, store.stateHolder.getValue());
        assertEquals(1, reads.get());
    }

    @Test
    void firstValueCollectorKeepsValueAndAbortsFlow() {
        Ref.ObjectRef holder = new Ref.ObjectRef();
        DispatchFunction first = new DispatchFunction(1, holder);
        // The test expects kind 1 to store the first item in holder and abort the flow with an
        // exception owned by that same collector.
        AbortFlowException abort = assertThrows(AbortFlowException.class, () -> run((s, c) -> FlowKt.flowOf("a", "b").collect(first, c)));
        assertSame(first, abort.owner);
        assertEquals("a", holder.element);
    }

    @Test
    void retryCallsAgainAfterFailures() throws Exception {
        AtomicInteger calls = new AtomicInteger();
        // The action fails twice and then succeeds, so the call takes three attempts with two 1 ms
        // waits.
        RetryingCall retry = new RetryingCall(() -> {
            if (calls.incrementAndGet() < 3) {
                throw new IOException("not yet");
            }
            return "done";
        }, 1);
        assertEquals("done", run((s, c) -> retry.call(null, c)));
        assertEquals(3, calls.get());
    }
}

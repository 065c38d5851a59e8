// Stand-in for the outside class whose suspending call is resumed by RetryContinuation: calls
// its action, and after a failure waits retryMillis through kotlinx's delay and calls it again.
package app.continuation;

import java.util.concurrent.Callable;

import kotlin.ResultKt;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlinx.coroutines.DelayKt;

/**
 * Runs the action until it returns, retrying after each exception; a RetryContinuation whose sign
 * bit is set is resumed, with that bit cleared first.
 */
public final class RetryingCall {
    public final Callable action;
    public final long retryMillis;

    public RetryingCall(Callable action, long retryMillis) {
        this.action = action;
        this.retryMillis = retryMillis;
    }

    public final Object call(Object unused, Continuation continuation) {
        RetryContinuation retry;
        if (continuation instanceof RetryContinuation && (((RetryContinuation) continuation).state & Integer.MIN_VALUE) != 0) {
            retry = (RetryContinuation) continuation;
            retry.state -= Integer.MIN_VALUE;
        } else {
            retry = new RetryContinuation(this, continuation);
        }
        if (retry.state != 0 && retry.state != 1) {
            throw new IllegalStateException("call to 'resume' before 'invoke' with coroutine");
        }
        ResultKt.throwOnFailure(retry.result);
        while (true) {
            try {
                return action.call();
            } catch (Exception e) {
                retry.state = 1;
                if (DelayKt.delay(retryMillis, retry) == CoroutineSingletons.COROUTINE_SUSPENDED) {
                    return CoroutineSingletons.COROUTINE_SUSPENDED;
                }
            }
        }
    }
}

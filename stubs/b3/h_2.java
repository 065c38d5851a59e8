// Stand-in for the renamed kotlin-stdlib class b3.h_2: hands on to kotlin's SuspendLambda.
package b3;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;

public abstract class h_2 extends SuspendLambda {
    public h_2(int arity, Continuation completion) {
        super(arity, completion);
    }

    @Override
    public final Continuation create(Object value, Continuation completion) {
        return l(completion, value);
    }

    @Override
    protected final Object invokeSuspend(Object result) {
        return n(result);
    }

    public abstract Continuation l(Continuation completion, Object value);

    public abstract Object n(Object obj);
}

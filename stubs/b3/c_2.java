// Stand-in for the renamed kotlin-stdlib class b3.c_2: hands on to kotlin's ContinuationImpl.
package b3;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public abstract class c_2 extends ContinuationImpl {
    public c_2(Continuation completion) {
        super(completion);
    }

    @Override
    protected final Object invokeSuspend(Object result) {
        return n(result);
    }

    public abstract Object n(Object obj);
}

// Stand-in for the renamed kotlin-stdlib class p1.v0_2: hands on to kotlin.ResultKt.
package p1;

import kotlin.ResultKt;

public final class v0_2 {
    public static void b(Object result) {
        ResultKt.throwOnFailure(result);
    }
}

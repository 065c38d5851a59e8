// Stand-in for zxing's private Data Matrix detector helper: a line between two points and the
// number of black/white transitions met along it.
package f2;

import com.google.zxing.ResultPoint;

public final class a_2 {
   public final ResultPoint a;
   public final ResultPoint b;
   public final int c;

   public a_2(ResultPoint from, ResultPoint to, int transitions) {
      this.a = from;
      this.b = to;
      this.c = transitions;
   }
}

// Stand-in for zxing's private Data Matrix detector helper: a line between two points and the
// number of black/white transitions met along it.
package app.datamatrix;

import com.google.zxing.ResultPoint;

public final class ResultPointsAndTransitions {
   public final ResultPoint from;
   public final ResultPoint to;
   public final int transitions;

   public ResultPointsAndTransitions(ResultPoint from, ResultPoint to, int transitions) {
      this.from = from;
      this.to = to;
      this.transitions = transitions;
   }
}

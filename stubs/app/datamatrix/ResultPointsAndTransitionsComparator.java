// Stand-in for zxing's private Data Matrix detector helper: orders lines by transitions, fewest
// first.
package app.datamatrix;

import java.util.Comparator;

public final class ResultPointsAndTransitionsComparator implements Comparator<ResultPointsAndTransitions> {
   @Override
   public int compare(ResultPointsAndTransitions first, ResultPointsAndTransitions second) {
      return Integer.compare(first.transitions, second.transitions);
   }
}

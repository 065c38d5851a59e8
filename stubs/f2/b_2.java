// Stand-in for zxing's private Data Matrix detector helper: orders lines by transitions, fewest
// first.
package f2;

import java.util.Comparator;

public final class b_2 implements Comparator<a_2> {
   @Override
   public int compare(a_2 first, a_2 second) {
      return Integer.compare(first.c, second.c);
   }
}

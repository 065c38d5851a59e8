// Stand-in for the renamed zxing class p1.a4: hands on to zxing's MathUtils.
package p1;

import com.google.zxing.common.detector.MathUtils;

public final class a4 {
   public static int a(float d) {
      return MathUtils.round(d);
   }
}

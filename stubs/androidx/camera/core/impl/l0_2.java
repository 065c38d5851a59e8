// Stand-in for zxing's private Data Matrix detector helpers, written from their callers in
// DataMatrixReader: transitions along a line, corner counting, rounded distance, the in-image
// check and sampling of the module grid.
package androidx.camera.core.impl;

import com.google.zxing.NotFoundException;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.GridSampler;
import com.google.zxing.common.detector.MathUtils;
import com.google.zxing.common.detector.WhiteRectangleDetector;

import f2.a_2;

import java.util.Map;

public final class l0_2 {
   public final BitMatrix K;
   public final WhiteRectangleDetector L;

   public l0_2(BitMatrix image) throws NotFoundException {
      this.K = image;
      this.L = new WhiteRectangleDetector(image);
   }

   // Walks pixel by pixel from one point towards the other, the end pixel left out.
   public final a_2 V(ResultPoint from, ResultPoint to) {
      int fromX = (int) from.getX();
      int fromY = (int) from.getY();
      int dx = (int) to.getX() - fromX;
      int dy = (int) to.getY() - fromY;
      int steps = Math.max(Math.abs(dx), Math.abs(dy));
      int transitions = 0;
      boolean black = K.get(fromX, fromY);
      for (int step = 1; step < steps; step++) {
         boolean next = K.get(fromX + Math.round((float) dx * step / steps), fromY + Math.round((float) dy * step / steps));
         if (next != black) {
            transitions++;
            black = next;
         }
      }

      return new a_2(from, to, transitions);
   }

   public static void J(Map table, ResultPoint key) {
      Integer count = (Integer) table.get(key);
      table.put(key, count == null ? 1 : count + 1);
   }

   public static int q(ResultPoint a, ResultPoint b) {
      return MathUtils.round(ResultPoint.distance(a, b));
   }

   public final boolean L(ResultPoint point) {
      return point.getX() >= 0 && point.getX() < K.getWidth() && point.getY() >= 0 && point.getY() < K.getHeight();
   }

   public static BitMatrix S(BitMatrix image, ResultPoint topLeft, ResultPoint bottomLeft, ResultPoint bottomRight, ResultPoint topRight, int dimensionX, int dimensionY) throws NotFoundException {
      return GridSampler.getInstance().sampleGrid(image, dimensionX, dimensionY,
            0.5f, 0.5f, dimensionX - 0.5f, 0.5f, dimensionX - 0.5f, dimensionY - 0.5f, 0.5f, dimensionY - 0.5f,
            topLeft.getX(), topLeft.getY(), topRight.getX(), topRight.getY(),
            bottomRight.getX(), bottomRight.getY(), bottomLeft.getX(), bottomLeft.getY());
   }
}

// Stand-in for zxing's private Data Matrix detector helpers, written from their callers in
// DataMatrixReader: transitions along a line, corner counting, rounded distance, the in-image
// check and sampling of the module grid.
package app.datamatrix;

import com.google.zxing.NotFoundException;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.GridSampler;
import com.google.zxing.common.detector.MathUtils;
import com.google.zxing.common.detector.WhiteRectangleDetector;

import java.util.Map;

public final class MatrixDetector {
   public final BitMatrix image;
   public final WhiteRectangleDetector rectangleDetector;

   public MatrixDetector(BitMatrix image) throws NotFoundException {
      this.image = image;
      this.rectangleDetector = new WhiteRectangleDetector(image);
   }

   // Walks pixel by pixel from one point towards the other, the end pixel left out.
   public final ResultPointsAndTransitions transitionsBetween(ResultPoint from, ResultPoint to) {
      int fromX = (int) from.getX();
      int fromY = (int) from.getY();
      int dx = (int) to.getX() - fromX;
      int dy = (int) to.getY() - fromY;
      int steps = Math.max(Math.abs(dx), Math.abs(dy));
      int transitions = 0;
      boolean black = image.get(fromX, fromY);
      for (int step = 1; step < steps; step++) {
         // This steps by rounding a linear interpolation, whereas zxing's detector walks the line
         // with Bresenham error stepping. On slanted lines the pixels visited, and so the
         // transition count, can differ slightly.
         boolean next = image.get(fromX + Math.round((float) dx * step / steps), fromY + Math.round((float) dy * step / steps));
         if (next != black) {
            transitions++;
            black = next;
         }
      }

      return new ResultPointsAndTransitions(from, to, transitions);
   }

   public static void increment(Map table, ResultPoint key) {
      Integer count = (Integer) table.get(key);
      table.put(key, count == null ? 1 : count + 1);
   }

   public static int distance(ResultPoint a, ResultPoint b) {
      return MathUtils.round(ResultPoint.distance(a, b));
   }

   public final boolean isValid(ResultPoint point) {
      return point.getX() >= 0 && point.getX() < image.getWidth() && point.getY() >= 0 && point.getY() < image.getHeight();
   }

   public static BitMatrix sampleGrid(BitMatrix image, ResultPoint topLeft, ResultPoint bottomLeft, ResultPoint bottomRight, ResultPoint topRight, int dimensionX, int dimensionY) throws NotFoundException {
      return GridSampler.getInstance().sampleGrid(image, dimensionX, dimensionY,
            0.5f, 0.5f, dimensionX - 0.5f, 0.5f, dimensionX - 0.5f, dimensionY - 0.5f, 0.5f, dimensionY - 0.5f,
            topLeft.getX(), topLeft.getY(), topRight.getX(), topRight.getY(),
            bottomRight.getX(), bottomRight.getY(), bottomLeft.getX(), bottomLeft.getY());
   }
}

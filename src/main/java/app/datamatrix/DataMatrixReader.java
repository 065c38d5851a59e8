/*
 * Decodes a Data Matrix symbol from a binarized image into a zxing Result. With the PURE_BARCODE
 * hint, it assumes an axis-aligned symbol: it measures one module from the first black run and
 * samples each module at its center. Otherwise MatrixDetector finds four corner points, and the
 * two sides with the fewest transitions fix three corners. The fourth corner is then re-estimated
 * before the grid is sampled. Both paths pass a BitMatrix to the same Decoder, and its text, raw
 * bytes, byte segments and error-correction level are copied into the Result along with the
 * points.
 */
package app.datamatrix;

import com.google.zxing.ChecksumException;
import com.google.zxing.FormatException;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.NotFoundException;
import com.google.zxing.Reader;
import com.google.zxing.Result;
import com.google.zxing.ResultMetadataType;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.DecoderResult;
import com.google.zxing.common.detector.MathUtils;

import com.google.zxing.datamatrix.decoder.Decoder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class DataMatrixReader implements Reader {
   /**
    * This is the point set for pure-barcode results, because no corners are located on that path.
    */
   public static final ResultPoint[] EMPTY_POINTS = new ResultPoint[0];
   public final Decoder decoder = new Decoder();

   @Override
   public final void reset() {
   }

   @Override
   public final Result decode(BinaryBitmap image) throws NotFoundException, ChecksumException, FormatException {
      // Null hints always select the detector path.
      return decode(image, null);
   }

   @Override
   public final Result decode(BinaryBitmap image, Map<DecodeHintType, ?> hints) throws NotFoundException, ChecksumException, FormatException {
      DecoderResult decoderResult;
      ResultPoint[] points;
      // Only the presence of the key matters; its value is never read.
      if (hints != null && hints.containsKey(DecodeHintType.PURE_BARCODE)) {
         BitMatrix bits = image.getBlackMatrix();
         int[] leftTopBlack = bits.getTopLeftOnBit();
         int[] rightBottomBlack = bits.getBottomRightOnBit();
         // Either being null means the image has no on-bit, so there is no symbol to read.
         if (leftTopBlack == null || rightBottomBlack == null) {
            throw NotFoundException.getNotFoundInstance();
         }

         // Walk along the first black run to measure one module.
         int x = leftTopBlack[0];
         int y = leftTopBlack[1];
         int width;
         // x stops at the first white pixel on the top-left row, or at the image width.
         while (true) {
            width = bits.getWidth();
            if (x >= width || !bits.get(x, y)) {
               break;
            }
            x++;
         }

         // A run that reaches the right edge has no white end, so no module size can be measured.
         if (x == width) {
            throw NotFoundException.getNotFoundInstance();
         }

         int left = leftTopBlack[0];
         // For example, a run that starts at x=10 and hits white at x=14 gives a moduleSize of 4
         // pixels.
         int moduleSize = x - left;
         if (moduleSize == 0) {
            throw NotFoundException.getNotFoundInstance();
         }

         int top = leftTopBlack[1];
         int bottom = rightBottomBlack[1];
         // Integer division truncates. For example, on-bits from x=10 to x=49 span 40 pixels,
         // giving 10 modules of size 4.
         int matrixWidth = (rightBottomBlack[0] - left + 1) / moduleSize;
         int matrixHeight = (bottom - top + 1) / moduleSize;
         // A count is zero when the black span is narrower than one module.
         if (matrixWidth <= 0 || matrixHeight <= 0) {
            throw NotFoundException.getNotFoundInstance();
         }

         // Sample each module at its center.
         int nudge = moduleSize / 2;
         // With moduleSize 4, nudge is 2, so module column c is read at pixel x = c*4 + left + 2.
         int nudgedTop = top + nudge;
         int nudgedLeft = left + nudge;
         BitMatrix moduleBits = new BitMatrix(matrixWidth, matrixHeight);
         for (int row = 0; row < matrixHeight; row++) {
            int rowOffset = row * moduleSize + nudgedTop;
            for (int column = 0; column < matrixWidth; column++) {
               if (bits.get(column * moduleSize + nudgedLeft, rowOffset)) {
                  moduleBits.set(column, row);
               }
            }
         }

         decoderResult = decoder.decode(moduleBits);
         points = EMPTY_POINTS;
      } else {
         BitMatrix bits = image.getBlackMatrix();
         MatrixDetector matrixDetector = new MatrixDetector(bits);
         // The four points are used as A, B, C, D, with A–B, A–C, B–D and C–D taken as sides, so
         // A–D and B–C are diagonals.
         ResultPoint[] cornerPoints = matrixDetector.rectangleDetector.detect();
         ResultPoint pointA = cornerPoints[0];
         ResultPoint pointB = cornerPoints[1];
         ResultPoint pointC = cornerPoints[2];
         ResultPoint pointD = cornerPoints[3];
         ArrayList transitions = new ArrayList<>(4);
         transitions.add(matrixDetector.transitionsBetween(pointA, pointB));
         transitions.add(matrixDetector.transitionsBetween(pointA, pointC));
         transitions.add(matrixDetector.transitionsBetween(pointB, pointD));
         transitions.add(matrixDetector.transitionsBetween(pointC, pointD));
         // Only the first two entries after sorting are used, and the code needs them to share one
         // endpoint.
         Collections.sort(transitions, new ResultPointsAndTransitionsComparator());
         ResultPointsAndTransitions sideOne = (ResultPointsAndTransitions) transitions.get(0);
         ResultPointsAndTransitions sideTwo = (ResultPointsAndTransitions) transitions.get(1);

         // Count how often each point ends one of the two sides with fewest transitions.
         HashMap pointCount = new HashMap<>();
         MatrixDetector.increment(pointCount, sideOne.from);
         MatrixDetector.increment(pointCount, sideOne.to);
         MatrixDetector.increment(pointCount, sideTwo.from);
         MatrixDetector.increment(pointCount, sideTwo.to);
         ResultPoint firstCorner = null;
         ResultPoint sharedCorner = null;
         ResultPoint lastCorner = null;
         // When the two sides meet, their shared endpoint counts 2 and the other two count 1. The
         // loop puts the count-2 point in sharedCorner and the others in firstCorner and
         // lastCorner, in map iteration order.
         for (Map.Entry entry : (Set<Map.Entry>) pointCount.entrySet()) {
            ResultPoint point = (ResultPoint) entry.getKey();
            if (((Integer) entry.getValue()).intValue() == 2) {
               sharedCorner = point;
               continue;
            }
            if (firstCorner == null) {
               firstCorner = point;
               continue;
            }
            lastCorner = point;
         }

         // A null here means the two sides did not share exactly one point. For example, two
         // opposite sides give four points with count 1, leaving sharedCorner null.
         if (firstCorner == null || sharedCorner == null || lastCorner == null) {
            throw NotFoundException.getNotFoundInstance();
         }

         ResultPoint[] corners = {firstCorner, sharedCorner, lastCorner};
         // orderBestPatterns places the corner between the other two at index 1, which becomes
         // bottomLeft here.
         ResultPoint.orderBestPatterns(corners);
         ResultPoint bottomRight = corners[0];
         ResultPoint bottomLeft = corners[1];
         ResultPoint topLeft = corners[2];

         // The fourth corner is the one not on either of the two chosen sides.
         ResultPoint topRight = pointA;
         // pointA is kept when it is not one of the three named corners. Otherwise the first of B,
         // C or D missing from the map is taken.
         if (pointCount.containsKey(pointA)) {
            if (!pointCount.containsKey(pointB)) {
               topRight = pointB;
            } else if (!pointCount.containsKey(pointC)) {
               topRight = pointC;
            } else {
               topRight = pointD;
            }
         }

         ResultPointsAndTransitions fromTopLeft = matrixDetector.transitionsBetween(topLeft, topRight);
         ResultPointsAndTransitions fromBottomRight = matrixDetector.transitionsBetween(bottomRight, topRight);
         int topTransitions = fromTopLeft.transitions;
         // Odd counts are rounded up to even and 2 is added. For example, 9 transitions give 12,
         // and 10 transitions also give 12.
         int dimensionTop = ((topTransitions & 1) == 1 ? topTransitions + 1 : topTransitions) + 2;
         int rightTransitions = fromBottomRight.transitions;
         int dimensionRight = ((rightTransitions & 1) == 1 ? rightTransitions + 1 : rightTransitions) + 2;
         float topRightY = topRight.getY();
         float topRightX = topRight.getX();
         float topLeftY = topLeft.getY();
         float topLeftX = topLeft.getX();
         float bottomRightY = bottomRight.getY();
         float bottomRightX = bottomRight.getX();
         BitMatrix sampled;
         // Each side must stay under 7/4 of the other. For example, 12 and 20 pass (48 < 140 and
         // 80 < 84). 12 and 22 fail because 88 is not below 84, so that case takes the rectangular
         // path.
         if (dimensionTop * 4 < dimensionRight * 7 && dimensionRight * 4 < dimensionTop * 7) {
            // Square symbol.
            int dimension = Math.min(dimensionRight, dimensionTop);
            float distance = MatrixDetector.distance(bottomLeft, bottomRight);
            float dimensionF = dimension;
            // This is the module length in pixels along the bottom edge.
            float moduleRatio = distance / dimensionF;
            float norm = MathUtils.round(ResultPoint.distance(topLeft, topRight));
            // Projects one module beyond topRight along the topLeft-to-topRight direction;
            // dividing by the rounded side length turns the offset into a unit vector.
            ResultPoint firstCandidate = new ResultPoint((topRightX - topLeftX) / norm * moduleRatio + topRightX, moduleRatio * ((topRightY - topLeftY) / norm) + topRightY);
            float secondRatio = MathUtils.round(ResultPoint.distance(bottomLeft, topLeft)) / dimensionF;
            float secondNorm = MathUtils.round(ResultPoint.distance(bottomRight, topRight));
            // The second estimate steps one module beyond topRight along the
            // bottomRight-to-topRight direction, using the left side's length per module.
            ResultPoint secondCandidate = new ResultPoint((topRightX - bottomRightX) / secondNorm * secondRatio + topRightX, secondRatio * ((topRightY - bottomRightY) / secondNorm) + topRightY);
            // If only one candidate passes isValid, it is used. If neither passes, topRight keeps
            // its first estimate.
            if (!matrixDetector.isValid(firstCandidate)) {
               if (!matrixDetector.isValid(secondCandidate)) {
                  secondCandidate = null;
               }
            } else if (matrixDetector.isValid(secondCandidate)) {
               // When both candidates pass, the one whose top and right transition counts differ
               // least wins, and a tie keeps the first.
               ResultPointsAndTransitions firstTop = matrixDetector.transitionsBetween(topLeft, firstCandidate);
               ResultPointsAndTransitions firstRight = matrixDetector.transitionsBetween(bottomRight, firstCandidate);
               int firstDiff = Math.abs(firstTop.transitions - firstRight.transitions);
               ResultPointsAndTransitions secondTop = matrixDetector.transitionsBetween(topLeft, secondCandidate);
               ResultPointsAndTransitions secondRight = matrixDetector.transitionsBetween(bottomRight, secondCandidate);
               if (firstDiff <= Math.abs(secondTop.transitions - secondRight.transitions)) {
                  secondCandidate = firstCandidate;
               }
            } else {
               secondCandidate = firstCandidate;
            }

            if (secondCandidate != null) {
               topRight = secondCandidate;
            }

            ResultPointsAndTransitions sideTop = matrixDetector.transitionsBetween(topLeft, topRight);
            ResultPointsAndTransitions sideRight = matrixDetector.transitionsBetween(bottomRight, topRight);
            // The dimension is the larger count plus one, raised to the next even number when odd.
            // For example, a max of 13 gives 14, and a max of 14 gives 16.
            int max = Math.max(sideTop.transitions, sideRight.transitions);
            int dimensionCorrected = max + 1;
            if ((dimensionCorrected & 1) == 1) {
               dimensionCorrected = max + 2;
            }

            // The square case uses one dimension for both axes, in the corner order topLeft,
            // bottomLeft, bottomRight, topRight.
            sampled = MatrixDetector.sampleGrid(matrixDetector.image, topLeft, bottomLeft, bottomRight, topRight, dimensionCorrected, dimensionCorrected);
         } else {
            // Rectangular symbol.
            float moduleRatio = (float) MatrixDetector.distance(bottomLeft, bottomRight) / dimensionTop;
            float norm = MathUtils.round(ResultPoint.distance(topLeft, topRight));
            ResultPoint firstCandidate = new ResultPoint((topRightX - topLeftX) / norm * moduleRatio + topRightX, moduleRatio * ((topRightY - topLeftY) / norm) + topRightY);
            float secondRatio = (float) MathUtils.round(ResultPoint.distance(bottomLeft, topLeft)) / dimensionRight;
            float secondNorm = MathUtils.round(ResultPoint.distance(bottomRight, topRight));
            ResultPoint secondCandidate = new ResultPoint((topRightX - bottomRightX) / secondNorm * secondRatio + topRightX, secondRatio * ((topRightY - bottomRightY) / secondNorm) + topRightY);
            if (!matrixDetector.isValid(firstCandidate)) {
               if (!matrixDetector.isValid(secondCandidate)) {
                  secondCandidate = null;
               }
            } else if (matrixDetector.isValid(secondCandidate)) {
               // Each candidate is scored by how far its top and right transition counts miss
               // dimensionTop and dimensionRight, summed. The lower score wins, and a tie keeps
               // the first.
               int firstTopDiff = Math.abs(dimensionTop - matrixDetector.transitionsBetween(topLeft, firstCandidate).transitions);
               int firstScore = Math.abs(dimensionRight - matrixDetector.transitionsBetween(bottomRight, firstCandidate).transitions) + firstTopDiff;
               int secondTopDiff = Math.abs(dimensionTop - matrixDetector.transitionsBetween(topLeft, secondCandidate).transitions);
               if (firstScore <= Math.abs(dimensionRight - matrixDetector.transitionsBetween(bottomRight, secondCandidate).transitions) + secondTopDiff) {
                  secondCandidate = firstCandidate;
               }
            } else {
               secondCandidate = firstCandidate;
            }

            if (secondCandidate != null) {
               topRight = secondCandidate;
            }

            ResultPointsAndTransitions sideTop = matrixDetector.transitionsBetween(topLeft, topRight);
            ResultPointsAndTransitions sideRight = matrixDetector.transitionsBetween(bottomRight, topRight);
            int topCount = sideTop.transitions;
            // Each count is rounded up to even, without the +2 used for the first estimate. For
            // example, 17 gives 18, and 18 stays 18.
            int dimensionWidth = (topCount & 1) == 1 ? topCount + 1 : topCount;
            int rightCount = sideRight.transitions;
            int dimensionHeight = (rightCount & 1) == 1 ? rightCount + 1 : rightCount;
            sampled = MatrixDetector.sampleGrid(matrixDetector.image, topLeft, bottomLeft, bottomRight, topRight, dimensionWidth, dimensionHeight);
         }

         // Point order matches the corner order passed to MatrixDetector.sampleGrid.
         points = new ResultPoint[]{topLeft, bottomLeft, bottomRight, topRight};
         // Decode failures propagate as the declared ChecksumException or FormatException.
         decoderResult = decoder.decode(sampled);
      }

      BarcodeFormat format = BarcodeFormat.DATA_MATRIX;
      String text = decoderResult.getText();
      byte[] rawBytes = decoderResult.getRawBytes();
      Result result = new Result(text, rawBytes, points, format);
      List<byte[]> byteSegments = decoderResult.getByteSegments();
      // Byte segments and the error-correction level are added as metadata only when the decoder
      // supplied them.
      if (byteSegments != null) {
         result.putMetadata(ResultMetadataType.BYTE_SEGMENTS, byteSegments);
      }

      String ecLevel = decoderResult.getECLevel();
      if (ecLevel != null) {
         result.putMetadata(ResultMetadataType.ERROR_CORRECTION_LEVEL, ecLevel);
      }

      return result;
   }
}

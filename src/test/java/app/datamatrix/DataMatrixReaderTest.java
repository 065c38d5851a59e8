/*
 * Round-trip tests for DataMatrixReader. ZXing's DataMatrixWriter encodes text, a helper
 * rasterizes the module matrix into an ARGB image, and the reader must return the text, both under
 * the PURE_BARCODE hint and through detection inside a white margin. Blank and non-symbol images
 * must raise NotFoundException.
 */
package app.datamatrix;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.EncodeHintType;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.datamatrix.DataMatrixWriter;
import com.google.zxing.datamatrix.encoder.SymbolShapeHint;

import java.util.Map;

import org.junit.jupiter.api.Test;

class DataMatrixReaderTest {
   private static final Map<DecodeHintType, ?> PURE = Map.of(DecodeHintType.PURE_BARCODE, Boolean.TRUE);
   private final DataMatrixReader reader = new DataMatrixReader();

   // The symbol at one pixel a module, drawn scale times larger inside a white margin.
   private static BinaryBitmap image(BitMatrix symbol, int scale, int margin) {
      // For example, a 10×10 symbol at scale 6 with margin 30 gives a 120-pixel-wide image.
      int width = symbol.getWidth() * scale + 2 * margin;
      int height = symbol.getHeight() * scale + 2 * margin;
      int[] pixels = new int[width * height];
      for (int y = 0; y < height; y++) {
         for (int x = 0; x < width; x++) {
            // floorDiv keeps margin pixels at negative coordinates. At margin 30 and scale 6, x =
            // 25 gives -1 and stays white, whereas truncating division would give column 0.
            int column = Math.floorDiv(x - margin, scale);
            int row = Math.floorDiv(y - margin, scale);
            boolean black = column >= 0 && row >= 0 && column < symbol.getWidth() && row < symbol.getHeight() && symbol.get(column, row);
            pixels[y * width + x] = black ? 0xFF000000 : 0xFFFFFFFF;
         }
      }
      return new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)));
   }

   private static BitMatrix symbol(String text, SymbolShapeHint shape) {
      // Asking for width and height 0 leaves the writer's minimal size. The shape hint forces a
      // square or a rectangular symbol.
      return new DataMatrixWriter().encode(text, BarcodeFormat.DATA_MATRIX, 0, 0, Map.of(EncodeHintType.DATA_MATRIX_SHAPE, shape));
   }

   @Test
   void pureSymbolDecodesWithNoPoints() throws Exception {
      Result result = reader.decode(image(symbol("Pure 42 abc", SymbolShapeHint.FORCE_SQUARE), 4, 0), PURE);
      assertEquals("Pure 42 abc", result.getText());
      assertEquals(BarcodeFormat.DATA_MATRIX, result.getBarcodeFormat());
      // The pure path reports no corner points, whereas the detector path below reports four.
      assertArrayEquals(new Object[0], result.getResultPoints());
   }

   @Test
   void squareSymbolInMarginDecodesThroughDetector() throws Exception {
      Result result = reader.decode(image(symbol("Hello 2026 DM", SymbolShapeHint.FORCE_SQUARE), 6, 30));
      assertEquals("Hello 2026 DM", result.getText());
      assertEquals(4, result.getResultPoints().length);
   }

   @Test
   void rectangularSymbolDecodesThroughDetector() throws Exception {
      BitMatrix rectangle = symbol("ABC123xyz", SymbolShapeHint.FORCE_RECTANGLE);
      // Confirms the writer really produced a rectangular symbol, at least twice as wide as tall.
      assertTrue(rectangle.getWidth() >= 2 * rectangle.getHeight());
      assertEquals("ABC123xyz", reader.decode(image(rectangle, 6, 30)).getText());
   }

   @Test
   void noSymbolIsNotFoundOnBothPaths() {
      // An all-white 60×60 image has no symbol for either path to find.
      BinaryBitmap white = image(new BitMatrix(60, 60), 1, 0);
      assertThrows(NotFoundException.class, () -> reader.decode(white, PURE));
      assertThrows(NotFoundException.class, () -> reader.decode(white));
   }

   @Test
   void pureBlackRunReachingRightEdgeIsNotFound() {
      BitMatrix bar = new BitMatrix(60, 60);
      // setRegion takes left, top, width and height, so this black block covers x 20 to 59 and
      // touches the right edge of the 60-pixel image.
      bar.setRegion(20, 10, 40, 50);
      assertThrows(NotFoundException.class, () -> reader.decode(image(bar, 1, 0), PURE));
   }
}

/*
 * Reads each image file named on the command line, turns its pixels into a ZXing binary bitmap and
 * prints the Data Matrix text found in it. A file with no symbol gets a "no Data Matrix found"
 * line instead.
 */
package app;

import app.datamatrix.DataMatrixReader;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Map;

import javax.imageio.ImageIO;

/** Example [--pure] IMAGE...: prints the text of the Data Matrix symbol in each image. */
public final class Example {
   public static void main(String[] args) throws Exception {
      // Only the first argument is checked for the flag. Without the flag, hints stays null and
      // the reader gets no hints at all.
      boolean pure = args.length > 0 && args[0].equals("--pure");
      Map<DecodeHintType, ?> hints = pure ? Map.of(DecodeHintType.PURE_BARCODE, Boolean.TRUE) : null;
      DataMatrixReader reader = new DataMatrixReader();
      // Start one argument later when the flag is present, so the flag itself is never opened as
      // an image.
      for (int i = pure ? 1 : 0; i < args.length; i++) {
         BufferedImage image = ImageIO.read(new File(args[i]));
         int width = image.getWidth();
         int height = image.getHeight();
         // Passing null makes getRGB allocate the array, and scansize width lays the ARGB pixels
         // out row by row, as RGBLuminanceSource expects.
         int[] pixels = image.getRGB(0, 0, width, height, null, 0, width);
         BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)));
         try {
            // Only NotFoundException is handled per file; any other exception ends the whole run.
            System.out.println(args[i] + ": " + reader.decode(bitmap, hints).getText());
         } catch (NotFoundException e) {
            System.out.println(args[i] + ": no Data Matrix found");
         }
      }
   }
}

/*
 * Copies the bitmap's ARGB pixels into an array, wraps them as zxing luminance data binarized by
 * HybridBinarizer, and runs a MultiFormatReader with no format limit and the TRY_HARDER hint.
 * Every failure path, whether a null or recycled bitmap or no code found, ends in an empty string
 * rather than null or an exception.
 */
package lib.shared.barcode;

import android.graphics.Bitmap;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.ReaderException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import java.util.Collections;

/** Reads a QR code (or another barcode) in a still image. */
public final class BitmapDecoder {

    private BitmapDecoder() {
    }

    /** The text of the code in the image; "" when there is none or no image. */
    public static String decode(Bitmap bitmap) {
        // A recycled bitmap's pixels can no longer be read, so it is turned away before getPixels.
        if (bitmap == null || bitmap.isRecycled()) {
            return "";
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // One int per pixel, row by row with a stride equal to the width, which is the layout
        // RGBLuminanceSource reads.
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)));
        try {
            return new MultiFormatReader().decode(image, Collections.singletonMap(DecodeHintType.TRY_HARDER, Boolean.TRUE)).getText();
        } catch (ReaderException e) {
            return "";
        }
    }
}

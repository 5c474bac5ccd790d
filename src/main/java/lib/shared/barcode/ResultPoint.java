/*
 * Subclass of zxing's ResultPoint that only hands its coordinates to the superclass constructor.
 */
package lib.shared.barcode;

/** A point of a found code (a finder pattern's centre), in the decoded frame's pixels. */
public class ResultPoint extends com.google.zxing.ResultPoint {

    public ResultPoint(float x, float y) {
        super(x, y);
    }
}

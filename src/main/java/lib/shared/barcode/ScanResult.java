/*
 * Holds a zxing Result as given and exposes only its decoded text, read from the Result on each
 * call.
 */
package lib.shared.barcode;

import com.google.zxing.Result;

/** A code found by the scanner: zxing's result. */
public class ScanResult {

    private final Result result;

    public ScanResult(Result result) {
        this.result = result;
    }

    public String getText() {
        return result.getText();
    }
}

/*
 * Two hooks: one for each decoded code and one for the points found, both using this package's
 * types.
 */
package lib.shared.barcode;

import java.util.List;

/** Receives, on the main thread, each code the scanner finds and the points it was found at. */
public interface ScanCallback {

    void onResult(ScanResult result);

    void onResultPoints(List<ResultPoint> resultPoints);
}

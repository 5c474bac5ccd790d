/*
 * Wraps a BarcodeView in a FrameLayout, with a white status line laid over its lower part.
 * Everything except the status text and key handling is passed straight to the BarcodeView. The
 * owner must call resume to open the camera and pause to release it, in step with its own
 * lifecycle, because the view does not do this itself.
 */
package lib.shared.barcode;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.KeyEvent;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * The scanner: the camera preview with its framing square, and a status line below it. Found
 * codes go to the scan callback; the camera runs between resume() and pause().
 */
public class BarcodeScannerView extends FrameLayout {

    private final BarcodeView barcodeView;
    private final TextView statusView;

    public BarcodeScannerView(Context context) {
        super(context);
        barcodeView = new BarcodeView(context);
        // Added first, so the status line added after it is drawn on top of the preview.
        addView(barcodeView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        statusView = new TextView(context);
        statusView.setTextColor(Color.WHITE);
        statusView.setGravity(Gravity.CENTER);
        // 96dp in pixels, rounded (264 at density 2.75); it keeps the status line off the bottom
        // edge.
        int margin = Math.round(96 * getResources().getDisplayMetrics().density);
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT,
            Gravity.BOTTOM);
        params.bottomMargin = margin;
        addView(statusView, params);
    }

    public BarcodeView getBarcodeView() {
        return barcodeView;
    }

    public void setStatusText(String text) {
        statusView.setText(text);
    }

    public void setScanCallback(ScanCallback callback) {
        barcodeView.setScanCallback(callback);
    }

    public void resume() {
        barcodeView.resume();
    }

    public void pause() {
        barcodeView.pause();
    }

    public void turnTorchOn() {
        // BarcodeView remembers the state, so turning the torch on before resume takes effect when
        // the camera opens.
        barcodeView.setTorch(true);
    }

    public void turnTorchOff() {
        barcodeView.setTorch(false);
    }

    /** The camera and focus keys belong to the scanner while it shows, so no camera app starts. */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true consumes the key; any other key goes to FrameLayout's own handling.
        return keyCode == KeyEvent.KEYCODE_CAMERA || keyCode == KeyEvent.KEYCODE_FOCUS
            || super.onKeyDown(keyCode, event);
    }
}

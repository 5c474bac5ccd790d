/*
 * Runs a scanning loop on android.hardware.Camera. resume opens the camera, applies preview size,
 * focus, orientation and torch, and adds the preview view once; startPreview then starts the
 * preview when both camera and surface exist, called from resume or from the surface callback,
 * whichever comes last. Each frame is requested as a one-shot callback: onPreviewFrame crops the
 * framing square and decodes it on the computation scheduler, and the next frame is requested only
 * after the outcome returns on the main thread, so at most one decode runs at a time. pause
 * disposes that work and releases the camera.
 */
package lib.shared.barcode;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.ArrayList;
import java.util.List;

import common.log.Logger;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;
import lib.shared.barcode.camera.DefaultScalingStrategy;

/**
 * The camera preview and its decode loop. While resumed it shows the back camera, takes one
 * preview frame at a time, decodes the square in its middle (the framing square) off the main
 * thread and hands each code found to the callback on the main thread. The part outside the
 * framing square is dimmed. The camera is the device's (android.hardware.Camera).
 */
public class BarcodeView extends FrameLayout implements Camera.PreviewCallback {

    /**
     * Chooses the preview size in resume from the camera's sizes and this view's size; replacing
     * it affects only the next resume.
     */
    private DefaultScalingStrategy scalingStrategy = new DefaultScalingStrategy();
    private boolean useTextureView = true;
    /**
     * Built once here; setDecoderFactory replaces it.
     */
    private MultiFormatReader reader = new DecoderFactory(1 << 11).createReader();
    /**
     * Size in view pixels; null means no mask is drawn and the whole short side of the frame is
     * decoded.
     */
    private Size framingRectSize;
    private ScanCallback callback;
    /**
     * Remembered so the state survives pause and is applied again in resume.
     */
    private boolean torch;

    private Camera camera;
    /**
     * The preview size the camera really accepted, read back after setParameters; frames are
     * decoded with these dimensions.
     */
    private Camera.Size frameSize;
    /**
     * Created on the first successful resume and kept, never removed.
     */
    private View preview;
    /**
     * Set by the surface callbacks of whichever preview type is in use, and cleared when that
     * surface is destroyed.
     */
    private SurfaceHolder surfaceHolder;
    private SurfaceTexture surfaceTexture;
    /**
     * The decode in flight; pause disposes it, so its result is not delivered after the camera is
     * released.
     */
    private Disposable decoding;
    private final Paint maskPaint = new Paint();

    public BarcodeView(Context context) {
        super(context);
        setWillNotDraw(false);
        maskPaint.setColor(0x60000000);
    }

    public void setPreviewScalingStrategy(DefaultScalingStrategy strategy) {
        scalingStrategy = strategy;
    }

    /** Whether the preview is drawn in a TextureView rather than a SurfaceView; set before resume. */
    public void setUseTextureView(boolean useTextureView) {
        // Read only when the preview is first created; after that, the choice is fixed.
        this.useTextureView = useTextureView;
    }

    public void setDecoderFactory(DecoderFactory factory) {
        // A decode that is already running keeps the reader it started with; the new reader serves
        // the next frame.
        reader = factory.createReader();
    }

    public void setFramingRectSize(Size size) {
        // invalidate redraws the mask; the decode crop uses the new size from the next frame on.
        framingRectSize = size;
        invalidate();
    }

    public void setScanCallback(ScanCallback callback) {
        this.callback = callback;
    }

    /** Opens the camera and starts decoding; nothing happens when no camera can be opened. */
    public void resume() {
        // If the camera is already open, a second resume does nothing.
        if (camera != null) {
            return;
        }
        try {
            // Camera.open() returns null on a device without a back-facing camera, in which case
            // the first camera, index 0, is tried. Opening can also throw, for example when the
            // camera is in use elsewhere; the exception is logged and the view stays idle.
            camera = Camera.open();
            if (camera == null && Camera.getNumberOfCameras() > 0) {
                camera = Camera.open(0);
            }
        } catch (RuntimeException e) {
            Logger.warn(e);
        }
        if (camera == null) {
            return;
        }
        Camera.Parameters parameters = camera.getParameters();
        // getWidth and getHeight are 0 if the view has not been laid out yet; the strategy
        // receives them as they are.
        Camera.Size size = scalingStrategy.choose(parameters.getSupportedPreviewSizes(), getWidth(), getHeight());
        if (size != null) {
            parameters.setPreviewSize(size.width, size.height);
        }
        // Continuous-picture focus is set only where the camera offers it; otherwise the camera's
        // default mode stays.
        if (parameters.getSupportedFocusModes() != null && parameters.getSupportedFocusModes()
            .contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        }
        camera.setParameters(parameters);
        // Read back rather than taken from size, because the camera reports what it really uses,
        // and size may be null.
        frameSize = camera.getParameters().getPreviewSize();
        camera.setDisplayOrientation(displayOrientation());
        // Applies the remembered torch state, such as one set while paused.
        setTorch(torch);
        if (preview == null) {
            preview = useTextureView ? createTextureView() : createSurfaceView();
            // Index 0 puts the preview below any other child; the mask is drawn after the
            // children, in dispatchDraw.
            addView(preview, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
        // Starts only if a surface already exists; otherwise the surface callback starts the
        // preview later.
        startPreview();
    }

    /** Stops decoding and releases the camera; safe to call again. */
    public void pause() {
        if (decoding != null) {
            decoding.dispose();
            decoding = null;
        }
        if (camera != null) {
            // The one-shot callback is cleared before stopping, so no further frame is requested
            // from this camera.
            camera.setOneShotPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    /** Turns the torch on or off, now or when the camera opens, where the camera has one. */
    public void setTorch(boolean on) {
        torch = on;
        if (camera == null) {
            return;
        }
        Camera.Parameters parameters = camera.getParameters();
        String mode = on ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF;
        List<String> modes = parameters.getSupportedFlashModes();
        // getSupportedFlashModes returns null on cameras without a flash; an unsupported mode
        // leaves the camera settings untouched.
        if (modes != null && modes.contains(mode)) {
            parameters.setFlashMode(mode);
            camera.setParameters(parameters);
        }
    }

    private View createSurfaceView() {
        SurfaceView view = new SurfaceView(getContext());
        view.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                // The surface exists now; if the camera is open, the preview starts from here.
                surfaceHolder = holder;
                startPreview();
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                // Cleared so that startPreview waits for a new surface.
                surfaceHolder = null;
            }
        });
        return view;
    }

    private View createTextureView() {
        TextureView view = new TextureView(getContext());
        view.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
                surfaceTexture = texture;
                startPreview();
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
                // Returning true lets the TextureView release the texture itself.
                surfaceTexture = null;
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture texture) {
            }
        });
        return view;
    }

    /** Shows the preview once both the camera and the surface are there, and asks for a frame. */
    private void startPreview() {
        // Needs the camera and one of the two surfaces; either can arrive first, so the later of
        // the two calls does the work.
        if (camera == null || (surfaceHolder == null && surfaceTexture == null)) {
            return;
        }
        try {
            // The SurfaceView's holder is used when it is set; otherwise the TextureView's texture
            // is used.
            if (surfaceHolder != null) {
                camera.setPreviewDisplay(surfaceHolder);
            } else {
                camera.setPreviewTexture(surfaceTexture);
            }
            camera.startPreview();
            // Asks for exactly one frame; the decode chain asks for the next one.
            camera.setOneShotPreviewCallback(this);
        } catch (Exception e) {
            // Any failure is logged, and the preview stays off until the next call.
            Logger.warn(e);
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera frameCamera) {
        // A late frame that arrives after pause finds camera null and is dropped without asking
        // for another.
        if (camera == null || data == null) {
            return;
        }
        // frameSize is used, not the view size, because the byte data is laid out in the camera's
        // preview dimensions.
        int width = frameSize.width;
        int height = frameSize.height;
        int side = framingSide(width, height);
        // Captured so the background decode keeps this reader even if setDecoderFactory replaces
        // the field in the meantime.
        MultiFormatReader frameReader = reader;
        // The crop is centred at left (width - side) / 2 and top (height - side) / 2, so a
        // 1280x720 frame with side 480 is cropped to the square starting at (400, 120). A found
        // code goes to onDecoded; an empty Maybe, meaning no code, completes and calls nextFrame;
        // both paths request one more frame.
        decoding = Maybe.fromCallable(() -> decode(frameReader, new PlanarYUVLuminanceSource(
                data, width, height, (width - side) / 2, (height - side) / 2, side, side, false)))
            .subscribeOn(Schedulers.computation())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(this::onDecoded, Logger::error, this::nextFrame);
    }

    private static Result decode(MultiFormatReader reader, PlanarYUVLuminanceSource source) {
        try {
            // A frame without a code throws ReaderException and yields null, which
            // Maybe.fromCallable turns into an empty completion.
            return reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
        } catch (ReaderException e) {
            return null;
        } finally {
            // reset runs after every attempt, whether a code was found or not, so state from this
            // frame does not carry into the next.
            reader.reset();
        }
    }

    private void onDecoded(Result result) {
        if (callback != null) {
            // zxing's points are copied into this package's ResultPoint type; their coordinates
            // refer to the cropped square, not the whole frame.
            List<ResultPoint> points = new ArrayList<>();
            if (result.getResultPoints() != null) {
                for (com.google.zxing.ResultPoint point : result.getResultPoints()) {
                    points.add(new ResultPoint(point.getX(), point.getY()));
                }
            }
            // The points are delivered first, then the result.
            callback.onResultPoints(points);
            callback.onResult(new ScanResult(result));
        }
        // Scanning continues after a hit, so the callback is called again for later frames.
        nextFrame();
    }

    private void nextFrame() {
        // Skipped once pause has released the camera, which ends the loop.
        if (camera != null) {
            camera.setOneShotPreviewCallback(this);
        }
    }

    /** The framing square's side in frame pixels: the view's square scaled to the frame. */
    private int framingSide(int frameWidth, int frameHeight) {
        // Example: a 1280x720 frame, a 1080x1920 view and a framing width of 720 give frameShort
        // 720, viewShort 1080, and side = min(720, 720 * 720 / 1080) = 480.
        int frameShort = Math.min(frameWidth, frameHeight);
        int viewShort = Math.min(getWidth(), getHeight());
        // With no framing size, or with a view not yet laid out, the whole short side is used.
        if (framingRectSize == null || viewShort <= 0) {
            return frameShort;
        }
        // Only the framing size's width is used, as the side of the square, and the result is
        // capped at the frame's short side.
        return Math.min(frameShort, framingRectSize.width * frameShort / viewShort);
    }

    /** How far the preview must turn for the camera's image to stand upright on the display. */
    private int displayOrientation() {
        if (Camera.getNumberOfCameras() == 0) {
            // With no camera at all, 90 is returned.
            return 90;
        }
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(0, info);
        WindowManager windows = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        int rotation = windows.getDefaultDisplay().getRotation();
        // The display rotation as degrees.
        int degrees = rotation == Surface.ROTATION_90 ? 90 : rotation == Surface.ROTATION_180 ? 180
            : rotation == Surface.ROTATION_270 ? 270 : 0;
        // Example: a camera mounted at 90 on a display at rotation 0 gives 90; at rotation 90 it
        // gives 0. Adding 360 keeps the value non-negative before the modulo.
        return (info.orientation - degrees + 360) % 360;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (framingRectSize == null) {
            return;
        }
        // Example: a 1080x1920 view with a 720x720 framing size gives left 180, top 600, right 900
        // and bottom 1320.
        int left = (getWidth() - framingRectSize.width) / 2;
        int top = (getHeight() - framingRectSize.height) / 2;
        int right = left + framingRectSize.width;
        int bottom = top + framingRectSize.height;
        // Four bands are drawn: full width above and below, then the left and right pieces between
        // top and bottom, so the square stays clear and no area is dimmed twice.
        canvas.drawRect(0, 0, getWidth(), top, maskPaint);
        canvas.drawRect(0, bottom, getWidth(), getHeight(), maskPaint);
        canvas.drawRect(0, top, left, bottom, maskPaint);
        canvas.drawRect(right, top, getWidth(), bottom, maskPaint);
    }
}

/*
 * Shows a full-screen camera barcode scanner with a transparent toolbar, flash and gallery buttons
 * and a permission prompt. It hands the first decoded text to the parent fragment manager under
 * the "qrcode" key, then closes itself with a back press. Codes arrive either live from the camera
 * through scanCallback or from a picked image that decodeImageQr decodes on an io thread. Both
 * paths set scannedResult and call returnResult. Starting and stopping the camera goes through
 * resumeScanning and pauseScanning, which share lifecycleFlags, and applyFramingSize sizes the
 * square framing rect and places the two buttons beside it on creation and on configuration
 * changes.
 */
package app.scanner;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import app.browser.common.base.BaseFragment;

import lib.shared.barcode.BarcodeScannerView;
import lib.shared.barcode.BarcodeView;
import lib.shared.barcode.BitmapDecoder;
import lib.shared.barcode.DecoderFactory;
import lib.shared.barcode.ResultPoint;
import lib.shared.barcode.ScanCallback;
import lib.shared.barcode.ScanResult;
import lib.shared.barcode.Size;
import lib.shared.barcode.camera.DefaultScalingStrategy;

import lib.ui.kit.builder.ViewBuilder;
import lib.ui.kit.result.PickImageContract;
import lib.ui.kit.util.DimenUtils;
import lib.ui.kit.util.DimensionUtil;
import lib.ui.kit.util.Toasts;
import lib.ui.kit.toolbar.ToolbarMenu;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.schedulers.Schedulers;

import app.browser.common.rx.LifecycleTransformers;
import app.core.ui.style.AnimUtils;
import app.browser.common.util.AccessibilityUtils;
import app.core.common.util.CameraUtils;
import app.core.common.util.PermissionUtils;
import app.core.common.util.SettingsUtils;
import app.browser.common.util.ToolbarUtils;
import app.core.common.util.WindowUtils;
import app.core.graphics.DrawableUtils;

import mark.vib.R;

import common.log.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class QrScanFragment extends BaseFragment {

    public BarcodeScannerView barcodeScanner;
    public FrameLayout container;

    public ImageView flashButton;
    public ImageView galleryButton;
    public TextView permissionPrompt;

    /**
     * Last text handed back. It starts null, and the live callback compares each new result
     * against it, so a code the scanner keeps reporting triggers returnResult only once.
     */
    public String scannedResult;
    /**
     * Tracks the torch only as toggleTorch flips it and starts off; the camera's actual torch
     * state is never read back.
     */
    public boolean torchOn = false;
    /**
     * Zero means no layout has been applied yet, so the first applyFramingSize call always
     * proceeds, because its scale is either 0.6 or 0.75.
     */
    public double framingScale = 0.;
    /**
     * Both camera flags stay true until onViewCreated queries the device; pauseScanning and
     * resumeScanning do nothing while hasCamera is false.
     */
    public boolean hasCamera = true;
    public boolean torchAvailable = true;
    /**
     * Set to true only on the grant paths; onPause and onResume act only once it is true.
     */
    public boolean cameraPermitted = false;

    // Delivers a newly scanned code back to the caller
    public final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onResultPoints(List<ResultPoint> resultPoints) {
        }

        @Override
        public void onResult(ScanResult barcodeResult) {
            // Ignores a null text and a repeat of the text already returned, so one code held in
            // front of the camera is delivered once.
            if (barcodeResult.getText() != null &&
                    !barcodeResult.getText().equals(scannedResult)) {

                scannedResult = barcodeResult.getText();
                barcodeScanner.setStatusText(barcodeResult.getText());
                returnResult();
            }
        }
    };

    // Register gallery chooser
    public final ActivityResultLauncher<Void> pickImageLauncher = registerForActivityResult(
            new PickImageContract(),
            this::decodeImageQr);

    // Register camera permission
    public final ActivityResultLauncher<String> permissionLauncher = registerForActivityResult(
            new ActivityResultContracts.RequestPermission(),
            this::onCameraPermissionResult);

    /**
     * Bit set of scan states. Each pauseScanning or resumeScanning call sets its own bit and
     * clears the other, and both bits are clear before the first call. Example: resume gives 0x02,
     * onPause then gives 0x05, and onResume clears 0x04 and resumes, giving 0x02 again.
     */
    public int lifecycleFlags = 0;
    private static final int FLAG_PAUSED = 0x01;
    private static final int FLAG_RESUMED = 0x02;
    // Set when the lifecycle paused a running scan
    private static final int FLAG_LIFECYCLE_PAUSED = 0x04;

    /**
     * If the permission is already held, this goes straight to the grant path; otherwise the
     * system dialog's answer arrives later in onCameraPermissionResult.
     */
    private void handlePermissionClick(View view, View viewClicked) {
        if (DimenUtils.hasPermission(requireContext(), Manifest.permission.CAMERA)) {
            onCameraPermissionResult(true);
        } else {
            permissionLauncher.launch(Manifest.permission.CAMERA);
        }
    }

    private void onTorchClick(View view) {
        toggleTorch();
    }

    private void onGalleryClick(View view) {
        // When no app can handle the pick request, the error is only logged and the screen stays
        // as it is.
        try {
            pickImageLauncher.launch(null);
        } catch (ActivityNotFoundException e) {
            Logger.error(e);
        }
    }

    private boolean onScanKey(View view, int keyCode, KeyEvent event) {
        // Only key-down events reach the scanner; key-up and other actions return false and pass
        // on to other handlers.
        return (event.getAction() == KeyEvent.ACTION_DOWN) && barcodeScanner.onKeyDown(keyCode, event);
    }

    private void decodeImageQr(Uri uri) {
        if (uri == null) {
            return;
        }

        // A null bitmap from loadBitmap makes the Maybe complete empty, and defaultIfEmpty turns
        // that into "", which onQrDecoded reports as a failure. An IOException from opening the
        // stream goes to Logger.error instead.
        Maybe.fromCallable(() -> this.loadBitmap(uri))
                .map(bitmap -> {
                    String result = BitmapDecoder.decode(bitmap);
                    if (
                            bitmap != null &&
                            !bitmap.isRecycled()
                    ) {
                        // Recycled right after decoding so the full-size bitmap's pixel memory is
                        // released without waiting for garbage collection.
                        bitmap.recycle();
                    }

                    return result;
                })
                .defaultIfEmpty("")
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .compose(LifecycleTransformers.bind(getViewLifecycleOwner()))
                .subscribe(this::onQrDecoded, Logger::error);

    }

    /**
     * A denial shows the prompt again, or the app settings screen once the system no longer asks.
     * A grant hides the prompt, starts
     * scanning and enables the flash button only if the device has a flash.
     */
    private void onCameraPermissionResult(Boolean grant) {
        if (!grant) {
            permissionPrompt.setVisibility(View.VISIBLE);
            if (!shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
                SettingsUtils.openAppSettings(requireActivity());
            }
        } else {
            permissionPrompt.setVisibility(View.GONE);
            // Set before resumeScanning so that a later onPause sees a permitted, running scan and
            // pauses it.
            cameraPermitted = true;
            // Always resume when granted
            Logger.debug("resume bar after granting permission");
            resumeScanning();
            // The flash button is enabled here only when the device reported a flash in
            // onViewCreated.
            AccessibilityUtils.setEnabled(flashButton, torchAvailable);
        }
    }

    /**
     * Try-with-resources closes the content stream even when decoding fails; BitmapFactory returns
     * null for data it cannot decode.
     */
    private Bitmap loadBitmap(Uri uri) throws IOException
    {
        try (InputStream in = this.requireContext().getContentResolver().openInputStream(uri)) {
            return BitmapFactory.decodeStream(in);
        }
    }

    private void onQrDecoded(String result) {
        if (
                result == null ||
                result.isEmpty()
        ) {
            // An empty result leaves the fragment open and shows a toast so the user can pick
            // another image.
            Toasts.toast(requireContext(), R.string.str0275);
        } else {
            scannedResult = result;
            returnResult();
        }

    }

    private void styleStatusText(TextView textView) {
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, AnimUtils.getTextSize(requireContext()));
        textView.setTextColor(DimenUtils.getColor(requireContext(), R.color.color002a));
        textView.setGravity(Gravity.CENTER);
        // Starts hidden; onViewCreated decides whether the prompt is shown and with which text.
        textView.setVisibility(View.GONE);
        textView.setText(R.string.str0181);
    }

    private void styleFlashButton(ImageView flash) {
        AccessibilityUtils.setTint(flash, Color.WHITE);
        flash.setImageDrawable(DrawableUtils.getIcon(requireContext(), R.drawable.draw00a2, R.string.str0373));
    }

    private void styleGalleryButton(ImageView gallery) {
        AccessibilityUtils.setTint(gallery, Color.WHITE);
        gallery.setImageDrawable(DrawableUtils.getIcon(requireContext(), R.drawable.draw0057, R.string.str0331));
    }

    private void applyBlackBars() {
        // Both bars are painted black so they match the camera preview behind the transparent
        // toolbar.
        WindowUtils.setStatusBarColor(requireContext(), Color.BLACK);
        WindowUtils.setNavigationBarColor(requireContext(), Color.BLACK);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup group,
            Bundle savedInstanceState)
    {
        // The root stacks the scanner first and the overlay container above it, because
        // FrameLayout draws later children on top.
        FrameLayout root = new ViewBuilder<>(
                new FrameLayout(requireContext()),
                new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT)
        ).build();

        this.container = new ViewBuilder<>(
                new FrameLayout(requireContext()),
                new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT)
        ).build();

        barcodeScanner = new ViewBuilder<>(
                new BarcodeScannerView(requireContext()),
                new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT))
                .apply(scanner -> {
                    BarcodeView barcodeView = scanner.getBarcodeView();
                    // Without a barcode view, the preview settings are skipped and the scanner
                    // keeps its defaults.
                    if (barcodeView == null) {
                        return;
                    }

                    barcodeView.setPreviewScalingStrategy(new DefaultScalingStrategy());
                    barcodeView.setUseTextureView(false);
                })
                .build();

        ToolbarMenu toolbar = new ViewBuilder<>(
                new ToolbarMenu(requireContext()),
                new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT)
        ).apply(tb -> {
            ToolbarUtils.setTitle(tb, R.string.str02ab);

            tb.setBackgroundColor(Color.TRANSPARENT);
            tb.setContentColor(Color.WHITE);
            tb.setDividerColor(Color.TRANSPARENT);
        })
        .build();

        // Fills the container, and styleStatusText centres its text, so the message sits in the
        // middle of the screen.
        permissionPrompt = new ViewBuilder<>(
                new TextView(requireContext()),
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
                .margin(1, 16)
                .maxWidth(DimenUtils.getDimension(requireContext(), R.dimen.dimen004f))
                .apply(this::styleStatusText)
                .build();

        flashButton = new ViewBuilder<>(
                new ImageView(requireContext()),
                new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT))
                .width(1, 48)
                .height(1,  48)
                .contentDescription(R.string.str0305)
                .padding(1, 10)
                .background(R.drawable.draw0004)
                .apply(this::styleFlashButton)
                .build();

        galleryButton = new ViewBuilder<>(
                new ImageView(requireContext()),
                new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT))
                .width(1, 48)
                .height(1,  48)
                .contentDescription(R.string.str02ac)
                .padding(1,  10)
                .background(R.drawable.draw0004)
                .apply(this::styleGalleryButton)
                .build();

        // Adding the buttons after the prompt draws them above it, since the prompt spans the
        // whole container.
        container.addView(toolbar);
        container.addView(permissionPrompt);
        container.addView(flashButton);
        container.addView(galleryButton);

        root.addView(barcodeScanner);
        root.addView(container);

        return DimensionUtil.applyWindowInsets(this, root, true, false);
    }

    public final void pauseScanning() {
        // Calls pause only when the scanner is not already paused, but always clears the resumed
        // bit so the next resumeScanning really restarts the camera.
        if (hasCamera && barcodeScanner != null) {
            if ((lifecycleFlags & FLAG_PAUSED) == 0) {
                barcodeScanner.pause();
                lifecycleFlags = lifecycleFlags | FLAG_PAUSED;

                Logger.debug("pause barcode");
            }

            lifecycleFlags = lifecycleFlags & (~FLAG_RESUMED);
        }
    }

    public final void resumeScanning() {
        // The mirror of pauseScanning: it resumes once, then clears the paused bit.
        if (hasCamera && barcodeScanner != null) {
            if ((lifecycleFlags & FLAG_RESUMED) == 0) {
                barcodeScanner.resume();
                lifecycleFlags = lifecycleFlags | FLAG_RESUMED;

                Logger.debug("resume barcode");
            }

            lifecycleFlags = lifecycleFlags & (~FLAG_PAUSED);
        }
    }

    public final void toggleTorch() {
        // The flag flips first, so the camera call, the selected state and the tint (accent when
        // on, white when off) all follow the new value.
        torchOn = !torchOn;
        if (torchOn) {
            barcodeScanner.turnTorchOn();
        } else {
            barcodeScanner.turnTorchOff();
        }

        flashButton.setSelected(torchOn);
        DimensionUtil.tint(torchOn ?
                AnimUtils.getAccentColor(requireContext()) : DimenUtils.getColor(requireContext(), android.R.color.white),
                flashButton);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Only a scan that is running is paused here, and it is marked as paused by the lifecycle
        // so onResume restarts only what it stopped.
        if (cameraPermitted &&
               (lifecycleFlags & FLAG_RESUMED) != 0) {

            lifecycleFlags = lifecycleFlags | FLAG_LIFECYCLE_PAUSED;
            Logger.debug("pause barcode from lifecycle");
            pauseScanning();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Back from the app settings screen, a permission granted there starts scanning.
        if (hasCamera && !cameraPermitted && DimenUtils.hasPermission(requireContext(), Manifest.permission.CAMERA)) {
            onCameraPermissionResult(true);
        }

        // Needs both the lifecycle mark and a still-paused scanner; a scan paused by other code,
        // or already resumed, is left alone.
        if (cameraPermitted &&
                (lifecycleFlags & FLAG_LIFECYCLE_PAUSED) != 0 &&
                (lifecycleFlags & FLAG_PAUSED) != 0) {

            lifecycleFlags = lifecycleFlags & (~FLAG_LIFECYCLE_PAUSED);
            Logger.debug("resume barcode from lifecycle");
            resumeScanning();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Posted so the bar colours are applied after the current layout pass rather than during
        // view creation.
        view.post(this::applyBlackBars);

        // Read before the permission branch below and before any resumeScanning call, both of
        // which depend on these values.
        hasCamera = CameraUtils.hasCamera(requireContext());
        torchAvailable = CameraUtils.hasFlash(requireContext());

        permissionPrompt.setVisibility(View.GONE);
        permissionPrompt.setOnClickListener(v -> handlePermissionClick(view, v));

        barcodeScanner.getBarcodeView().setDecoderFactory(
                new DecoderFactory(
                        2052
                )
        );
        barcodeScanner.setScanCallback(scanCallback);

        flashButton.setOnClickListener(this::onTorchClick);

        galleryButton.setOnClickListener(this::onGalleryClick);
        DimensionUtil.setRippleColor(galleryButton, Color.WHITE);

        // The first layout uses the system configuration. At this point the root insets may still
        // be null, in which case the landscape branch places the buttons without any inset offset.
        applyFramingSize(Resources.getSystem().getConfiguration());

        WindowUtils.fitSystemBars(container);

        // The root takes focus so its key listener receives hardware key events and forwards them
        // to the scanner.
        view.requestFocus();
        view.setOnKeyListener(this::onScanKey);

        // Without a camera, no permission is requested; the prompt is shown disabled with an
        // explanatory text, so tapping it does nothing.
        if (!hasCamera) {
            // Cannot open camera
            AccessibilityUtils.setEnabled(flashButton, false);
            permissionPrompt.setVisibility(View.VISIBLE);
            permissionPrompt.setEnabled(false);
            permissionPrompt.setText(R.string.str0217);
        } else if (DimenUtils.hasPermission(requireContext(),
                        Manifest.permission.CAMERA)) {

            cameraPermitted = true;
            AccessibilityUtils.setEnabled(flashButton, torchAvailable);
            Logger.debug("resume barcode with permission");
            resumeScanning();
        } else {
            AccessibilityUtils.setEnabled(flashButton, false);

            // Either shows the tappable prompt for the user to ask later, or requests the
            // permission immediately; both lead to onCameraPermissionResult.
            if (PermissionUtils.shouldShowPrompt()) {
                permissionPrompt.setVisibility(View.VISIBLE);
            } else {
                permissionLauncher.launch(Manifest.permission.CAMERA);
            }
        }
    }

    public final void returnResult() {
        // A null or empty text is ignored, so neither feedback nor navigation happens.
        if (
                scannedResult != null &&
                !scannedResult.isEmpty()
        ) {
            // FLAG_IGNORE_GLOBAL_SETTING makes the tap vibrate even when the user has turned off
            // haptic feedback in system settings.
            barcodeScanner.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP, HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);

            Bundle result = new Bundle();
            result.putString("qrcode", scannedResult);
            // The request key and the bundle key are both "qrcode"; a listener on this same parent
            // manager for that key receives the text.
            getParentFragmentManager().setFragmentResult("qrcode", result);
            requireActivity().onBackPressed();
        }
    }

    /**
     * Sizes the framing square as the scale times the shorter screen side, capped at 320dp.
     * Example in portrait at density 2 with a 400x800dp screen: 0.75 x 800px gives 600px, which is
     * under the 640px cap, so the frame is 600px.
     */
    public final void applyFramingSize(Configuration configuration) {
        int totalWidth = DimensionUtil.dp(
                requireContext(),
                configuration.screenWidthDp
        );

        int totalHeight = DimensionUtil.dp(
                requireContext(),
                configuration.screenHeightDp
        );

        boolean isLandscape = configuration.orientation == Configuration.ORIENTATION_LANDSCAPE;
        double scale = isLandscape ? 0.6 : 0.75;

        // The layout is recomputed only when the orientation switches between landscape and not
        // landscape; other configuration changes keep the current frame and margins.
        if (framingScale == scale) {
            return;
        }

        framingScale = scale;
        int inscribedSize = (int) (scale * Math.min(totalHeight, totalWidth));

        int framingSize = Math.min(
                inscribedSize,

                DimensionUtil.dp(
                        requireContext(),
                        320f
                )
        );

        barcodeScanner.getBarcodeView().setFramingRectSize(new Size(framingSize, framingSize));

        FrameLayout.LayoutParams flashLayout = (FrameLayout.LayoutParams)
            flashButton.getLayoutParams();

        FrameLayout.LayoutParams galleryLayout = (FrameLayout.LayoutParams)
            galleryButton.getLayoutParams();

        int buttonWidth = DimensionUtil.dp(requireContext(), 48f);

        if (isLandscape) {
            int marginSize = DimensionUtil.dp(requireContext(), 32f);
            // Half the frame minus half a button. In the portrait example, 300 - 48 = 252px, which
            // puts each button's outer edge flush with an edge of the frame.
            int offsetX = (framingSize / 2) - (buttonWidth / 2);
            int offsetY;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R &&
                    !WindowUtils.isFullscreen(flashButton) &&
                    container.getRootWindowInsets() != null) {

                // Keep the buttons clear of the system bars (known once the view is attached; a
                // page restored with its activity is created before that)
                Insets insets = container.getRootWindowInsets()
                        .getInsets(WindowInsets.Type.systemBars());

                // Adds the right system bar inset so the end-aligned buttons stay clear of it.
                // offsetY is half the top and bottom inset difference, and it shifts both buttons
                // by that amount.
                marginSize = marginSize + insets.right;
                offsetY = Math.abs(insets.top - insets.bottom) >> 1;
            } else {
                offsetY = 0;
            }

            flashLayout.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
            galleryLayout.gravity = Gravity.END | Gravity.CENTER_VERTICAL;

            // With CENTER_VERTICAL, FrameLayout shifts a child by its top margin minus its bottom
            // margin, so the flash moves up by offsetX+offsetY and the gallery moves down by
            // offsetX-offsetY.
            flashLayout.setMargins(
                    0, 0, marginSize, offsetX + offsetY);

            galleryLayout.setMargins(
                    0, offsetX - offsetY, marginSize, 0);

        } else {
            int marginSize = DimensionUtil.dp(requireContext(), 32f);
            int offsetX = (framingSize / 2) - (buttonWidth / 2);

            // With CENTER_HORIZONTAL, the flash's right margin moves it 252px left of centre and
            // the gallery's left margin moves it 252px right, in the portrait example.
            flashLayout.setMargins(0, 0, offsetX, marginSize);
            flashLayout.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;

            galleryLayout.setMargins(offsetX, 0, 0, marginSize);
            galleryLayout.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        }

        flashButton.setLayoutParams(flashLayout);
        galleryButton.setLayoutParams(galleryLayout);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Recomputes the frame for the new configuration; the scale check in applyFramingSize
        // makes this return early when the orientation is unchanged.
        applyFramingSize(newConfig);
    }
}

/*
 * Robolectric tests that drive the QR scanner page through a shell activity with fake camera
 * hardware, permissions and content. Each test opens the scanner through the shell's menu result,
 * then feeds it input the way the platform would. That input is preview frames through the shadow
 * camera, a picked image through a result to the gallery intent, or permission results and
 * lifecycle steps. A decoded code loads its text into the shell's web view and closes the page.
 * Failures leave the page open with a toast or with the permission prompt. Native graphics mode
 * gives real bitmaps, so PNG encoding and decoding work.
 */
package app.scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.net.Uri;
import android.provider.Settings;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;

import io.reactivex.rxjava3.plugins.RxJavaPlugins;
import io.reactivex.rxjava3.schedulers.Schedulers;
import lib.shared.barcode.BarcodeView;
import mark.via.Shell;
import mark.vib.R;
import toolkit.android.qr.QrEncoder;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QrScanFragmentTest {

    /**
     * Text put into every generated code and expected back as the loaded address.
     */
    private static final String URL = "https://example.com/scanned?q=1";

    private ActivityController<Shell> controller;
    private Shell shell;

    @Before
    public void setUp() {
        // Decoding is scheduled on the Rx io and computation schedulers; trampoline runs it on the
        // test thread, so the result is visible right after the main looper idles.
        RxJavaPlugins.setIoSchedulerHandler(s -> Schedulers.trampoline());
        RxJavaPlugins.setComputationSchedulerHandler(s -> Schedulers.trampoline());
        controller = Robolectric.buildActivity(Shell.class).setup();
        shell = controller.get();
    }

    @After
    public void tearDown() {
        // Restores the default schedulers so these handlers do not carry into other test classes.
        RxJavaPlugins.reset();
    }

    /**
     * camera sets both the camera and the flash feature, and granted adds the camera permission
     * before the page opens, so the page sees it from creation. The menu result call then opens
     * the scanner, and idling lets the fragment transaction commit before the container is read.
     */
    private QrScanFragment openScanner(boolean camera, boolean granted) {
        shadowOf(shell.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, camera);
        shadowOf(shell.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, camera);
        if (granted) {
            shadowOf(shell.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        }
        shell.onMenuResult(25, 1);
        ShadowLooper.idleMainLooper();
        return (QrScanFragment) shell.getSupportFragmentManager().findFragmentById(Shell.PAGE_CONTAINER);
    }

    private static Camera camera(QrScanFragment scanner) throws Exception {
        // The camera sits in a private field of BarcodeView, read by reflection so the test can
        // reach its shadow; if that field is renamed, this throws NoSuchFieldException.
        Field field = BarcodeView.class.getDeclaredField("camera");
        field.setAccessible(true);
        return (Camera) field.get(scanner.barcodeScanner.getBarcodeView());
    }

    @Test
    public void aCameraFrameWithACodeLoadsItsUrl() throws Exception {
        QrScanFragment scanner = openScanner(true, true);
        BarcodeView view = scanner.barcodeScanner.getBarcodeView();
        SurfaceView surface = (SurfaceView) view.getChildAt(0);
        // Robolectric surfaces never report creation by themselves, so each registered callback is
        // called by hand, after which the view can open the camera.
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(surface.getHolder());
        }
        Camera camera = camera(scanner);
        // Frames must match the preview size the view chose, since the decoder reads them as NV21
        // at that width and height.
        Camera.Size size = camera.getParameters().getPreviewSize();
        ShadowCamera shadow = shadowOf(camera);
        // An all-zero frame of the right size holds no code, so the scanner must stay open.
        shadow.invokePreviewCallback(new byte[size.width * size.height * 3 / 2]);
        ShadowLooper.idleMainLooper();
        assertEquals(scanner, shell.getSupportFragmentManager().findFragmentById(Shell.PAGE_CONTAINER));

        shadow.invokePreviewCallback(frame(URL, size.width, size.height));
        ShadowLooper.idleMainLooper();
        // One frame with a code is enough to load its text, close the page and release the camera.
        assertEquals(URL, shadowOf(shell.webView).getLastLoadedUrl());
        assertNull(shell.getSupportFragmentManager().findFragmentById(Shell.PAGE_CONTAINER));
        assertTrue(shadow.isReleased());
    }

    /** A preview frame (NV21) of the size with the text's code in its middle. */
    private static byte[] frame(String text, int width, int height) throws Exception {
        // The code fills three quarters of the shorter side and is centred. For a 640 × 480
        // preview, side is 360, left is 140 and top is 60, and the buffer holds 640 × 480 × 3 / 2
        // = 460800 bytes.
        int side = Math.min(width, height) * 3 / 4;
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
        byte[] data = new byte[width * height * 3 / 2];
        // NV21 stores width × height luma bytes first and the interleaved chroma after them. The
        // value 128 makes the chroma neutral, and the loop below overwrites only the luma plane.
        java.util.Arrays.fill(data, (byte) 128);
        int left = (width - side) / 2;
        int top = (height - side) / 2;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                boolean dark = x >= left && x < left + side && y >= top && y < top + side
                    && matrix.get(x - left, y - top);
                // Dark modules become luma 0 and everything else 255, including the border around
                // the code.
                data[y * width + x] = (byte) (dark ? 0 : 255);
            }
        }
        return data;
    }

    @Test
    public void theFlashButtonTurnsTheTorchOnAndOff() throws Exception {
        QrScanFragment scanner = openScanner(true, true);
        Camera camera = camera(scanner);
        Camera.Parameters parameters = camera.getParameters();
        // Declares off and torch as supported and writes the parameters back, so the camera
        // reports them; with torch available, the button must be enabled.
        shadowOf(parameters).setSupportedFlashModes(Camera.Parameters.FLASH_MODE_OFF,
            Camera.Parameters.FLASH_MODE_TORCH);
        camera.setParameters(parameters);
        assertTrue(scanner.flashButton.isEnabled());

        scanner.flashButton.performClick();
        assertTrue(scanner.flashButton.isSelected());
        // Each click toggles the torch: the first selects the button and sets torch mode, the
        // second clears torchOn and returns the mode to off.
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
        scanner.flashButton.performClick();
        assertFalse(scanner.torchOn);
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera.getParameters().getFlashMode());
    }

    private void pickImage(QrScanFragment scanner, byte[] image) {
        // The content resolver shadow serves these bytes whenever the scanner opens this address.
        Uri uri = Uri.parse("content://images/picked");
        shadowOf(shell.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(image));
        scanner.galleryButton.performClick();
        ShadowActivity activity = shadowOf(shell);
        // The gallery button must start a GET_CONTENT request for a result. The reply carries the
        // address registered above, and idling lets the decode finish.
        Intent pick = activity.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        activity.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void aGalleryImageWithACodeLoadsItsUrl() throws Exception {
        QrScanFragment scanner = openScanner(true, true);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A code bitmap from the project's encoder, compressed losslessly so the decoder sees
        // exact pixels.
        QrEncoder.encode(URL, 400).compress(Bitmap.CompressFormat.PNG, 100, png);
        pickImage(scanner, png.toByteArray());
        assertEquals(URL, shadowOf(shell.webView).getLastLoadedUrl());
    }

    @Test
    public void anImageWithoutACodeOrNoImageSaysSo() {
        QrScanFragment scanner = openScanner(true, true);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A blank 50 × 50 bitmap is a valid image without a code, while the bytes picked later are
        // no image at all; both must end in the same toast.
        Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        pickImage(scanner, png.toByteArray());
        assertEquals(shell.getString(R.string.str0275), ShadowToast.getTextOfLatestToast());
        // Clears the earlier toast, so the next assert can only pass from the second pick.
        ShadowToast.reset();
        pickImage(scanner, "not an image".getBytes());
        assertEquals(shell.getString(R.string.str0275), ShadowToast.getTextOfLatestToast());
        assertEquals(scanner, shell.getSupportFragmentManager().findFragmentById(Shell.PAGE_CONTAINER));
    }

    @Test
    public void theButtonsFlankTheFramingSquare() {
        QrScanFragment scanner = openScanner(true, true);
        android.content.res.Configuration config = android.content.res.Resources.getSystem().getConfiguration();
        int shorter = Math.min(config.screenWidthDp, config.screenHeightDp);
        // Expected layout: the framing square is three quarters of the shorter screen side, capped
        // at 320 dp, and each 48 dp button is centred on a square edge. At density 1 with a 320 dp
        // shorter side, framing is min(240, 320) = 240 px, and each margin is 120 − 24 = 96.
        int framing = Math.min((int) (0.75 * dp(shorter)), dp(320));
        FrameLayout.LayoutParams flash = (FrameLayout.LayoutParams) scanner.flashButton.getLayoutParams();
        FrameLayout.LayoutParams gallery = (FrameLayout.LayoutParams) scanner.galleryButton.getLayoutParams();
        assertEquals(framing / 2 - dp(48) / 2, flash.rightMargin);
        assertEquals(framing / 2 - dp(48) / 2, gallery.leftMargin);
        assertEquals(dp(32), gallery.bottomMargin);
    }

    @Test
    @Config(qualifiers = "land")
    public void aScannerRestoredInLandscapePutsItsButtonsBesideTheSquare() {
        openScanner(true, true);
        // Recreating rebuilds the activity in landscape and restores the scanner from saved state,
        // so the restored fragment must place its buttons anew.
        controller.recreate();
        ShadowLooper.idleMainLooper();
        QrScanFragment scanner = (QrScanFragment) controller.get().getSupportFragmentManager()
                .findFragmentById(Shell.PAGE_CONTAINER);
        FrameLayout.LayoutParams flash = (FrameLayout.LayoutParams) scanner.flashButton.getLayoutParams();
        assertEquals(android.view.Gravity.END | android.view.Gravity.CENTER_VERTICAL, flash.gravity);
        assertTrue(flash.rightMargin >= dp(32));
    }

    private int dp(int value) {
        // Converts dp to pixels, rounded to the nearest pixel; at density 2, dp(48) is 96.
        return Math.round(value * shell.getResources().getDisplayMetrics().density);
    }

    @Test
    public void withoutACameraTheScannerSaysSo() {
        // With no camera feature but the permission granted, the prompt shows a disabled notice
        // and the flash button stays off.
        QrScanFragment scanner = openScanner(false, true);
        assertEquals(View.VISIBLE, scanner.permissionPrompt.getVisibility());
        assertEquals(shell.getString(R.string.str0217), scanner.permissionPrompt.getText().toString());
        assertFalse(scanner.permissionPrompt.isEnabled());
        assertFalse(scanner.flashButton.isEnabled());
    }

    @Test
    public void aDenialShowsThePromptAndAGrantInSettingsStartsScanning() {
        QrScanFragment scanner = openScanner(true, false);
        // The request may already have been made when the page opened; the click covers the case
        // where the prompt waits for the user first.
        if (scanner.permissionPrompt.getVisibility() == View.VISIBLE) {
            scanner.permissionPrompt.performClick();
        }
        ShadowActivity.PermissionsRequest request = shadowOf(shell).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, request.requestedPermissions[0]);
        // The denial is delivered to the activity and must reach the scanner from there.
        shell.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            new int[]{PackageManager.PERMISSION_DENIED});
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, scanner.permissionPrompt.getVisibility());
        // After a denial the scanner sends the user to the app's details screen in system
        // settings.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            shadowOf(shell).getNextStartedActivity().getAction());
        assertFalse(scanner.cameraPermitted);

        shadowOf(shell.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // The grant happens while the app is away; the full pause-to-resume cycle makes the
        // scanner check the permission again on return and hide the prompt.
        controller.pause().stop().restart().start().resume();
        assertTrue(scanner.cameraPermitted);
        assertEquals(View.GONE, scanner.permissionPrompt.getVisibility());
    }
}

/*
 * Tests for the QR dialog that the menu opens for the current page. The dialog's bitmap must
 * decode back to the page URL. Saving must write a PNG to the first Downloads entry, show a
 * confirmation toast and dismiss the dialog. When the output stream cannot be opened, the dialog
 * must show a failure toast and stay open. The IO scheduler is swapped for a trampoline so the
 * save runs inline on the test thread, and the swap is undone after each test.
 */
package app.browser.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.LinearLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;

import io.reactivex.rxjava3.plugins.RxJavaPlugins;
import io.reactivex.rxjava3.schedulers.Schedulers;
import lib.shared.barcode.BitmapDecoder;
import mark.via.Shell;
import mark.vib.R;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QrCodeDialogTest {

    private static final String URL = "https://example.com/page";
    /**
     * Expected to be the content Uri the resolver returns for the first row inserted into
     * Downloads. Registering a stream there captures what the save writes.
     */
    private static final Uri FIRST_DOWNLOAD = Uri.parse(MediaStore.Downloads.EXTERNAL_CONTENT_URI + "/1");

    private Shell shell;
    private QrCodeDialog dialog;

    @Before
    public void setUp() {
        // The trampoline runs IO work immediately, so idling the main looper is enough to see the
        // save's result.
        RxJavaPlugins.setIoSchedulerHandler(s -> Schedulers.trampoline());
        shell = Robolectric.buildActivity(Shell.class).setup().get();
        shell.loadUrl(URL);
        shell.onMenuResult(6, 2);
        ShadowLooper.idleMainLooper();
        dialog = (QrCodeDialog) shell.getSupportFragmentManager().findFragmentByTag("qrcode");
    }

    @After
    public void tearDown() {
        RxJavaPlugins.reset();
    }

    @Test
    public void showsThePageUrlAsACodeAndSavesItAsPng() {
        assertEquals(URL, BitmapDecoder.decode(dialog.qrBitmap));

        ByteArrayOutputStream png = new ByteArrayOutputStream();
        shadowOf(shell.getContentResolver()).registerOutputStream(FIRST_DOWNLOAD, png);
        ((LinearLayout) dialog.getView()).getChildAt(1).performClick();
        ShadowLooper.idleMainLooper();
        byte[] bytes = png.toByteArray();
        assertEquals(URL, BitmapDecoder.decode(BitmapFactory.decodeByteArray(bytes, 0, bytes.length)));
        assertEquals(shell.getString(R.string.str02a9), ShadowToast.getTextOfLatestToast());
        assertNull(shell.getSupportFragmentManager().findFragmentByTag("qrcode"));
    }

    @Test
    public void aFailedSaveSaysSo() {
        // The supplier throws, so opening the output stream fails and the error path runs.
        shadowOf(shell.getContentResolver()).registerOutputStreamSupplier(FIRST_DOWNLOAD, () -> {
            throw new IllegalStateException("disk full");
        });
        // startSaveQr starts the save directly, without tapping the control.
        dialog.startSaveQr();
        ShadowLooper.idleMainLooper();
        assertEquals(shell.getString(R.string.str03a8), ShadowToast.getTextOfLatestToast());
        assertNotNull(shell.getSupportFragmentManager().findFragmentByTag("qrcode"));
    }
}

package mark.via;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.util.AndroidRuntimeException;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import app.error.ErrorFragment;
import mark.vib.R;

@RunWith(RobolectricTestRunner.class)
public class ShellTest {

    @Test
    public void startsWithTheWebView() {
        Shell shell = Robolectric.buildActivity(Shell.class).setup().get();
        assertNotNull(shell.webView);
        assertNull(shell.getSupportFragmentManager().findFragmentById(Shell.PAGE_CONTAINER));
    }

    @Test
    public void updateCheckSaysTheVersionIsTheLatest() {
        Shell shell = Robolectric.buildActivity(Shell.class).setup().get();
        shell.checkForUpdate();
        assertEquals(shell.getString(R.string.update_none), ShadowToast.getTextOfLatestToast());
    }

    @Test
    @Config(shadows = MissingWebView.class)
    public void withoutWebViewTheErrorScreenShows() {
        Shell shell = Robolectric.buildActivity(Shell.class).setup().get();
        assertNull(shell.webView);
        Fragment page = shell.getSupportFragmentManager().findFragmentById(Shell.PAGE_CONTAINER);
        assertTrue(page instanceof ErrorFragment);
        assertEquals(1, page.requireArguments().getInt("code"));
    }

    /** A system whose web view provider is missing. */
    @Implements(WebView.class)
    public static class MissingWebView extends ShadowWebView {
        @Implementation
        protected void __constructor__(Context context) {
            throw new AndroidRuntimeException("No WebView installed");
        }
    }
}

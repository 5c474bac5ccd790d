/*
 * Checks how Shell's security bar, tab label, dialogs and back key follow the web view's history
 * on a 360 by 640 dp screen. pushEntryToHistory moves the shadow web view's history by hand.
 * rendererShows then reports the visited-history update and, if given, the title, which is what
 * moves Shell's bars. Back presses send a down and an up key event and idle the looper afterwards.
 */
package mark.via;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.view.View;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;

import app.ui.tabs.TabBarView;

/**
 * At 360 dp wide the tab bar hides its first button, which the test checks first.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class NavigationTest {

    /** What the renderer tells the browser once it shows the page of the web view's history. */
    private static void rendererShows(Shell shell, String title) {
        ShadowWebView page = shadowOf(shell.webView);
        // The reported URL is whatever the web view's history currently points to, so callers move
        // the history before calling this.
        page.getWebViewClient().doUpdateVisitedHistory(shell.webView, shell.webView.getUrl(), false);
        if (title != null) {
            page.getWebChromeClient().onReceivedTitle(shell.webView, title);
        }
    }

    private static void pressBack(Shell shell) {
        shell.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        shell.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        Pages.idle();
    }

    private static String shownUrl(FragmentManager manager, String tag) {
        // The dialog is dismissed so the next one can be checked, and the url it was opened with
        // is returned; if no dialog has the tag, this throws a NullPointerException.
        DialogFragment dialog = (DialogFragment) manager.findFragmentByTag(tag);
        dialog.dismiss();
        return dialog.requireArguments().getString("url");
    }

    @Test
    public void theBarsFollowThePageShownAndTheBackKeyGoesBackInIt() {
        Shell shell = Pages.start();
        assertEquals(View.GONE, shell.tabBar.findViewById(TabBarView.firstButtonId).getVisibility());
        ShadowWebView page = shadowOf(shell.webView);
        shell.loadUrl("https://a.test/");
        page.pushEntryToHistory("https://a.test/");

        // A link followed in the page.
        page.pushEntryToHistory("https://b.test/next");
        rendererShows(shell, "Next");
        // The security bar shows the host, while the tab label shows the reported title.
        assertEquals("b.test", shell.securityBar.titleText.getText().toString());
        assertEquals("Next", shell.tabLabel.getText().toString());
        // Both the QR dialog and the menu receive the address from the history, not the one passed
        // to loadUrl.
        shell.showQrCode();
        shell.showMenu();
        Pages.idle();
        assertEquals("https://b.test/next", shownUrl(shell.getSupportFragmentManager(), "qrcode"));
        assertEquals("https://b.test/next", shownUrl(shell.getSupportFragmentManager(), Shell.MENU_TAG));

        // The back key, with no page above the main screen, goes back in the page.
        pressBack(shell);
        // With no title reported, the tab label falls back to the full address.
        rendererShows(shell, null);
        assertEquals("https://a.test/", shell.tabs.get(shell.currentTab));
        assertEquals("a.test", shell.securityBar.titleText.getText().toString());
        assertEquals("https://a.test/", shell.tabLabel.getText().toString());

        // Above the main screen it closes the page; at the first page it finishes Shell.
        page.pushEntryToHistory("https://b.test/next");
        // Pages.open puts a page above the main screen. Back then closes that page without going
        // back in the web view, so goBack stays at 1. After the web view returns to its first
        // entry, back finishes Shell.
        Pages.open(shell, 2);
        pressBack(shell);
        assertNull(shell.getSupportFragmentManager().findFragmentById(Shell.PAGE_CONTAINER));
        assertEquals(1, page.getGoBackInvocations());
        shell.webView.goBack();
        pressBack(shell);
        assertTrue(shell.isFinishing());
    }
}

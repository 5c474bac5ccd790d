/*
 * Robolectric tests of Shell's main screen. They cover the order of the bars around the web view,
 * loading typed text as an address or a search, switching tabs by swiping the tab label, opening
 * pages from the bars, handling start and new intents, and falling back to ErrorFragment when no
 * WebView can be made. Each test builds its own Shell and acts on its public fields and views.
 * Each then checks either the web view shadow's last loaded address or the fragment in
 * Shell.PAGE_CONTAINER. The nested shadow makes WebView's constructor throw for the last test.
 */
package mark.via;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AndroidRuntimeException;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import app.browser.common.util.Analytics;
import app.browser.inject.FileRepositoryProvider;
import app.core.data.settings.AppSettingsHolder;
import app.error.ErrorFragment;
import app.browser.share.QrCodeDialog;
import app.browser.share.TabListFragment;
import app.ui.tabs.SecurityBarView;
import app.ui.tabs.TabBarView;

@RunWith(RobolectricTestRunner.class)
public class ShellTest {

    @Test
    public void startsWithTheWebView() {
        Shell shell = Pages.start();
        assertNotNull(shell.webView);
        // No page sits over the web view at start.
        assertNull(shell.getSupportFragmentManager().findFragmentById(Shell.PAGE_CONTAINER));
    }

    private static String loaded(Shell shell) {
        return shadowOf(shell.webView).getLastLoadedUrl();
    }

    @Test
    public void theBarsStandAroundTheWebView() {
        Shell shell = Pages.start();
        assertEquals(Arrays.asList(shell.securityBar, shell.addressInput, shell.webView,
            shell.tabBar), Arrays.asList(shell.mainView.getChildAt(0),
            shell.mainView.getChildAt(1), shell.mainView.getChildAt(2),
            shell.mainView.getChildAt(3)));
        // The tab count shows 0 before anything is loaded.
        assertEquals("0", shell.tabBar.countText.getText().toString());
    }

    @Test
    public void typedAddressIsLoadedShownAndRecorded() {
        Shell shell = Pages.start();
        // Clicking the title shows the address input.
        shell.findViewById(SecurityBarView.titleId).performClick();
        assertEquals(View.VISIBLE, shell.addressInput.getVisibility());
        shell.addressInput.setText("example.com/a");
        shell.addressInput.onEditorAction(EditorInfo.IME_ACTION_GO);
        // Text without a scheme is loaded with http added.
        assertEquals("http://example.com/a", loaded(shell));
        assertEquals(View.GONE, shell.addressInput.getVisibility());
        // The title shows only the host, and the first load makes the first tab, so the count
        // becomes 1.
        assertEquals("example.com", shell.securityBar.titleText.getText().toString());
        assertEquals("1", shell.tabBar.countText.getText().toString());
        assertNotNull(FileRepositoryProvider.getHistory().findByUrl("http://example.com/a"));
    }

    @Test
    public void plainTextGoesToTheSearchUrlSetting() {
        Shell shell = Pages.start();
        // apply updates the in-memory preferences at once, so loadInput already sees the new
        // search address.
        shell.getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
            .putString(AppSettingsHolder.KEY_SEARCH_URL, "https://search.test/?q=%s").apply();
        shell.loadInput("hello world");
        // The %s in the setting is replaced by the text, with its space encoded as %20.
        assertEquals("https://search.test/?q=hello%20world", loaded(shell));
    }

    @Test
    public void tabLabelSwipesBetweenTabs() {
        Shell shell = Pages.start();
        shell.openTab("https://a.test/", false);
        shell.openTab("https://b.test/", true);
        assertEquals("2", shell.tabBar.countText.getText().toString());
        // After both tabs are opened the web view still shows the first one, so the second is not
        // loaded until it is swiped to.
        assertEquals("https://a.test/", loaded(shell));
        swipe(shell.tabLabel, -200);
        assertEquals("https://b.test/", loaded(shell));
        // currentTab is zero-based, so 1 is the second tab.
        assertEquals(1, shell.currentTab);
    }

    private static void swipe(View view, float dx) {
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE,
            MotionEvent.ACTION_UP}) {
            // Down at x 300, then move and up at 300 plus dx; with dx -200 that is a 200 px swipe
            // to the left, all at y 10.
            float x = action == MotionEvent.ACTION_DOWN ? 300 : 300 + dx;
            view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, 10, 0));
        }
        // Runs main-thread work due within the next second, so a posted tab switch or its
        // animation finishes.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    @Test
    public void barsOpenSavedTabsAndThePagesQrCode() {
        Shell shell = Pages.start();
        shell.loadUrl("https://a.example/");
        Pages.idle();
        // The count label opens the tab list page; long-clicking the title shows the QR dialog,
        // found by its tag.
        shell.tabBar.findViewById(TabBarView.countLabelId).performClick();
        Pages.idle();
        assertTrue(shell.getSupportFragmentManager().findFragmentById(Shell.PAGE_CONTAINER)
            instanceof TabListFragment);
        shell.securityBar.findViewById(SecurityBarView.titleId).performLongClick();
        Pages.idle();
        assertTrue(shell.getSupportFragmentManager().findFragmentByTag("qrcode") instanceof QrCodeDialog);
    }

    @Test
    public void searchActionFocusesTheAddressInput() {
        Shell shell = Robolectric.buildActivity(Shell.class, new Intent(Shell.ACTION_SEARCH))
            .setup().get();
        // Starting with Shell.ACTION_SEARCH shows the address input and gives it focus.
        assertEquals(View.VISIBLE, shell.addressInput.getVisibility());
        assertTrue(shell.addressInput.hasFocus());
    }

    @Test
    public void viewIntentLoadsItsUrlAtStartAndWhenRunning() {
        ActivityController<Shell> controller = Robolectric.buildActivity(Shell.class,
            new Intent(Intent.ACTION_VIEW, Uri.parse("https://a.test/"))).setup();
        Shell shell = controller.get();
        assertEquals("https://a.test/", loaded(shell));
        // Analytics.openUrl starts an activity that the shadow captures; feeding that intent back
        // through newIntent checks the path for a Shell that is already running.
        Analytics.openUrl(shell, "https://b.test/x");
        controller.newIntent(shadowOf(shell).getNextStartedActivity());
        assertEquals("https://b.test/x", loaded(shell));
    }

    @Test
    @Config(shadows = MissingWebView.class)
    public void withoutWebViewTheErrorScreenShows() {
        Shell shell = Pages.start();
        assertNull(shell.webView);
        Fragment page = shell.getSupportFragmentManager().findFragmentById(Shell.PAGE_CONTAINER);
        assertTrue(page instanceof ErrorFragment);
        // Code 1 marks the missing web view; the renderer-crash test in PageSettingsTest expects a
        // different code.
        assertEquals(1, page.requireArguments().getInt("code"));
    }

    /** A system whose web view provider is missing. */
    @Implements(WebView.class)
    public static class MissingWebView extends ShadowWebView {
        @Implementation
        protected void __constructor__(Context context) {
            // Throwing from the constructor makes every WebView creation fail, as it does on a
            // device without a WebView provider.
            throw new AndroidRuntimeException("No WebView installed");
        }
    }
}

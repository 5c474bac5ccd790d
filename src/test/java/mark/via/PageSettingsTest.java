/*
 * Robolectric tests that change the browser's settings through its own pages, dialogs and main
 * menu, then check what Shell's web view does with them: the WebSettings values, the extra headers
 * of the last load, and what the WebViewClient and WebChromeClient answer. Each test starts a
 * fresh Shell through Pages.start and changes settings the way a user would. It then loads an
 * address or calls a client callback by hand. The private helpers read settings and headers back
 * from the web view and its Robolectric shadow. Pages.idle and clickRow run the main looper, so
 * fragment transactions and posted work finish before each check.
 */
package mark.via;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebSettings;
import android.webkit.WebViewClient;
import android.widget.SeekBar;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebSettings;

import java.util.Arrays;
import java.util.Map;

import app.backup.BackupSettingsFragment;
import app.browser.common.util.IntentUtils;
import app.browser.data.site.DomainSettings;
import app.browser.inject.FileRepositoryProvider;
import app.domain.settings.SettingsFragment;
import app.error.ErrorFragment;

@RunWith(RobolectricTestRunner.class)
public class PageSettingsTest {

    /**
     * Global switches apply to every load. A per-site entry overrides them only while the page's
     * host matches it, and later menu choices change the global values again.
     */
    @Test
    public void siteSettingsTakeEffectOnEachLoadAndEachLinkFollowed() {
        Shell shell = Pages.start();
        shell.openPage(SettingsFragment.class, null);
        // The title is clicked twice and then answered in the dialog; the two back presses that
        // follow return to the web view before the next menu choice.
        clickRow(shell, "Do not track");
        clickRow(shell, "Do not track");
        Pages.tap("On");
        shell.onBackPressed();
        shell.onBackPressed();
        shell.onMenuResult(29, 1);
        // top idles the looper first, so the page the menu choice opened is committed before its
        // SeekBar is searched.
        SeekBar size = Pages.find(top(shell).requireView(), SeekBar.class);
        size.setProgress(14);
        // setProgress alone never sends onStopTrackingTouch, so the listener is called by hand;
        // the checks below rely on the value taking effect at that call.
        shadowOf(size).getOnSeekBarChangeListener().onStopTrackingTouch(size);
        shell.onBackPressed();
        // Settings reach the web view as a page loads: DNT travels in the load's extra headers,
        // and the text zoom is expected at 120 for the slider left at 14.
        shell.loadUrl("https://example.com/a");
        assertEquals("1", headers(shell).get("DNT"));
        assertTrue(settings(shell).getJavaScriptEnabled());
        assertEquals(120, settings(shell).getTextZoom());

        // Menu choice 26 opens a page with a row titled after the current host, which gives
        // example.com an entry of its own.
        shell.onMenuResult(26, 1);
        clickRow(shell, "Own settings for example.com");
        clickRow(shell, "JavaScript");
        Pages.tap("Blocked");
        shell.onBackPressed();
        Pages.idle();
        shell.loadUrl("https://example.com/b");
        assertFalse(settings(shell).getJavaScriptEnabled());
        // A link in the page leads to another site, which follows the global values.
        shadowOf(shell.webView).getWebViewClient().onPageStarted(shell.webView, "https://b.test/", null);
        assertTrue(settings(shell).getJavaScriptEnabled());

        // After menu choices 8 and 5, a host with no entry of its own also loads with JavaScript
        // and cookies off; the cookie check reads the process-wide CookieManager.
        shell.onMenuResult(8, 1);
        shell.onMenuResult(5, 1);
        shell.loadUrl("https://b.test/c");
        assertFalse(settings(shell).getJavaScriptEnabled());
        assertFalse(CookieManager.getInstance().acceptCookie());
    }

    /**
     * Runs the Block redirects switch through its three choices and, after each one, asks the
     * client about three main-frame navigations away from the loaded page.
     */
    @Test
    public void blockRedirectsRefusesAsksOrFollowsAPagesOwnNavigationToAnotherSite() {
        Shell shell = Pages.start();
        shell.loadUrl("https://www.a.com/");
        WebViewClient client = shadowOf(shell.webView).getWebViewClient();
        String[] choices = {"On", "Off", "Ask first"};
        // held[i] records whether choice i holds back a navigation to another site that came
        // without a user gesture.
        boolean[] held = new boolean[3];
        for (int i = 0; i < 3; i++) {
            shell.openPage(SettingsFragment.class, null);
            clickRow(shell, "Block redirects");
            clickRow(shell, "Block redirects");
            Pages.tap(choices[i]);
            shell.onBackPressed();
            shell.onBackPressed();
            Pages.idle();
            held[i] = client.shouldOverrideUrlLoading(shell.webView, Pages.request("https://b.test/", true, false));
            // A request with a gesture is let through under every choice.
            assertFalse(client.shouldOverrideUrlLoading(shell.webView, Pages.request("https://b.test/", true, true)));
            // A path on the same domain without the www prefix does not count as another site, so
            // it is never held.
            assertFalse(client.shouldOverrideUrlLoading(shell.webView, Pages.request("https://a.com/x", true, false)));
        }
        // On and Ask first hold the navigation; Off leaves it to the WebView.
        assertTrue(held[0] && !held[1] && held[2]);
        // Holding a navigation leaves the last loaded address unchanged until the question left
        // open by Ask first, which is the latest dialog, gets its answer.
        assertEquals("https://www.a.com/", shadowOf(shell.webView).getLastLoadedUrl());
        Pages.tap("OK"); // the question of "Ask first": follow
        assertEquals("https://b.test/", shadowOf(shell.webView).getLastLoadedUrl());
    }

    /**
     * Each page prompt becomes a system request that includes fine location, and the page's
     * callback gets the system's answer: granted in the first round, denied in the second.
     */
    @Test
    public void anAllowedSiteGetsLocationAskedOfTheSystemAndThePageTheOutcome() {
        Shell shell = Pages.start();
        boolean[] allowed = new boolean[2];
        for (int i = 0; i < 2; i++) {
            // answer is a copy of i because the lambda can capture only effectively final locals.
            int answer = i;
            shadowOf(shell.webView).getWebChromeClient().onGeolocationPermissionsShowPrompt(
                "https://maps.test", (origin, allow, retain) -> allowed[answer] = allow);
            // The request is read back from the activity's shadow so that its code and permissions
            // can be echoed in the result.
            ShadowActivity.PermissionsRequest request = shadowOf(shell).getLastRequestedPermission();
            assertTrue(Arrays.asList(request.requestedPermissions).contains(Manifest.permission.ACCESS_FINE_LOCATION));
            int outcome = i == 0 ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
            // Every entry carries the same outcome, so the callback sees a plain grant or denial
            // however the app reads the array.
            shell.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{outcome, outcome});
        }
        assertTrue(allowed[0]);
        assertFalse(allowed[1]);
    }

    /**
     * The entry is saved for the parent domain while the load goes to its www host, so it only
     * applies if the host's parent domains are looked up too.
     */
    @Test
    public void aSiteCountsWhileSwitchedOnAndItsParentDomainsEntryApplies() {
        Shell shell = Pages.start();
        DomainSettings site = new DomainSettings();
        site.setImages(false);
        site.setTextSize(150);
        site.setProfileId(-999);
        site.setCustomProfile("agent/2");
        site.setZoom(2);
        site.setCache(2);
        site.setSaveMode(1);
        site.setLocation(false);
        // Saved without setEnabled(true), the entry must not count: the first load keeps images,
        // zoom, default caching and no extra headers.
        FileRepositoryProvider.getDomainSettings().save("example.com", site);
        shell.loadUrl("https://www.example.com/");
        assertTrue(settings(shell).getLoadsImagesAutomatically());
        assertTrue(settings(shell).supportZoom());
        assertEquals(WebSettings.LOAD_DEFAULT, settings(shell).getCacheMode());
        assertTrue(headers(shell).isEmpty());

        // Once enabled, the same saved entry shapes the next load.
        site.setEnabled(true);
        FileRepositoryProvider.getDomainSettings().save("example.com", site);
        shell.loadUrl("https://www.example.com/");
        assertFalse(settings(shell).getLoadsImagesAutomatically());
        assertEquals(150, settings(shell).getTextZoom());
        assertEquals("agent/2", settings(shell).getUserAgentString());
        assertEquals(WebSettings.LOAD_NO_CACHE, settings(shell).getCacheMode());
        assertEquals("on", headers(shell).get("Save-Data"));
        // allowed starts true, so only a call with allow false can make it false.
        boolean[] allowed = {true};
        shadowOf(shell.webView).getWebChromeClient().onGeolocationPermissionsShowPrompt(
            "https://www.example.com", new GeolocationPermissions.Callback() {
                @Override
                public void invoke(String origin, boolean allow, boolean retain) {
                    allowed[0] = allow;
                }
            });
        assertFalse(allowed[0]);
        // Zoom is read after the prompt and still holds the entry's value.
        assertFalse(settings(shell).supportZoom());

        // With the global text-size override off, the entry's 150 is no longer used and the page
        // gets the default 100.
        FileRepositoryProvider.getSettings().setTextSizeOverride(false);
        shell.loadUrl("https://www.example.com/");
        assertEquals(100, settings(shell).getTextZoom());
    }

    /**
     * Registers a player activity, chooses it as the video player, and checks that media links
     * leave the browser only after menu choice 27.
     */
    @Test
    public void withMenu27MediaLinksOpenInTheChosenPlayer() {
        String clip = "https://a.test/clip.mp4";
        ResolveInfo player = new ResolveInfo();
        player.activityInfo = new ActivityInfo();
        player.activityInfo.packageName = "org.player";
        player.activityInfo.name = "org.player.Play";
        player.activityInfo.nonLocalizedLabel = "Player";
        // The package manager is told that an mp4 view intent resolves to this activity, so the
        // Video player page can list it by its label, Player.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
            IntentUtils.createViewIntent("https://file-examples.com/wp-content/uploads/2017/04/file_example_MP4_480_1_5MG.mp4", null), player);
        Shell shell = Pages.start();
        shell.openPage(BackupSettingsFragment.class, null);
        clickRow(shell, "Video player");
        Pages.tap("Player");
        shell.onBackPressed();
        shell.loadUrl("https://a.test/");
        // Before menu choice 27 the media link stays in the web view.
        assertFalse(follow(shell, clip));

        shell.onMenuResult(27, 1);
        // After it, a plain page still stays in the web view, while the mp4 link is overridden and
        // sent as a view intent for the player's package, with the clip as data.
        assertFalse(follow(shell, "https://a.test/page.html"));
        assertTrue(follow(shell, clip));
        Intent opened = shadowOf(shell).getNextStartedActivity();
        assertEquals("org.player", opened.getPackage());
        assertEquals(clip, opened.getDataString());
    }

    /**
     * Reloads are counted by the web view shadow; a full pause-to-resume cycle reloads the page
     * only after menu choice 38.
     */
    @Test
    public void withMenu38ThePageReloadsWhenShellComesBack() {
        // The controller is kept, unlike with Pages.start, so the test can drive the lifecycle.
        ActivityController<Shell> controller = Robolectric.buildActivity(Shell.class).setup();
        Shell shell = controller.get();
        shell.loadUrl("https://a.test/");
        controller.pause().stop().restart().start().resume();
        assertEquals(0, shadowOf(shell.webView).getReloadInvocations());
        shell.onMenuResult(38, 1);
        controller.pause().stop().restart().start().resume();
        assertEquals(1, shadowOf(shell.webView).getReloadInvocations());
    }

    /**
     * The client gets a crash report by hand. The checks expect it to claim the event, detach the
     * web view and show ErrorFragment with a code other than 1, which is the code ShellTest
     * expects when no web view can be made.
     */
    @Test
    public void whenTheRendererIsGoneTheErrorScreenOffersARestart() {
        Shell shell = Pages.start();
        shell.loadUrl("https://a.test/");
        boolean handled = shadowOf(shell.webView).getWebViewClient().onRenderProcessGone(shell.webView,
            new RenderProcessGoneDetail() {
                @Override
                public boolean didCrash() {
                    return true;
                }

                @Override
                public int rendererPriorityAtExit() {
                    return 0;
                }
            });
        // Idling commits the error fragment transaction before top reads the container.
        Pages.idle();
        assertTrue(handled);
        assertNull(shell.webView.getParent());
        Fragment page = top(shell);
        assertTrue(page instanceof ErrorFragment);
        assertTrue(page.requireArguments().getInt("code") != 1);
    }

    @Test
    @Config(shadows = DarkeningSettings.class)
    public void darkenPagesFollowsItsSwitchAtOnce() {
        Shell shell = Pages.start();
        assertFalse(settings(shell).isAlgorithmicDarkeningAllowed());
        shell.openPage(BackupSettingsFragment.class, null);
        clickRow(shell, "Darken pages");
        assertTrue(settings(shell).isAlgorithmicDarkeningAllowed());
        shell.onBackPressed();
        shell.loadUrl("https://a.test/");
        assertTrue(settings(shell).isAlgorithmicDarkeningAllowed());
    }

    /** Keeps the darkening allowance, which Robolectric's web settings do not record. */
    @Implements(WebSettings.class)
    public static class DarkeningSettings extends ShadowWebSettings {
        /**
         * Holds the last value set; it stays false until the app sets one, and the first assertion
         * reads that false.
         */
        private boolean allowed;

        @Implementation
        protected void setAlgorithmicDarkeningAllowed(boolean allow) {
            allowed = allow;
        }

        @Implementation
        protected boolean isAlgorithmicDarkeningAllowed() {
            return allowed;
        }
    }

    /**
     * Each call reads the current web view's settings, so it reflects whatever the last load or
     * switch applied.
     */
    private static WebSettings settings(Shell shell) {
        return shell.webView.getSettings();
    }

    /**
     * These are the extra headers of the most recent load, as the shadow recorded them; a load
     * without extra headers leaves an empty map, as the check of the disabled entry expects.
     */
    private static Map<String, String> headers(Shell shell) {
        return shadowOf(shell.webView).getLastAdditionalHttpHeaders();
    }

    /** A link followed in the page: true when the browser leaves it to another app. */
    private static boolean follow(Shell shell, String url) {
        return shadowOf(shell.webView).getWebViewClient().shouldOverrideUrlLoading(shell.webView, url);
    }

    /**
     * Idling first commits pending fragment transactions; the result is null when no page is
     * shown.
     */
    private static Fragment top(Shell shell) {
        Pages.idle();
        return shell.getSupportFragmentManager().findFragmentById(Shell.PAGE_CONTAINER);
    }

    /** Clicks the row with this title on the page on top, once its list shows it. */
    private static void clickRow(Shell shell, String title) {
        // A one-slot array lets the lambda hand the row out. Pages.row gives null until the list
        // shows this title, which keeps waitFor looping.
        View[] row = new View[1];
        Pages.waitFor(() -> {
            RecyclerView list = list(shell);
            return list != null && (row[0] = Pages.row(list, title)) != null;
        });
        // Idling puts the click's page change or dialog in place for the next step.
        row[0].performClick();
        Pages.idle();
    }

    private static RecyclerView list(Shell shell) {
        // requireView throws if the top page has no view; the result is null while that view has
        // no RecyclerView, which clickRow treats as not ready yet.
        return Pages.find(top(shell).requireView(), RecyclerView.class);
    }
}

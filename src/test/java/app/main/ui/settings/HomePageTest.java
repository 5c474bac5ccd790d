/*
 * Checks the start page, which the browser builds as HTML and loads with loadDataWithBaseURL.
 * Option changes made in the settings pages must show up in that HTML. The entry URL of its search
 * form must be caught by the WebViewClient and turned into a real load, and the home page itself
 * must never become a tab. Each test gets a fresh Shell from Pages.start and reads the WebView's
 * state through Robolectric shadows.
 */
package app.main.ui.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebViewClient;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;

import app.backup.Pages;
import app.backup.SettingsFragment;
import app.bookmarks.ui.BookmarkFragment;
import app.browser.inject.FileRepositoryProvider;
import app.ui.options.BaseOptionsFragment;
import app.ui.options.ListOptionsFragment;
import app.ui.options.LogoOptionsFragment;
import app.ui.tabs.TabBarView;
import mark.via.Shell;
import mark.vib.R;

/**
 * The h1600dp qualifier gives every test a 1600dp-tall screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")
public class HomePageTest {

    /**
     * JUnit makes a new instance per test, so each test starts its own Shell.
     */
    private final Shell shell = Pages.start();

    private void click(BaseOptionsFragment page, int textRes) {
        Pages.click(page.requireView(), shell.getString(textRes));
    }

    private String shownHtml() {
        // The most recent loadDataWithBaseURL call; its history URL must be the home page's URL,
        // or the loaded HTML is not the start page.
        ShadowWebView.LoadDataWithBaseURL page = shadowOf(shell.webView).getLastLoadDataWithBaseURL();
        assertEquals(HomePageBuilder.URL, page.historyUrl);
        return page.data;
    }

    @Test
    public void homeShowsTheOptionsAndItsEntryLoadsWhatIsTyped() {
        assertTrue(shownHtml().contains("logo.svg"));
        LogoOptionsFragment logo = Pages.open(shell, LogoOptionsFragment.class, null);
        click(logo, R.string.str02ea);
        Pages.choose(2);
        Pages.field(Pages.dialog().findViewById(R.id.id004a)).setText("Hi <there>");
        Pages.dialog().findViewById(R.id.id00c4).performClick();
        ListOptionsFragment list = Pages.open(shell, ListOptionsFragment.class, null);
        click(list, R.string.str02be);
        SettingsFragment appearance = Pages.open(shell, SettingsFragment.class, null);
        Pages.click(appearance.requireView(), shell.getString(R.string.str012e));
        Pages.choose(0);
        Pages.click(appearance.requireView(), shell.getString(R.string.str03d4));
        Pages.choose(3);
        // A bookmark added straight to the repository; pressing the third tab-bar button reloads
        // home, and the HTML is read after that.
        FileRepositoryProvider.getBookmarks().addBookmark("News", "https://news.test/", "");
        shell.findViewById(TabBarView.thirdButtonId).performClick();

        String html = shownHtml();
        // The typed text comes out HTML-escaped at 24px, so its angle brackets appear as entities.
        assertTrue(html, html.contains("font-size:24px\">Hi &lt;there&gt;</span>"));
        assertTrue(html.contains("font:20px sans-serif") && html.contains("width:64px"));
        assertTrue(html.contains("<form action=\"" + HomePageBuilder.ENTRY_URL + "\">"));
        assertTrue(html.contains("<a href=\"https://news.test/\"><span class=\"icon\">N</span>"
                + "<span class=\"title\">News</span></a>"));
        assertEquals(HomePageBuilder.URL, shell.tabs.get(shell.currentTab));

        // Returning true means the client took over the entry URL; the query example.com%2Fa is
        // decoded and given an http scheme before loading.
        assertTrue(shadowOf(shell.webView).getWebViewClient()
                .shouldOverrideUrlLoading(shell.webView, HomePageBuilder.ENTRY_URL + "?q=example.com%2Fa"));
        assertEquals("http://example.com/a", shadowOf(shell.webView).getLastLoadedUrl());
        assertEquals("http://example.com/a", shell.tabs.get(shell.currentTab));
    }

    @Test
    public void aShortcutFollowedFromTheStartPageOpensTheFirstTab() {
        WebViewClient client = shadowOf(shell.webView).getWebViewClient();
        // Visiting the home URL leaves the tab list empty, and the first other URL becomes tab 0.
        client.doUpdateVisitedHistory(shell.webView, HomePageBuilder.URL, false);
        assertTrue(shell.tabs.isEmpty());
        client.doUpdateVisitedHistory(shell.webView, "https://news.test/", false);
        assertEquals(Arrays.asList("https://news.test/"), shell.tabs);
        assertEquals(0, shell.currentTab);
    }

    @Test
    public void aboutBookmarksOpensTheBookmarksAndAboutBlankStaysBlank() {
        ShadowWebView.LoadDataWithBaseURL home = shadowOf(shell.webView).getLastLoadDataWithBaseURL();
        FileRepositoryProvider.getSettings().setHomePage("about:bookmarks");
        // With about:bookmarks as home, the home button opens BookmarkFragment instead of loading
        // HTML, and no tab is made.
        shell.findViewById(TabBarView.thirdButtonId).performClick();
        assertTrue(Pages.top(shell) instanceof BookmarkFragment);
        assertTrue(shell.tabs.isEmpty());
        shell.loadUrl("about:blank");
        assertEquals("about:blank", shadowOf(shell.webView).getLastLoadedUrl());
        // Getting the same LoadDataWithBaseURL object as before shows the start page was not
        // rebuilt for about:blank.
        assertSame(home, shadowOf(shell.webView).getLastLoadDataWithBaseURL());
    }
}

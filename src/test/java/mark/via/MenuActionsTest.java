/*
 * Drives Shell's main menu and the web view's long-press menu under Robolectric. Menu items are
 * chosen by numeric id through onMenuResult, and each test then checks the page loaded, the toast,
 * the dialog contents, the clipboard, the stored settings and repositories, or the activity
 * started. The web view's side is played by ShadowWebView plus the Renderer shadow, which answers
 * find and focus-node link requests, while Printer records print jobs. choose and follow idle the
 * looper after acting, answer completes the last script callback, and labels and dialogText read
 * the open dialog. serveImages and waitForDownloads cover downloads from files served over HTTP.
 * Every test starts from Pages.start with PAGE loaded.
 */
package mark.via;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import static mark.via.Pages.dialog;
import static mark.via.Pages.idle;
import static mark.via.Pages.tap;
import static mark.via.Pages.waitFor;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Message;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.speech.tts.TextToSpeech;
import android.util.Base64;
import android.view.inputmethod.EditorInfo;
import android.webkit.ConsoleMessage;
import android.webkit.WebView;
import android.webkit.WebView.HitTestResult;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import app.browser.inject.FileRepositoryProvider;
import app.core.data.settings.AppSettingsHolder;
import app.ui.dialog.DialogBuilder;
import d.h.d.e.e.FileEntry;
import mark.via.stub.FilterListServer;
import mark.vib.R;
import toolkit.android.qr.QrEncoder;

/** The main menu's page items and the page's long-press menu, from Shell's start. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {MenuActionsTest.Renderer.class, MenuActionsTest.Printer.class})
public class MenuActionsTest {

    // PAGE is loaded in setUp, so in every test it is the current page, the first history entry
    // and the target of page actions.
    private static final String PAGE = "https://a.test/page";
    private Shell shell;
    private AppSettingsHolder settings;

    @Before
    public void setUp() {
        shell = Pages.start();
        // Tests change settings through this holder and expect Shell to see the change at its next
        // menu action.
        settings = FileRepositoryProvider.getSettings();
        shell.loadUrl(PAGE);
    }

    private String loaded() {
        // The shadow records the last URL handed to loadUrl, so this is the address Shell asked
        // for, whatever a renderer would have shown.
        return shadowOf(shell.webView).getLastLoadedUrl();
    }

    /** Taps the main-menu item as the menu reports it. */
    private void choose(int id) {
        // Flags 1 are used for an ordinary choice; one test passes 1 | 8 for item 40 and expects
        // the opposite result.
        shell.onMenuResult(id, 1);
        idle();
    }

    /** The renderer answers the last script with this text. */
    private void answer(String text) {
        // The text is passed as a JSON string literal, the form evaluateJavascript callbacks
        // deliver, so Shell must unquote it before use.
        shadowOf(shell.webView).getLastEvaluatedJavascriptCallback().onReceiveValue(
            JSONObject.quote(text));
        idle();
    }

    /** Every text the open dialog shows. */
    private static String dialogText() {
        StringBuilder text = new StringBuilder();
        // Each TextView's text is followed by a newline, so one contains check can span two
        // adjacent views, as with PAGE followed by "Secure connection".
        Pages.find(dialog().getWindow().getDecorView(), view -> {
            if (view instanceof TextView) {
                text.append(((TextView) view).getText()).append('\n');
            }
            return false;
        });
        return text.toString();
    }

    private String clipboard() {
        // getPrimaryClip is dereferenced directly, so this helper must only follow an action that
        // copied something.
        return ((ClipboardManager) shell.getSystemService(Context.CLIPBOARD_SERVICE))
            .getPrimaryClip().getItemAt(0).getText().toString();
    }

    @Test
    public void historyTranslateRefreshAndToolsLoadPages() {
        // With one older entry in history, item 3 lists the current page first and then "Old", and
        // tapping "Old" loads its address.
        FileRepositoryProvider.getHistory().add("https://old.test/", "Old", 1000);
        choose(3);
        assertEquals(Arrays.asList(PAGE, "Old"), labels());
        tap("Old");
        assertEquals("https://old.test/", loaded());

        // The translate template is written straight into the "settings" preferences. Item 20 then
        // fills %s with the encoded current address, which by now is the old page.
        shell.getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
            .putString(AppSettingsHolder.KEY_TRANSLATE_URL, "https://translate.test/?u=%s").apply();
        choose(20);
        assertEquals("https://translate.test/?u=" + Uri.encode("https://old.test/"), loaded());

        // Item 24 reloads once. With 24 hidden from the menu, item 34 opens a dialog offering it
        // by label, and tapping that entry reloads a second time.
        choose(24);
        assertEquals(1, shadowOf(shell.webView).getReloadInvocations());
        settings.setHiddenMenuIds(new int[]{24});
        choose(34);
        tap(shell.getString(R.string.str0248));
        assertEquals(2, shadowOf(shell.webView).getReloadInvocations());
    }

    @Test
    public void everyPageShownIsInTheHistoryWithItsOwnTitle() {
        // Each address goes through the address bar's Go action and then gets a title. The later
        // in-page move to beta.test/link with its own title must become a separate entry rather
        // than rename beta.test's entry. The set comparison ignores order.
        for (String address : new String[]{"alpha.test", "beta.test"}) {
            shell.addressInput.setText(address);
            shell.addressInput.onEditorAction(EditorInfo.IME_ACTION_GO);
            shadowOf(shell.webView).getWebChromeClient().onReceivedTitle(shell.webView, address + " title");
        }
        shadowOf(shell.webView).getWebViewClient().doUpdateVisitedHistory(shell.webView, "https://beta.test/link", false);
        shadowOf(shell.webView).getWebChromeClient().onReceivedTitle(shell.webView, "Link");
        choose(3);
        assertEquals(new HashSet<>(Arrays.asList("Link", "beta.test title", "alpha.test title", PAGE)),
            new HashSet<>(labels()));
    }

    /** The labels of the open dialog's list. */
    private static List<String> labels() {
        // Each adapter item is cast to DialogBuilder.ListItem, so this only reads dialogs built
        // from those items.
        ListView list = dialog().findViewById(R.id.id0081);
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            labels.add(((DialogBuilder.ListItem) list.getAdapter().getItem(i)).getLabel());
        }
        return labels;
    }

    @Test
    public void findSourceInfoAndConsoleShowWhatThePageHas() {
        choose(11);
        // The find dialog's first field takes the query. Renderer reports 2 matches for "hello",
        // and Shell shows that count as a toast.
        Pages.fields().get(0).setText("hello");
        Pages.press(R.id.id00c4);
        assertEquals("2 found", ShadowToast.getTextOfLatestToast());

        choose(15);
        // Item 15 asks the page for its markup by script and shows the answer verbatim.
        answer("<html><body>hello hello</body></html>");
        assertTrue(dialogText().contains("<html><body>hello hello</body></html>"));

        choose(18);
        // Item 18 shows the address with the connection line directly under it.
        assertTrue(dialogText().contains(PAGE + "\nSecure connection"));

        // A console error is listed as level, message, then source and line. Starting a page
        // clears the list, so item 39 afterwards shows its empty message.
        shadowOf(shell.webView).getWebChromeClient().onConsoleMessage(new ConsoleMessage("boom",
            "https://a.test/app.js", 3, ConsoleMessage.MessageLevel.ERROR));
        choose(39);
        assertTrue(dialogText().contains("ERROR boom (https://a.test/app.js:3)"));
        shadowOf(shell.webView).getWebViewClient().onPageStarted(shell.webView, PAGE, null);
        choose(39);
        assertTrue(dialogText().contains("No console messages"));
    }

    @Test
    public void saveImagesHomePageAndHomeScreenStoreThePage() throws Exception {
        String server = serveImages();
        choose(14);
        // The answer lists qr.png twice, a data: image and plain.png, one per line. Only two
        // downloads follow, newest first: plain.png and then qr.png.
        answer(server + "qr.png\n" + server + "qr.png\ndata:image/png;base64,AA\n" + server + "plain.png");
        assertEquals("2 images added to downloads", ShadowToast.getTextOfLatestToast());
        waitForDownloads(server + "plain.png", server + "qr.png");

        // Item 40 bookmarks the page, and the same item with flag 8 added removes the bookmark.
        choose(40);
        assertNotNull(FileRepositoryProvider.getBookmarks().findByUrl(PAGE));
        shell.onMenuResult(40, 1 | 8);
        assertNull(FileRepositoryProvider.getBookmarks().findByUrl(PAGE));

        choose(32);
        // Item 32 pins a home-screen shortcut whose intent data is the page address.
        assertEquals(PAGE, shell.getSystemService(ShortcutManager.class).getPinnedShortcuts().get(0)
            .getIntent().getDataString());
    }

    /** Serves a QR code of https://qr.test/ and a plain image; their folder's address. */
    private String serveImages() throws Exception {
        // Both images are written to the cache folder that FilterListServer then serves. The
        // returned address is used as a prefix, so a file name appended to it names a served file.
        File folder = new File(shell.getCacheDir(), "images");
        folder.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(folder, "qr.png"))) {
            QrEncoder.encode("https://qr.test/", 400).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        try (FileOutputStream out = new FileOutputStream(new File(folder, "plain.png"))) {
            Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return FilterListServer.start(folder, 0);
    }

    /** Waits until the downloads, newest first, are these addresses, all fetched. */
    private static void waitForDownloads(String... urls) {
        // An entry that is not finished maps to null, so the list equals the expected one only
        // once every download is done and in that order. waitFor repeats the check until then.
        waitFor(() -> {
            List<String> done = new ArrayList<>();
            for (FileEntry entry : FileRepositoryProvider.getDownloads().getAll()) {
                done.add(entry.getStatus() == FileEntry.STATUS_DONE ? entry.getPath() : null);
            }
            return done.equals(Arrays.asList(urls));
        });
    }

    @Test
    public void userAgentAndOrientationAreChosenAndApplied() {
        // Item 19 chooses a user agent; the tapped entry stores profile 1 and reloads the page
        // once.
        choose(19);
        tap(shell.getString(R.string.str0024));
        assertEquals(1, settings.getProfileId());
        assertEquals(1, shadowOf(shell.webView).getReloadInvocations());

        // Item 30 chooses an orientation; "Landscape" stores 4 and requests landscape orientation
        // from the activity.
        choose(30);
        tap("Landscape");
        assertEquals(4, settings.getOrientation());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, shell.getRequestedOrientation());
    }

    /** A link tapped in the page, as the renderer asks the web view's client. */
    private boolean follow(String url) {
        // The result is whether Shell took over the link instead of letting the web view load it.
        boolean handled = shadowOf(shell.webView).getWebViewClient().shouldOverrideUrlLoading(shell.webView,
            Pages.request(url, true, true));
        idle();
        return handled;
    }

    @Test
    public void blockAppsStepsThroughAskingRefusingAndOpening() {
        // An https link loads normally. A tel: link is taken over and first asks, so nothing
        // starts until the dialog's button is pressed.
        assertFalse(follow("https://b.test/"));
        assertTrue(follow("tel:123"));
        assertNull(shadowOf(shell).getNextStartedActivity());
        Pages.press(R.id.id00c4);
        assertEquals("tel:123", shadowOf(shell).getNextStartedActivity().getDataString());

        // Item 17 switches the blocker to strict, which refuses the link with a toast. A second
        // use switches it to disabled, which starts the app at once.
        choose(17);
        assertTrue(settings.getSettings().isBlockerStrict());
        assertTrue(follow("tel:123"));
        assertEquals("Links to other apps are blocked", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(shell).getNextStartedActivity());

        choose(17);
        assertTrue(settings.getSettings().isBlockerDisabled());
        assertTrue(follow("tel:123"));
        assertEquals("tel:123", shadowOf(shell).getNextStartedActivity().getDataString());
    }

    @Test
    public void syncPrintOpenWithAndReadAloudHandThePageOn() {
        // Item 31 shows a toast from resources, item 33 prints under the page address as job name,
        // and item 37 wraps a view intent for the page in a chooser.
        choose(31);
        assertEquals(shell.getString(R.string.str03d7), ShadowToast.getTextOfLatestToast());

        choose(33);
        assertEquals(PAGE, Printer.job);

        choose(37);
        Intent chooser = shadowOf(shell).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(PAGE, chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getDataString());

        // Item 41 fetches the page text by script but speaks it only after TextToSpeech reports a
        // successful init, which the test triggers by hand.
        choose(41);
        answer("Hello page");
        TextToSpeech speech = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(speech).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals("Hello page", shadowOf(speech).getLastSpokenText());
    }

    /** Long-presses what the hit test names and returns whether a menu came up. */
    private boolean longPress(int type, String extra) {
        // The hit test result tells Shell what was pressed: its type selects the menu entries, and
        // its extra is the link, image address or text.
        shadowOf(shell.webView).setHitTestResult(ShadowWebView.createHitTestResult(type, extra));
        // The renderer hands a long press to the view's long-click listener.
        boolean shown = shadowOf(shell.webView).getOnLongClickListener().onLongClick(shell.webView);
        idle();
        return shown;
    }

    private void longPress(int type, String extra, String label) {
        // This overload requires the menu to appear, then taps the given entry.
        assertTrue(longPress(type, extra));
        tap(label);
    }

    @Test
    public void aLinksLongPressMenuOpensCopiesDownloadsAndShares() throws Exception {
        String link = serveImages() + "plain.png";
        // The toolbar is set to item 23 before the menu opens; the entry list expected below is
        // the one shown with that setting.
        settings.setToolbarIds(new int[]{23});
        assertTrue(longPress(HitTestResult.SRC_ANCHOR_TYPE, link));
        assertEquals(Arrays.asList("Open in background", "Open in new tab", "Open in private tab",
            "Download link", "Copy link text", "Copy link", "Share"), labels());
        tap("Open in background");
        // Opening in background appends the link to the tabs while the current tab keeps showing
        // the page.
        assertEquals(Arrays.asList(PAGE, link), shell.tabs);
        assertEquals(PAGE, loaded());

        longPress(HitTestResult.SRC_ANCHOR_TYPE, link, "Open in new tab");
        // The new tab shows the link and becomes current at index 2, after the page and the
        // background tab.
        assertEquals(link, loaded());
        assertEquals(2, shell.currentTab);

        // A private tab records no history and is not kept among the saved tabs.
        longPress(HitTestResult.SRC_ANCHOR_TYPE, "https://private.test/", "Open in private tab");
        assertEquals("https://private.test/", loaded());
        assertNull(FileRepositoryProvider.getHistory().findByUrl("https://private.test/"));
        shell.loadUrl(PAGE);
        assertTrue(FileRepositoryProvider.getTabs().getAll().isEmpty());

        longPress(HitTestResult.SRC_ANCHOR_TYPE, link, "Download link");
        waitForDownloads(link);
        longPress(HitTestResult.SRC_ANCHOR_TYPE, link, "Copy link text");
        // "Copy link text" copies the title Renderer gives every link, while "Copy link" copies
        // the address.
        assertEquals("Link text", clipboard());
        longPress(HitTestResult.SRC_ANCHOR_TYPE, link, "Copy link");
        assertEquals(link, clipboard());
        longPress(HitTestResult.SRC_ANCHOR_TYPE, link, "Share");
        // Share starts a chooser whose wrapped intent carries the link as its text.
        Intent share = shadowOf(shell).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(link, share.getStringExtra(Intent.EXTRA_TEXT));
    }

    // Native graphics mode gives bitmaps real pixels, so the served QR image can actually be
    // decoded.
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void anImagesLongPressMenuSavesSearchesCopiesAndScans() throws Exception {
        String image = serveImages() + "qr.png";
        assertTrue(longPress(HitTestResult.IMAGE_TYPE, image));
        assertEquals(Arrays.asList("Save image", "Search image", "Copy image link", "Block element",
            "Scan QR code", "Share"), labels());
        tap("Save image");
        waitForDownloads(image);

        longPress(HitTestResult.IMAGE_TYPE, image, "Search image");
        // Searching by image fills the search URL's %s with the encoded image address.
        assertEquals(settings.getSearchUrl().replace("%s", Uri.encode(image)), loaded());
        longPress(HitTestResult.IMAGE_TYPE, image, "Copy image link");
        assertEquals(image, clipboard());
        longPress(HitTestResult.IMAGE_TYPE, image, "Scan QR code");
        // The scan finishes asynchronously, so the test waits until the decoded address has been
        // loaded.
        waitFor(() -> "https://qr.test/".equals(loaded()));

        // A QR code drawn inline is read from its own bytes.
        shell.loadUrl(PAGE);
        // The same PNG is passed as a base64 data: URL without line breaks, so the scan must
        // decode it from the URL itself.
        byte[] bytes = Files.readAllBytes(new File(shell.getCacheDir(), "images/qr.png").toPath());
        longPress(HitTestResult.IMAGE_TYPE, "data:image/png;base64," + Base64.encodeToString(bytes, Base64.NO_WRAP),
            "Scan QR code");
        waitFor(() -> "https://qr.test/".equals(loaded()));
    }

    @Test
    public void textAndLinkedImagesGetTheirEntriesAndOtherPressesNone() {
        // A phone number gets only copy and share entries, and copying puts its text on the
        // clipboard.
        assertTrue(longPress(HitTestResult.PHONE_TYPE, "+123"));
        assertEquals(Arrays.asList("Copy text", "Share"), labels());
        tap("Copy text");
        assertEquals("+123", clipboard());

        longPress(HitTestResult.SRC_IMAGE_ANCHOR_TYPE, "https://a.test/image.png", "Open in new tab");
        // For a linked image Renderer reports LINK as the link, so "Open in new tab" loads LINK
        // rather than the image address.
        assertEquals(Renderer.LINK, loaded());
        // An edit field gets no menu, and the listener returns false.
        assertFalse(longPress(HitTestResult.EDIT_TEXT_TYPE, null));
    }

    /**
     * The renderer's part the stand-in lacks: it finds "hello" twice in the page and tells a
     * pressed link with the text "Link text" (a linked image's link is {@link #LINK}).
     */
    @Implements(WebView.class)
    public static class Renderer extends ShadowWebView {
        static final String LINK = "https://link.test/";
        private WebView.FindListener findListener;

        @Implementation
        protected void setFindListener(WebView.FindListener listener) {
            findListener = listener;
        }

        @Implementation
        protected void findAllAsync(String find) {
            // The listener saved by setFindListener is called at once, so Shell must set it before
            // searching. The result is 2 for "hello", 0 otherwise, and always reported as final.
            findListener.onFindResultReceived(0, "hello".equals(find) ? 2 : 0, true);
        }

        @Implementation
        protected void requestFocusNodeHref(Message message) {
            // The message is filled with the pressed link and a fixed title and sent back to its
            // handler, which is how Shell receives link details.
            HitTestResult hit = getHitTestResult();
            message.getData().putString("url",
                hit.getType() == HitTestResult.SRC_IMAGE_ANCHOR_TYPE ? LINK : hit.getExtra());
            message.getData().putString("title", "Link text");
            message.sendToTarget();
        }
    }

    /** The system's print service: keeps the name of the last job. */
    @Implements(PrintManager.class)
    public static class Printer {
        /**
         * Static so a test can read it without a handle to the PrintManager.
         */
        static String job;

        @Implementation
        protected PrintJob print(String name, PrintDocumentAdapter adapter, PrintAttributes attributes) {
            job = name;
            return null;
        }
    }
}

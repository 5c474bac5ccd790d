/*
 * Robolectric tests of ad blocking across its pages and its engine. Before each test, a local list
 * server serves two filter lists from a temporary folder, and the filter address setting points at
 * it, so subscriptions download real files. Tests open the ad-block page through the shell's menu
 * result and click rows and dialog entries as a user would. They wait on background work through
 * the settings filter count or page flags. They then check the settings, the files written, the
 * web view client's answers to requests, or the last script it ran.
 */
package app.subscriptions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;
import java.util.regex.Pattern;

import app.browser.data.site.DomainSettings;
import app.browser.inject.FileRepositoryProvider;
import app.core.base.util.ThreadUtils;
import app.core.data.settings.AppSettingsHolder;
import d.h.c.FilterEngine;
import d.h.c.c.Subscription;
import d.h.c.d.FilterLoader;
import i.a.x.h0.FileUtils;
import lib.core.ui.list.ListItemView;
import mark.via.Shell;
import mark.via.stub.FilterListServer;
import mark.vib.R;

@RunWith(RobolectricTestRunner.class)
public class AdBlockTest {

    /**
     * The header gives title Test ads, version 7 and a two-day expiry. Of the four rule lines the
     * last has an option the parser rejects, so the list counts 3 filters.
     */
    private static final String LIST = "[Adblock Plus 2.0]\n! Title: Test ads\n! Version: 7\n"
            + "! Expires: 2 days (update frequency)\n||ads.example.com^\n/banner[0-9]+/$image\n"
            + "##.ad\nbad$nosuchoption\n";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private ActivityController<Shell> controller;
    private Shell shell;
    /**
     * Base address of the list server; default list addresses are resolved against it, as the
     * easyprivacy.txt assert shows.
     */
    private String lists;
    private File served;

    @Before
    public void start() throws Exception {
        served = folder.newFolder();
        FileUtils.writeText(new File(served, "easylist.txt"), LIST);
        FileUtils.writeText(new File(served, "more.txt"), "! Title: More\n||more.example^\n");
        // Port 0 lets the server pick a free port; the returned base feeds both the setting and
        // the expected addresses.
        lists = FilterListServer.start(served, 0);
        controller = Robolectric.buildActivity(Shell.class).setup();
        shell = controller.get();
        // commit writes synchronously, so the address is stored before the test goes on.
        shell.getSharedPreferences("settings", 0).edit()
                .putString(AppSettingsHolder.KEY_FILTER_URL, lists).commit();
    }

    @Test
    public void mainMenuItem28SwitchesAdBlockingAndOpensItsPage() {
        // The test asserts this call leaves ad blocking off; the page's first row then turns it
        // on.
        shell.onMenuResult(28, 1);
        assertFalse(settings().getSettings().isAdBlockEnabled());
        SubscriptionsFragment page = openAdBlock();
        // Rows by adapter position: 0 turns blocking on, 1 allows acceptable ads, 4 sets automatic
        // updates and 2 opens the custom filter editor.
        clickRow(page, 0);
        assertTrue(settings().getSettings().isAdBlockEnabled());
        clickRow(page, 1);
        assertTrue(settings().isAcceptableAdsAllowed());
        clickRow(page, 4);
        assertTrue(settings().getSettings().isAutoUpdate());
        clickRow(page, 2);
        assertTrue(top() instanceof FilterEditorFragment);
    }

    @Test
    public void customFiltersAreSavedCheckedAndCounted() {
        // openEditor waits for the editor to show non-empty text, so the custom filter file needs
        // content first.
        FileUtils.writeText(new File(shell.getFilesDir(), "custom_filters.txt"), "! mine\n");
        openAdBlock();
        FilterEditorFragment editor = openEditor();
        clickText(editor.requireView(), shell.getString(R.string.str0186));
        // In the dialog opened by the str0186 entry, id00c4 starts an activity to view the syntax
        // help address asserted below.
        click(R.id.id00c4);
        assertEquals("https://help.eyeo.com/en/adblockplus/how-to-write-filters",
                Shadows.shadowOf(shell).getNextStartedActivity().getDataString());
        // Three lines: one valid rule, a comment and an unknown option. Saving shows a dialog
        // listing x$bogus, and confirming with id00c2 stores the text as typed, with only one
        // filter counted.
        editor.editor.setText("||ads.example.com^\n! note\nx$bogus\n");
        clickText(editor.requireView(), shell.getString(R.string.str002e));
        waitFor(() -> text(ShadowDialog.getLatestDialog().findViewById(R.id.id00e4))
                .equals(shell.getString(R.string.str039d)));
        assertTrue(text(ShadowDialog.getLatestDialog().findViewById(R.id.id00d8)).contains("x$bogus"));
        click(R.id.id00c2);
        assertTrue(top() instanceof SubscriptionsFragment);
        waitFor(() -> settings().getFilterCount() == 1);
        // The ad-block page's first row summary must start with the new count.
        waitFor(() -> summary(top(), 0).startsWith("1 filters"));
        assertEquals("||ads.example.com^\n! note\nx$bogus\n",
                FileUtils.readText(new File(editor.store.getCustomFilterPath())));

        // Saving with no change closes the editor directly, without a dialog.
        FilterEditorFragment unchanged = openEditor();
        clickText(unchanged.requireView(), shell.getString(R.string.str002e));
        assertTrue(top() instanceof SubscriptionsFragment);

        FilterEditorFragment again = openEditor();
        again.editor.append("\n##.banner");
        // Leaving with unsaved text asks with str00f8; id00c3 discards, so the file never gets the
        // appended line.
        shell.getOnBackPressedDispatcher().onBackPressed();
        idle();
        assertEquals(shell.getString(R.string.str00f8), text(ShadowDialog.getLatestDialog().findViewById(R.id.id00e4)));
        click(R.id.id00c3);
        assertTrue(top() instanceof SubscriptionsFragment);
        assertFalse(FileUtils.readText(new File(again.filePath)).contains("banner"));
    }

    @Test
    public void customFiltersThatCannotBeWrittenStayInTheEditor() throws Exception {
        FileUtils.writeText(new File(shell.getFilesDir(), "custom_filters.txt"), "! mine\n");
        openAdBlock();
        FilterEditorFragment editor = openEditor();
        // A folder cannot be written as a file, so the save fails: a str03a8 toast appears, and
        // the editor stays open with the typed text.
        editor.filePath = folder.newFolder().getPath();
        editor.editor.setText("||ads.example.com^\n");
        clickText(editor.requireView(), shell.getString(R.string.str002e));
        // Stops waiting on either outcome, so a wrong one fails at the assert instead of timing
        // out.
        waitFor(() -> top() != editor || ShadowToast.getTextOfLatestToast() != null);
        assertEquals(shell.getString(R.string.str03a8), ShadowToast.getTextOfLatestToast());
        assertEquals(editor, top());
        assertEquals("||ads.example.com^\n", editor.editor.getText().toString());
    }

    @Test
    public void subscriptionsAreUpdatedFromTheirServerAndSaved() {
        SubscriptionsListFragment page = openList();
        // Two default subscriptions, both served from the local folder.
        assertEquals(2, page.items.size());
        // The first row opens a choice dialog; entry 3 becomes the update frequency index checked
        // below.
        clickRow(page, 0);
        pick(3);
        // The str03c6 action updates the lists; processing clears when it is done.
        clickText(page.requireView(), shell.getString(R.string.str03c6));
        waitFor(() -> !page.processing);
        Subscription easyList = page.items.get(0);
        assertEquals("Test ads", easyList.getTitle());
        assertEquals("7", easyList.getVersion());
        // The header's two days in milliseconds: 2 × 24 × 3600 × 1000 = 172800000.
        assertEquals(2 * 24 * 3600 * 1000L, easyList.getExpires());
        assertEquals(3, easyList.getFilterCount());
        // The second list was not fetched, so its last update stays 0.
        assertEquals(0, page.items.get(1).getLastUpdate());
        idle();
        // Subscription rows start at adapter position 2, so item 0 is row 2 and item 2 is row 4.
        assertEquals("Test ads", text(find(rows(page).findViewHolderForAdapterPosition(2).itemView,
                v -> v.getId() == ListItemView.TITLE_ID)));
        assertEquals(3, page.getUpdateFrequencyIndex());
        // The filter count setting reaches 3 only once the engine holds the new rules.
        waitFor(() -> settings().getFilterCount() == 3);
        assertEquals("Test ads", page.filterEngine.load().get(0).getTitle());

        // Clicking the list's row disables it; leaving the page applies the change, and the count
        // drops to 0.
        clickRow(page, 2);
        assertFalse(easyList.isEnabled());
        shell.getOnBackPressedDispatcher().onBackPressed();
        waitFor(() -> settings().getFilterCount() == 0);
    }

    @Test
    public void aSubscriptionIsAddedUpdatedShownEditedCopiedAndRemoved() {
        SubscriptionsListFragment page = openList();
        // Keeps one subscription, so the lists added below become items 1 and 2.
        page.items.remove(1);
        clickText(page.requireView(), shell.getString(R.string.str0022));
        // Entry 0 of the add dialog adds a preset list whose address is resolved against the
        // server base.
        pick(0);
        assertEquals(lists + "easyprivacy.txt", page.items.get(1).getUrl());
        clickText(page.requireView(), shell.getString(R.string.str0022));
        // This is not an address, so nothing is added, and the size after the next add is 3, not
        // 4.
        enter("not a url");
        clickText(page.requireView(), shell.getString(R.string.str0022));
        enter(lists + "more.txt");
        assertEquals(3, page.items.size());
        // Row 4 is item 2. Its long-click menu offers, by entry: 0 show content, 1 update, 2 edit
        // address, 3 copy address and 4 remove.
        longClickRow(page, 4);
        pick(2);
        enter(lists + "more.txt?v=2");
        assertEquals(lists + "more.txt?v=2", summary(page, 4));
        // onPause is called directly so the changed list is stored in the engine.
        page.onPause();
        waitFor(() -> page.filterEngine.load().size() == 3);

        longClickRow(page, 4);
        pick(1);
        // Updating sets changed, and the next pause stores the fetched title.
        waitFor(() -> page.changed);
        page.onPause();
        waitFor(() -> "More".equals(page.filterEngine.load().get(2).getTitle()));

        longClickRow(page, 4);
        pick(0);
        // The content view starts with the file path and a newline, followed by the downloaded
        // file.
        assertNotNull(find(top().requireView(), v -> text(v).startsWith(page.items.get(2).getFilePath()
                + "\n! Title: More")));
        shell.getOnBackPressedDispatcher().onBackPressed();
        idle();

        longClickRow(page, 4);
        pick(2);
        enter(lists + "moved.txt");
        assertEquals(lists + "moved.txt", page.items.get(2).getUrl());
        longClickRow(page, 4);
        pick(3);
        ClipboardManager clipboard = shell.getSystemService(ClipboardManager.class);
        assertEquals(lists + "moved.txt", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        String file = page.items.get(2).getFilePath();
        longClickRow(page, 4);
        pick(4);
        // id00c4 confirms the removal, which also deletes the downloaded file.
        click(R.id.id00c4);
        assertEquals(2, page.items.size());
        assertFalse(new File(file).exists());
    }

    @Test
    public void listsThatCannotBeHadOrReadChangeNothing() throws Exception {
        File file = folder.newFile();
        FileUtils.writeText(file, "old");
        // A file missing on the server and an unreachable port both return false and leave the old
        // file untouched.
        assertFalse(FilterLoader.download(lists + "missing.txt", file.getPath()));
        assertFalse(FilterLoader.download("http://127.0.0.1:1/list.txt", file.getPath()));
        assertEquals("old", FileUtils.readText(file));

        // With this content the stored title stays, an expiry the parser cannot read gives 0, and
        // one line is counted as a filter.
        FileUtils.writeText(file, "<html>\n! Title: Late\n! Expires: soon\n");
        Subscription subscription = new Subscription();
        subscription.setTitle("Kept");
        subscription.setFilePath(file.getPath());
        FilterLoader.update(subscription);
        assertEquals("Kept", subscription.getTitle());
        assertEquals(0, subscription.getExpires());
        assertEquals(1, subscription.getFilterCount());
    }

    @Test
    public void filterLinesFollowTheAdblockSyntax() {
        // The double pipe matches the host and its subdomains only, and ^ needs a separator after
        // the host, so a longer host or a prefixed name does not match.
        Pattern domain = (Pattern) FilterLoader.parseLine("||ads.example.com^");
        assertTrue(domain.matcher("https://cdn.ads.example.com/x.js").find());
        assertFalse(domain.matcher("https://badads.example.com/").find());
        assertFalse(domain.matcher("https://ads.example.community/").find());
        // Single pipes anchor the pattern at both ends, so a trailing query string breaks the
        // match.
        Pattern start = (Pattern) FilterLoader.parseLine("@@|http://a.com/*.gif|$image,~third-party");
        assertTrue(start.matcher("http://a.com/x/y.gif").find());
        assertFalse(start.matcher("http://a.com/y.gif?x").find());
        // Slash-delimited lines are taken as regular expressions.
        assertTrue(((Pattern) FilterLoader.parseLine("/ad[0-9]+$/")).matcher("x/ad12").find());
        // Element hiding rules return their selector, with the domain list before ## stripped off.
        assertEquals(".ad > p", FilterLoader.parseLine("example.com,~b.com##.ad > p"));
        assertNotNull(FilterLoader.parseLine("example.com#@#.ad"));
        // An empty selector, an unknown option, a broken regular expression and a domain option
        // without a value all parse to null.
        for (String bad : new String[]{"example.com##", "x$bogus", "/ad(/", "x$domain"}) {
            assertNull(bad, FilterLoader.parseLine(bad));
        }
    }

    @Test
    public void requestsThatTheListsInUseBlockAreRefusedUnlessExcepted() throws Exception {
        FileUtils.writeText(new File(served, "easylist.txt"), "||ads.mysite.test^\n@@||ads.mysite.test/ok/\n");
        // Two filters count: the block rule and its exception.
        updateAll(openList(), 2);
        String ad = "https://ads.mysite.test/banner.png";
        assertNull(request("https://www.mysite.test/", true));
        // A blocked request gets a response with an empty body, so read returns -1; a null answer
        // lets the request through.
        assertEquals(-1, request(ad, false).getData().read());
        assertNull(request("https://ads.mysite.test/ok/a.png", false));
        shell.onMenuResult(28, 1); // ad blocking off, then on again
        assertNull(request(ad, false));
        shell.onMenuResult(28, 1);

        DomainSettings site = FileRepositoryProvider.getDomainSettings().load("www.mysite.test");
        site.setEnabled(true);
        site.setAdBlock(false);
        FileRepositoryProvider.getDomainSettings().save("www.mysite.test", site);
        assertNull(request("https://www.mysite.test/", true)); // the site's values count from its next load
        assertNull(request(ad, false));
    }

    @Test
    public void ruleOptionsLimitTheSitesAndRequestsARuleAppliesTo() {
        FileUtils.writeText(new File(served, "easylist.txt"), "||img.test^$domain=news.test|~sport.news.test\n"
                + "@@||img.test/ok/$domain=news.test\n||tracker.test^$third-party\n||pop.test^$popup\n");
        // Four filters. On a news site page, the image host is blocked, its ok folder is excepted,
        // the tracker is blocked as third party, and the popup-only rule skips plain requests.
        updateAll(openList(), 4);
        request("https://www.news.test/", true);
        assertNotNull(request("https://img.test/a.png", false));
        assertNull(request("https://img.test/ok/a.png", false));
        assertNotNull(request("https://tracker.test/t.js", false));
        assertNull(request("https://pop.test/p.js", false));
        // The excluded sport subdomain lifts the domain rule. On the tracker's own site its script
        // is first party, so it is not blocked either.
        request("https://sport.news.test/", true);
        assertNull(request("https://img.test/a.png", false));
        request("https://tracker.test/", true);
        assertNull(request("https://tracker.test/t.js", false));
    }

    @Test
    public void anElementExceptionKeepsItsElementShownOnItsSite() {
        FileUtils.writeText(new File(served, "easylist.txt"), "##.ad\n##.promo\nnews.test#@#.ad\n");
        // Three filters. The news site's exception removes .ad from its hiding script while .promo
        // stays, and other sites get both.
        updateAll(openList(), 3);
        WebViewClient client = Shadows.shadowOf(shell.webView).getWebViewClient();
        // Hiding scripts run from onPageFinished, so calling it stands for a finished load.
        client.onPageFinished(shell.webView, "https://www.news.test/");
        assertTrue(script().contains(".promo {"));
        assertFalse(script().contains(".ad {"));
        client.onPageFinished(shell.webView, "https://other.test/");
        assertTrue(script().contains(".ad {"));
    }

    @Test
    public void allowingAcceptableAdsAppliesTheExceptionsOfTheirList() {
        FileUtils.writeText(new File(served, "easylist.txt"), "||ads.example.com^\n");
        FileUtils.writeText(new File(served, "exceptionrules.txt"), "@@||ads.example.com/acceptable/\n");
        updateAll(openList(), 1);
        shell.getOnBackPressedDispatcher().onBackPressed();
        idle();
        String ad = "https://ads.example.com/acceptable/a.png";
        request("https://www.site.test/", true);
        // With acceptable ads off, the exception list does not apply and the ad is blocked.
        assertNotNull(request(ad, false));
        clickRow(top(), 1); // row 2 on, taken into use when the page is left
        shell.getOnBackPressedDispatcher().onBackPressed();
        waitFor(() -> request(ad, false) == null);
        // Turning the row off again and leaving the page brings the block back.
        clickRow(openAdBlock(), 1);
        shell.getOnBackPressedDispatcher().onBackPressed();
        waitFor(() -> request(ad, false) != null);
    }

    @Test
    public void theFilterCountQueuedOnReturnDoesNotRunOnAPageThatIsGone() throws Exception {
        clickRow(openAdBlock(), 3);
        // The latch holds a task on ThreadUtils' background work, so the count requested by the
        // back press cannot finish before the new intent closes the pages.
        CountDownLatch hold = new CountDownLatch(1);
        ThreadUtils.runAsync(() -> {
            try {
                hold.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        shell.getOnBackPressedDispatcher().onBackPressed(); // back on the ad-block page
        idle();
        // A view intent for a site closes the open pages.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.site.test/")));
        hold.countDown(); // the count is queued for the UI before the pages close
        AtomicBoolean drained = new AtomicBoolean();
        // The flag task is queued after the held work. Once it runs, idling delivers any posted
        // count, which finds no page, and top() must be null.
        ThreadUtils.runAsync(() -> drained.set(true));
        waitFor(drained::get);
        idle();
        assertNull(top());
    }

    @Test
    public void elementRulesHideAfterEachLoadAndMenu23AddsOne() {
        shell.loadUrl("https://www.mysite.test/a");
        // The menu result with 23 asks for a selector; the entered rule is written to the custom
        // filters under the current host and applied at once.
        shell.onMenuResult(23, 1);
        enter(".promo");
        waitFor(() -> script().contains(".promo {display: none !important}"));
        FilterEngine engine = FileRepositoryProvider.getFilterEngine();
        assertEquals("www.mysite.test##.promo\n", FileUtils.readText(new File(engine.getCustomFilterPath())));
        WebViewClient client = Shadows.shadowOf(shell.webView).getWebViewClient();
        // Another site's load must not get the rule, while a subdomain of the host must.
        client.onPageFinished(shell.webView, "https://other.test/");
        assertFalse(script().contains(".promo"));
        client.onPageFinished(shell.webView, "https://m.www.mysite.test/b");
        assertTrue(script().contains(".promo"));
    }

    @Test
    public void enabledListsAreFetchedAgainAtStartOnceTheirIntervalHasPassed() {
        SubscriptionsListFragment page = openList();
        clickRow(page, 0);
        // Sets the update frequency from entry 1 of the choice dialog before the first fetch.
        pick(1);
        updateAll(page, 3);
        shell.getOnBackPressedDispatcher().onBackPressed();
        idle();
        clickRow(top(), 4); // row 5: update automatically
        FileUtils.writeText(new File(served, "easylist.txt"), "! Version: 8\n||ads.example.com^\n");
        mark.via.Pages.start(); // a day has not passed: nothing is fetched
        // Waits for a task queued after start's check before reading the count.
        AtomicBoolean checked = new AtomicBoolean();
        ThreadUtils.runAsync(() -> checked.set(true));
        waitFor(checked::get);
        assertEquals(3, settings().getFilterCount());

        // Moves the last update back 25 hours, past a day, so the next start fetches again.
        settings().setTime("filter_subscriptions", System.currentTimeMillis() - 25 * 3600 * 1000L);
        mark.via.Pages.start();
        // The new list holds one rule, since the version line is a comment, so the count becomes 1
        // and version 8 is read.
        waitFor(() -> settings().getFilterCount() == 1);
        assertEquals("8", FileRepositoryProvider.getFilterEngine().load().get(0).getVersion());
    }

    /**
     * Waits for both the end of processing and the stored count, because the count is written
     * after the update itself.
     */
    private void updateAll(SubscriptionsListFragment page, int filters) {
        clickText(page.requireView(), shell.getString(R.string.str03c6));
        waitFor(() -> !page.processing && settings().getFilterCount() == filters);
    }

    /** Asks the web view's client for a request as the renderer does. */
    private WebResourceResponse request(String url, boolean page) {
        // page is true for the page's own address and false for a resource on it; the third flag
        // is false in every test.
        return Shadows.shadowOf(shell.webView).getWebViewClient().shouldInterceptRequest(shell.webView,
                mark.via.Pages.request(url, page, false));
    }

    private String script() {
        // String.valueOf turns a missing script into "null", so contains checks return false
        // instead of throwing.
        return String.valueOf(Shadows.shadowOf(shell.webView).getLastEvaluatedJavascript());
    }

    /**
     * Idles first so the adapter has bound the row.
     */
    private String summary(Fragment page, int position) {
        idle();
        return text(find(rows(page).findViewHolderForAdapterPosition(position).itemView,
                v -> v.getId() == ListItemView.SUMMARY_ID));
    }

    private AppSettingsHolder settings() {
        return FileRepositoryProvider.getSettings();
    }

    private SubscriptionsFragment openAdBlock() {
        shell.onMenuResult(28, 2);
        idle();
        return (SubscriptionsFragment) top();
    }

    private FilterEditorFragment openEditor() {
        clickRow((SubscriptionsFragment) top(), 2);
        FilterEditorFragment editor = (FilterEditorFragment) top();
        waitFor(() -> editor.editor.getText().length() > 0);
        return editor;
    }

    private SubscriptionsListFragment openList() {
        clickRow(openAdBlock(), 3);
        return (SubscriptionsListFragment) top();
    }

    private Fragment top() {
        return shell.getSupportFragmentManager().findFragmentById(Shell.PAGE_CONTAINER);
    }

    private static RecyclerView rows(Fragment page) {
        // The first RecyclerView in the page's view tree.
        return (RecyclerView) find(page.requireView(), v -> v instanceof RecyclerView);
    }

    private void clickRow(Fragment page, int position) {
        // Only rows that are bound have a holder; any other position yields null here and the
        // click throws.
        rows(page).findViewHolderForAdapterPosition(position).itemView.performClick();
        idle();
    }

    /**
     * Idles before as well, so the list has rebound its rows after recent changes.
     */
    private void longClickRow(Fragment page, int position) {
        idle();
        rows(page).findViewHolderForAdapterPosition(position).itemView.performLongClick();
        idle();
    }

    private void pick(int position) {
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.id0081);
        // The dialog's list has id id0081; a fresh view is built for the position because
        // performItemClick needs one.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        idle();
    }

    private void enter(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) find(dialog.getWindow().getDecorView(), v -> v instanceof EditText)).setText(text);
        // id00c2 confirms the dialog after the text is set.
        click(R.id.id00c2);
    }

    private void click(int button) {
        ShadowDialog.getLatestDialog().findViewById(button).performClick();
        idle();
    }

    private void clickText(View root, String text) {
        // Matches the content description as well, since toolbar actions may show only as icons.
        find(root, v -> text.equals(v.getContentDescription())
                || v instanceof TextView && text.equals(text(v))).performClick();
        idle();
    }

    private static String text(View view) {
        // Views that are not text give an empty string, so predicates can compare without a null
        // check.
        return view instanceof TextView ? ((TextView) view).getText().toString() : "";
    }

    /**
     * Depth-first with the root tested first; returns the first match, or null if none matches.
     */
    private static View find(View view, java.util.function.Predicate<View> test) {
        if (test.test(view)) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), test);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static void idle() {
        ShadowLooper.idleMainLooper();
    }

    private static void waitFor(BooleanSupplier condition) {
        // Polling is delegated to Pages.waitFor.
        mark.via.Pages.waitFor(condition);
    }
}

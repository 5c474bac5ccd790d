/*
 * Drives the Shell activity's settings pages end to end under Robolectric: the per-site page, the
 * global site settings list and its sub-pages, the text-size page and the site rules page. Each
 * test checks both the shown row summaries and what ends up in DomainSettingsRepository and
 * AppSettingsHolder. Navigation works by clicking rows found through their ValueItem id, picking
 * entries in the latest dialog's list or pressing its buttons, and going back. Every helper idles
 * the main looper afterwards so fragment transactions and results settle before the next
 * assertion. The IO scheduler is swapped for trampoline so repository work completes
 * synchronously, and a fragment result listener captures the bundle the per-site page sends when
 * it closes.
 */
package app.domain.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.List;

import app.backup.UrlListFragment;
import app.browser.data.site.DomainSettings;
import app.browser.data.site.DomainSettingsSnapshot;
import app.browser.data.site.store.DomainSettingsRepository;
import app.browser.inject.FileRepositoryProvider;
import app.core.data.settings.AppSettingsHolder;
import io.reactivex.rxjava3.plugins.RxJavaPlugins;
import io.reactivex.rxjava3.schedulers.Schedulers;
import lib.ui.kit.adapter.MultiTypeAdapter;
import lib.ui.kit.item.SectionItem;
import lib.ui.kit.item.ValueItem;
import lib.ui.kit.toolbar.ToolbarMenu;
import mark.via.Shell;
import mark.vib.R;

@RunWith(RobolectricTestRunner.class)
public class SiteSettingsTest {

    /**
     * These are the dialog button ids passed to clickButton. OK accepts an entered or confirmed
     * value, and NEGATIVE drops an own value or deletes an entry.
     */
    private static final int OK = R.id.id00c4;
    private static final int NEGATIVE = R.id.id00c3;

    private Shell shell;
    private DomainSettingsRepository store;
    private AppSettingsHolder settings;
    /**
     * Holds the last bundle delivered under the key "result". It stays null until a page sends
     * one, so result[0].getInt would then throw.
     */
    private final Bundle[] result = new Bundle[1];

    @Before
    public void start() {
        // Trampoline runs IO work on the calling thread, so saves and loads finish before the next
        // assertion. end() resets the plugins so other test classes get the normal scheduler back.
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> Schedulers.trampoline());
        shell = Robolectric.buildActivity(Shell.class).setup().get();
        store = FileRepositoryProvider.getDomainSettings();
        settings = FileRepositoryProvider.getSettings();
        shell.getSupportFragmentManager().setFragmentResultListener("result", shell,
                (key, bundle) -> result[0] = bundle);
    }

    @After
    public void end() {
        RxJavaPlugins.reset();
    }

    @Test
    public void menuItem26EditsTheCurrentSiteAndSavesOnLeave() {
        // Loading a page first gives the menu action a current site. The title then shows only the
        // host, example.com, taken from the URL.
        shell.loadUrl("https://example.com/page");
        shell.onMenuResult(26, 1);
        assertEquals("Own settings for example.com", title(0));
        assertEquals("Default (Allowed)", value(3));
        // Position 0 is the page's header row. Clicking it switches the site's own settings on,
        // which is why the saved snapshot reports isEnabled.
        click(0);
        click(row(3));
        // The third choice shows as "Blocked" and is stored so that javaScriptOn(true) returns
        // false.
        choose(2);
        assertEquals("Blocked", value(3));
        click(row(11));
        // The choice index 3 on row 11 comes back as zoom 3 once the page is left.
        choose(3);
        // Nothing is in the store before this step. Leaving the page saves the values and sends
        // the result bundle with changed set to 1.
        back();
        DomainSettingsSnapshot saved = store.getSnapshot("example.com", true);
        assertTrue(saved.isEnabled());
        assertFalse(saved.javaScriptOn(true));
        assertEquals(3, saved.getZoom());
        assertEquals(1, result[0].getInt("changed"));
    }

    @Test
    public void ownValuesShowUntilTheyAreGivenBack() {
        // The site has its own text size, images off and a custom profile text. Rows without an
        // own value show "Default (...)" with the global value.
        DomainSettings site = new DomainSettings();
        site.setEnabled(true);
        site.setTextSize(120);
        site.setImages(false);
        site.setCustomProfile("agent/1");
        site.setProfileId(-999);
        store.save("a.example", site);
        open(DomainSettingsFragment.newArgs("a.example"));
        assertEquals("120%", value(14));
        assertEquals("Off", value(4));
        assertEquals("agent/1", value(2));
        assertEquals("Default (Auto)", value(11));
        assertEquals("Default (Ask)", value(10));
        click(row(14));
        // NEGATIVE in the text-size dialog drops the own value, and the row falls back to "Default
        // (100%)".
        clickButton(NEGATIVE);
        assertEquals("Default (100%)", value(14));
        click(row(4));
        // Choice 0 gives the images value back to the default.
        choose(0);
        assertEquals("Default (On)", value(4));
        click(row(2));
        // Choice 3 on row 2 opens an edit dialog prefilled with the current custom text. OK keeps
        // "agent/1".
        choose(3);
        assertEquals("agent/1", find(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                EditText.class).getText().toString());
        clickButton(OK);
        assertEquals("agent/1", value(2));
        click(row(12));
        choose(1);
        assertEquals("On", value(12));
        // The last toolbar action, confirmed with OK, takes back the own "On" just set on row 12,
        // which returns to "Default (Off)".
        clickToolbarItem();
        clickButton(OK);
        assertEquals("Default (Off)", value(12));
        // Once every own value is given back and the header is switched off, leaving stores
        // nothing, so the snapshot is null.
        click(0);
        back();
        assertNull(store.getSnapshot("a.example", true));
        assertEquals(1, result[0].getInt("changed"));
    }

    @Test
    public void flagsReportChangesAndSwitchOnNewSites() {
        // The int passed to newArgs changes how the page ends. With 1 it reports changed=1 without
        // saving. With 4 it saves the site as enabled on leave. With 2, clicking row 14 reports
        // changed=2 and closes the page at once.
        open(DomainSettingsFragment.newArgs("c.example", 1));
        back();
        assertEquals(1, result[0].getInt("changed"));
        assertNull(store.getSnapshot("c.example", true));
        open(DomainSettingsFragment.newArgs("c.example", 4));
        back();
        assertTrue(store.getSnapshot("c.example", true).isEnabled());
        open(DomainSettingsFragment.newArgs("c.example", 2));
        click(row(14));
        assertEquals(2, result[0].getInt("changed"));
        assertFalse(top() instanceof DomainSettingsFragment);
    }

    @Test
    public void theSiteSettingsListOpensThePageOfEveryRow() {
        // The list is indexed by ValueItem id, and index 0 is null. A row with id 0 would
        // therefore fail the class comparison.
        List<Class<?>> pages = Arrays.asList(null, UrlListFragment.class, SaveDataFragment.class,
                ProfileFragment.class, LocationFragment.class, CookiesFragment.class,
                ImagesFragment.class, DomStorageFragment.class, StoreDataFragment.class,
                JavascriptFragment.class, VibrateFragment.class, PopupFragment.class,
                ZoomFragment.class, HiddenFragment.class, SiteStyleFragment.class,
                DoNotTrackFragment.class, PasswordFragment.class, SiteRulesFragment.class);
        shell.openPage(SettingsFragment.class, null);
        List<Object> items = items();
        // Positions come from the list fetched once, so back() must return to the same list with
        // its rows in the same order.
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i) instanceof ValueItem) {
                click(i);
                assertEquals(pages.get(((ValueItem) items.get(i)).getId()), top().getClass());
                back();
            }
        }
    }

    @Test
    public void aSettingPageSetsTheGlobalValueAndListsTheSitesWithTheirOwn() {
        DomainSettings site = new DomainSettings();
        // The user-agent value is set without enabling the site. The site still gets listed on
        // that setting's page, with its own value shown.
        site.setUserAgent(1);
        store.save("d.example", site);
        shell.openPage(SettingsFragment.class, null);
        click(row(5));
        assertEquals("Auto", value(0));
        assertEquals("d.example", ((ValueItem) items().get(2)).getTitle());
        // Site rows use the domain string's hashCode as their ValueItem id, so value() can look
        // them up by domain.
        assertEquals("On", value("d.example".hashCode()));
        click(0);
        // Choice 1 on the global row clears isUserAgentDefault. The settings list then shows "Off"
        // for row 5 after going back twice.
        choose(1);
        assertFalse(settings.getSettings().isUserAgentDefault());
        // Clicking a listed site opens the per-site page for that domain, as its header title
        // shows.
        click(2);
        assertEquals("Own settings for d.example", title(0));
        back();
        back();
        assertEquals("Off", value(5));
    }

    @Test
    public void vibrationShowsOffUntilItIsSetToAuto() {
        shell.openPage(SettingsFragment.class, null);
        // Vibration reads "Off" both in the list and on its page until choice 0 sets isVibrate,
        // after which the list shows "Auto".
        assertEquals("Off", value(10));
        click(row(10));
        assertEquals("Off", value(0));
        click(0);
        choose(0);
        assertTrue(settings.getSettings().isVibrate());
        back();
        assertEquals("Auto", value(10));
    }

    @Test
    public void menuItem29SetsTheDefaultAndTheSitesTextSizes() {
        // The text-size page puts its SeekBar in the holder at position 0.
        shell.onMenuResult(29, 1);
        SeekBar bar = find(holder(0), SeekBar.class);
        bar.setProgress(14);
        // setProgress alone doesn't call onStopTrackingTouch, and the page saves only from that
        // callback, so the test invokes it by hand. Progress 14 gives 120.
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        assertEquals(120, settings.getTextSize());
        click(1);
        assertFalse(settings.isTextSizeOverride());
        click(2);
        // A mixed-case URL with a path is reduced to the lower-case host "example.com" before the
        // size is stored.
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), EditText.class)
                .setText("https://Example.COM/a");
        clickButton(OK);
        // Progress 16 in the site's dialog stores 130, so across these values each step adds 5
        // percent.
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), SeekBar.class).setProgress(16);
        clickButton(OK);
        assertEquals(130, store.load("example.com").resolveTextSize(0));
        assertEquals("130%", value("example.com".hashCode()));
        // Position 4 is the new site's row. NEGATIVE deletes it, which leaves 3 items and no
        // snapshot.
        click(4);
        clickButton(NEGATIVE);
        assertNull(store.getSnapshot("example.com", true));
        assertEquals(3, items().size());
    }

    @Test
    public void siteRulesListAllowedBeforeBlockedAndDeleteRules() {
        shell.openPage(SiteRulesFragment.class, null);
        // The typed "Ads.Example" is stored lower-cased. Position 3 is its row, and choice 0 moves
        // it to the allowed group.
        addRule("Ads.Example");
        click(3);
        choose(0);
        addRule("x.example");
        // From position 2 the list holds section titles followed by their domains, with allowed
        // rules before blocked ones.
        assertEquals(Arrays.asList("Allowed", "ads.example", "Blocked", "x.example"), texts(2));
        assertTrue(store.load("ads.example").javaScriptOn(false));
        click(3);
        // Deleting a rule removes its JavaScript value and drops the domain from the store.
        clickButton(NEGATIVE);
        assertEquals(Arrays.asList("Blocked", "x.example"), texts(2));
        assertFalse(store.load("ads.example").hasJavaScript());
        assertFalse(store.getDomains().contains("ads.example"));
        // Once the global JavaScript switch is off, the remaining rule is listed under "Sites"
        // instead of "Blocked".
        click(0);
        assertFalse(settings.getSettings().isJavaScriptOn());
        assertEquals(Arrays.asList("Sites", "x.example"), texts(2));
    }

    // Helpers: the page on top, its list rows and the dialog it shows.

    private void addRule(String domain) {
        // Position 1 on the rules page is the row that opens the add dialog.
        click(1);
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), EditText.class).setText(domain);
        clickButton(OK);
    }

    private void open(Bundle args) {
        shell.openPage(DomainSettingsFragment.class, args);
    }

    private Fragment top() {
        // Idling the main looper commits pending fragment transactions and delivers results before
        // the lookup. The other helpers call this after each action for that reason.
        shadowOf(Looper.getMainLooper()).idle();
        return shell.getSupportFragmentManager().findFragmentById(Shell.PAGE_CONTAINER);
    }

    private void back() {
        shell.onBackPressed();
        top();
    }

    private RecyclerView list() {
        RecyclerView list = find(top().requireView(), RecyclerView.class);
        // An exact 1080 by 20000 size is tall enough for every row to get a bound holder, so
        // holder(position) works for any position.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 20000);
        return list;
    }

    private List<Object> items() {
        return ((MultiTypeAdapter) list().getAdapter()).getItems();
    }

    private View holder(int position) {
        return list().findViewHolderForAdapterPosition(position).itemView;
    }

    private void click(int position) {
        holder(position).performClick();
        top();
    }

    /**
     * Returns the adapter position of the first ValueItem with the given id, or -1 when none
     * matches. value() then fails on get(-1).
     */
    private int row(int id) {
        List<Object> items = items();
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i) instanceof ValueItem && ((ValueItem) items.get(i)).getId() == id) {
                return i;
            }
        }
        return -1;
    }

    private String value(int id) {
        return ((ValueItem) items().get(row(id))).getSummary();
    }

    private String title(int position) {
        return ((android.widget.TextView) holder(position).findViewById(android.R.id.title))
                .getText().toString();
    }

    private List<String> texts(int from) {
        List<String> texts = new java.util.ArrayList<>();
        // Assumes every item from the given position on is a SectionItem or a ValueItem. Any other
        // type throws ClassCastException.
        for (Object item : items().subList(from, items().size())) {
            texts.add(item instanceof SectionItem ? ((SectionItem) item).getTitle()
                    : ((ValueItem) item).getTitle());
        }
        return texts;
    }

    private void choose(int position) {
        ListView choices = ShadowDialog.getLatestDialog().findViewById(R.id.id0081);
        // The click goes straight to the dialog's ListView with a null view and the position
        // reused as the id.
        choices.performItemClick(null, position, position);
        top();
    }

    private void clickButton(int id) {
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
        top();
    }

    private void clickToolbarItem() {
        ToolbarMenu toolbar = find(top().requireView(), ToolbarMenu.class);
        // The last child of the toolbar is the action the test needs.
        toolbar.getChildAt(toolbar.getChildCount() - 1).performClick();
    }

    /**
     * Depth-first and pre-order: the view itself is tested first, then each child subtree in
     * order. Returns the first match, or null.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}

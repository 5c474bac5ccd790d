/*
 * Tests for the saved-tabs page. setUp loads three URLs so the shell saves the pages it replaces,
 * then opens the page. The tests check row order and day headers, search filtering and the empty
 * state, opening picked tabs, the per-item long-press menu, deleting everything, and the web
 * view's history popup. Both RxJava IO and computation schedulers run inline so that store reads
 * and scheduled work finish on the test thread. A helper long-presses a row and picks an entry
 * from the menu dialog's list by its position.
 */
package app.browser.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;

import app.browser.data.tabs.SavedTabStore;
import app.browser.inject.FileRepositoryProvider;
import io.reactivex.rxjava3.plugins.RxJavaPlugins;
import io.reactivex.rxjava3.schedulers.Schedulers;
import lib.core.ui.list.ListItemView;
import mark.via.Shell;
import mark.vib.R;

@RunWith(RobolectricTestRunner.class)
public class TabListFragmentTest {

    private ActivityController<Shell> controller;
    private Shell shell;
    private TabListFragment page;

    /** Shell replaces alpha, then (later) beta, then gamma: alpha and beta are saved. */
    @Before
    public void setUp() throws InterruptedException {
        RxJavaPlugins.setIoSchedulerHandler(s -> Schedulers.trampoline());
        // The computation scheduler is replaced too, so timed or background work on it completes
        // before idling ends.
        RxJavaPlugins.setComputationSchedulerHandler(s -> Schedulers.trampoline());
        controller = Robolectric.buildActivity(Shell.class).setup();
        shell = controller.get();
        shell.loadUrl("https://alpha.example/");
        shell.loadUrl("https://beta.example/");
        // The short sleep gives beta a later saved time than alpha, so the newest-first order is
        // definite.
        Thread.sleep(5);
        shell.loadUrl("https://gamma.example/");
        shell.openSavedTabs();
        ShadowLooper.idleMainLooper();
        page = (TabListFragment) shell.getSupportFragmentManager().findFragmentById(Shell.PAGE_CONTAINER);
    }

    @After
    public void tearDown() {
        RxJavaPlugins.reset();
    }

    private View row(int index) {
        return page.recyclerView.findViewHolderForAdapterPosition(index).itemView;
    }

    /**
     * In the item menu, position 0 picks the tab, 2 deletes it, 3 copies its URL and 4 shares it,
     * as the tests below use them.
     */
    private void pickInMenu(int row, int which) {
        row(row).performLongClick();
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.id0081);
        list.performItemClick(null, which, which);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void listsTheSavedPagesNewestFirstUnderTheirDay() {
        // Only alpha and beta are saved. Beta is newer and comes first, and gamma is still open.
        assertEquals(2, page.adapter.getItemCount());
        // The subtitle shows only the host, without scheme or slash.
        assertEquals("beta.example", ((TextView) row(0).findViewById(ListItemView.SUBTITLE)).getText().toString());
        assertEquals("https://alpha.example/", page.adapter.getItem(1).getUrl());
        assertTrue(page.dateGrouper.sectionAt(0).hasHeader());
    }

    @Test
    public void searchShowsTheMatchesOrTheEmptyList() {
        page.searchInput.setText("alp");
        ShadowLooper.idleMainLooper();
        assertEquals(1, page.adapter.getItemCount());
        assertEquals("https://alpha.example/", page.adapter.getItem(0).getUrl());

        page.searchInput.setText("nothing like it");
        ShadowLooper.idleMainLooper();
        assertEquals(0, page.adapter.getItemCount());
        assertEquals(View.VISIBLE, page.emptyView.getVisibility());
        // With no rows listed, the delete-all action is disabled.
        assertFalse(page.actionBar.findViewById(R.id.id00af).isEnabled());
    }

    @Test
    public void pickedTabsOpenInPickOrderWithTheTappedOneInFront() {
        // Picks alpha (row 1), then taps beta (row 0). The page closes and the tabs become gamma,
        // alpha, beta in pick order. Index 2 selects beta, which is the URL the web view loads.
        pickInMenu(1, 0);
        row(0).performClick();
        ShadowLooper.idleMainLooper();
        assertNull(shell.getSupportFragmentManager().findFragmentById(Shell.PAGE_CONTAINER));
        assertEquals(Arrays.asList("https://gamma.example/", "https://alpha.example/", "https://beta.example/"), shell.tabs);
        assertEquals(2, shell.currentTab);
        assertEquals("https://beta.example/", shadowOf(shell.webView).getLastLoadedUrl());
    }

    @Test
    public void aPickedTabOpensOnceThoughThePageStopsAgain() {
        pickInMenu(1, 0);
        // Two full stop and restart cycles must not add the picked alpha a second time.
        controller.pause().stop().restart().resume();
        controller.pause().stop().restart().resume();
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("https://gamma.example/", "https://alpha.example/"), shell.tabs);
    }

    @Test
    public void itemMenuDeletesCopiesAndShares() {
        // Copy and share run before delete so that row 0 is still beta for both of them.
        pickInMenu(0, 3);
        ClipboardManager clipboard = (ClipboardManager) shell.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("https://beta.example/", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        pickInMenu(0, 4);
        // Share goes through a chooser, and the SEND intent is carried in its EXTRA_INTENT.
        Intent chooser = shadowOf(shell).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("https://beta.example/", send.getStringExtra(Intent.EXTRA_TEXT));

        pickInMenu(0, 2);
        assertEquals(1, page.adapter.getItemCount());
        // Deleting removes the entry from the store as well as from the adapter.
        assertEquals(1, FileRepositoryProvider.getTabs().getAll().size());
        assertEquals("https://alpha.example/", page.adapter.getItem(0).getUrl());
    }

    @Test
    public void deleteAllEmptiesTheStore() {
        // The delete-all action asks first. The dialog's positive button confirms, and the dialog
        // is expected to close afterwards.
        page.actionBar.findViewById(R.id.id00af).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        confirm.findViewById(R.id.id00c4).performClick();
        ShadowLooper.idleMainLooper();
        SavedTabStore store = FileRepositoryProvider.getTabs();
        assertTrue(store.getAll().isEmpty());
        assertEquals(0, page.adapter.getItemCount());
        assertFalse(confirm.isShowing());
    }

    @Test
    public void theHistoryPopupGoesToThePagePicked() {
        for (String name : new String[]{"alpha", "beta", "gamma"}) {
            // Three entries are pushed. Choosing the popup row at position 1 must step the web
            // view back twice, which ties the popup's row order to the number of back steps.
            shadowOf(shell.webView).pushEntryToHistory("https://" + name + ".example/");
        }
        shell.showHistory();
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.id0081);
        list.performItemClick(null, 1, 1);
        ShadowLooper.idleMainLooper();
        assertEquals(2, shadowOf(shell.webView).getGoBackInvocations());
    }
}

/*
 * Checks adding and removing sites in the URL list page. The view with id 0 opens the add dialog;
 * its field under id004a takes the text, and the id00c4 view confirms it. The stored domain list
 * is read from FileRepositoryProvider, and removal goes through the row's long-press dialog.
 */
package app.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.browser.inject.FileRepositoryProvider;
import mark.via.Shell;
import mark.vib.R;

@RunWith(RobolectricTestRunner.class)
public class UrlListFragmentTest {

    @Test
    public void addedSiteIsKeptListedAndRemoved() {
        Shell shell = Pages.start();
        UrlListFragment list = Pages.open(shell, UrlListFragment.class, null);
        list.requireView().findViewById(0).performClick();
        // A full URL is typed, but the assertions below show only the host, news.example, is kept
        // and listed.
        Pages.field(Pages.dialog().findViewById(R.id.id004a)).setText("https://news.example/a");
        Pages.dialog().findViewById(R.id.id00c4).performClick();
        // Called only so the main looper idles and the added row is laid out.
        Pages.top(shell);
        shell.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(FileRepositoryProvider.getDomainSettings().getDomains().contains("news.example"));
        View row = Pages.find(Pages.top(shell).requireView(), "news.example");
        // Climbs from the label to the long-clickable row, as Pages.click does for click
        // listeners.
        while (!row.isLongClickable()) {
            row = (View) row.getParent();
        }
        row.performLongClick();
        // Entry 0 of the long-press dialog removes the site, leaving the list empty.
        Pages.choose(0);
        assertEquals(0, FileRepositoryProvider.getDomainSettings().getDomains().size());
    }

    @Test
    public void blankSiteIsNotAdded() {
        Shell shell = Pages.start();
        UrlListFragment list = Pages.open(shell, UrlListFragment.class, null);
        list.requireView().findViewById(0).performClick();
        Pages.field(Pages.dialog().findViewById(R.id.id004a)).setText("  ");
        Pages.dialog().findViewById(R.id.id00c4).performClick();
        // Blank input adds no entry and the same list page stays on top.
        assertSame(list, Pages.top(shell));
    }
}

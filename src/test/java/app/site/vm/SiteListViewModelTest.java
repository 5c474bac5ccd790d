/*
 * Robolectric test of SiteListViewModel against the real site store. One site row is written
 * straight into the store's SQLite database. The model is then driven through address changes,
 * group parsing, rule adding and enabling, with the main looper idled after each step that posts
 * results. The io scheduler is trampolined so store reads finish before idling.
 */
package app.site.vm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;

import app.browser.inject.FileRepositoryProvider;
import io.reactivex.rxjava3.plugins.RxJavaPlugins;
import io.reactivex.rxjava3.schedulers.Schedulers;
import mark.via.Shell;

@RunWith(RobolectricTestRunner.class)
public class SiteListViewModelTest {

    @Test
    public void groupsAndWildcardRulesOfTheCurrentSite() {
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> Schedulers.trampoline());
        Shell shell = Robolectric.buildActivity(Shell.class).setup().get();
        FileRepositoryProvider.getSiteStore().getSites("");
        SQLiteDatabase db = shell.openOrCreateDatabase("sites.db", 0, null);
        // Site 7 in group news; its fourth column is read back as the allowed rules, and, as the
        // first assert shows, addresses matching the fifth are turned away.
        db.execSQL("INSERT INTO sites VALUES (7, 'news', 1, 'https://a.example/*', '*/private')");
        db.close();
        SiteListViewModel model = new SiteListViewModel();
        // The empty group is dropped, and the names within a group come back sorted: y, x becomes
        // x, y.
        model.parseGroups("{\"news\":[\"y\",\"x\"],\"empty\":[]}");
        model.setUrl("https://a.example/private");
        idle();
        assertTrue(model.sites.getValue().isEmpty());
        model.setUrl("https://a.example/page");
        idle();
        model.setCurrentSite(model.sites.getValue().get(0));
        idle();
        assertEquals(Collections.singletonMap("news", Arrays.asList("x", "y")), model.getGroups().getValue());
        assertEquals(Arrays.asList("x", "y"), model.getCurrentGroup());
        model.setUrl("http://c.example:8080/x");
        assertTrue(model.addWildcardRule());
        assertEquals("https://a.example/*\nhttp://c.example/*",
                FileRepositoryProvider.getSiteStore().getRule(7).getAllowedRules());
        model.toggleEnabled();
        // With the added rule the store finds site 7 for the new host, and toggling has switched
        // it off.
        assertFalse(FileRepositoryProvider.getSiteStore().getSites("http://c.example/").get(0).isEnabled());
        RxJavaPlugins.reset();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}

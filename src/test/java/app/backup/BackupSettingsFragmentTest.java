package app.backup;

import static mark.via.Pages.idle;
import static mark.via.Pages.tap;
import static mark.via.Pages.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import app.browser.data.backup.BackupHelper;
import app.browser.common.util.IntentUtils;
import app.browser.core.UserScripts;
import app.browser.inject.FileRepositoryProvider;
import app.core.data.settings.AppSettingsHolder;
import app.files.browse.ImportExportFragment;
import app.files.data.model.FileItem;
import app.main.data.bookmarks.BookmarkRepository;
import app.main.ui.settings.HomePageStore;
import mark.via.Pages;
import mark.via.Shell;
import mark.via.stub.DeviceCredentials;
import mark.vib.R;

@RunWith(RobolectricTestRunner.class)
public class BackupSettingsFragmentTest {

    private Shell shell;
    private AppSettingsHolder settings;
    private BookmarkRepository bookmarks;

    @Before
    public void setUp() {
        shell = Pages.start();
        settings = FileRepositoryProvider.getSettings();
        bookmarks = FileRepositoryProvider.getBookmarks();
        shell.openPage(BackupSettingsFragment.class, null);
        idle();
    }

    @After
    public void tearDown() {
        DeviceCredentials.answer = null;
    }

    private Fragment top() {
        return shell.getSupportFragmentManager().findFragmentById(Shell.PAGE_CONTAINER);
    }

    private RecyclerView list() {
        return Pages.find(top().getView(), RecyclerView.class);
    }

    private void row(int title) {
        View row = Pages.row(list(), shell.getString(title));
        assertNotNull(shell.getString(title), row);
        row.performClick();
        idle();
    }

    private String summary(int title) {
        return ((android.widget.TextView) Pages.row(list(), shell.getString(title))
                .findViewById(android.R.id.summary)).getText().toString();
    }

    /** Answers the file picker the page launched with this file. */
    private void pick(File file) {
        shadowOf(shell).receiveResult(shadowOf(shell).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    @Test
    public void rowsShowTheSettingsAndChoicesStoreThem() {
        assertEquals(shell.getString(R.string.str016d), summary(R.string.str01ca));
        row(R.string.str0194);
        tap("Blank page");
        assertEquals("about:blank", settings.getHomePageUrl());
        assertEquals("Blank page", summary(R.string.str0194));
        row(R.string.str0194);
        tap("Custom URL");
        Pages.fields().get(0).setText("example.org/start");
        tap(shell.getString(android.R.string.ok));
        assertEquals("http://example.org/start", summary(R.string.str0194));

        row(R.string.str024c);
        tap("Portrait");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, shell.getRequestedOrientation());
        row(R.string.str029c);
        tap("Restore all tabs");
        assertEquals(1, settings.getRestoreMode());
        row(R.string.str02dd);
        assertTrue(settings.getThemeSpec().isDarken());
        row(R.string.str0151);
        tap(shell.getString(R.string.str026e));
        assertEquals("", settings.getPlayerPackage());
        row(R.string.str0049);
        tap(shell.getString(R.string.str0012));
        assertEquals("", settings.getStorageOption());
    }

    @Test
    public void theDownloadFolderIsPickedAndReset() {
        row(R.string.str0108);
        Uri tree = Uri.parse("content://com.android.externalstorage.documents/tree/primary%3ADocs");
        shadowOf(shell).receiveResult(shadowOf(shell).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().setData(tree));
        assertEquals(tree.toString(), settings.getDownloadFolder());
        row(R.string.str0108);
        tap(shell.getString(R.string.str0012));
        assertEquals("Download", settings.getDownloadFolder());
    }

    @Test
    public void aNewLanguageOffersARestart() {
        row(R.string.str01ca);
        List<android.widget.EditText> none = Pages.fields();
        assertTrue(none.isEmpty());
        android.widget.AdapterView<?> languages = Pages.find(Pages.dialog().getWindow().getDecorView(),
                android.widget.AdapterView.class);
        assertTrue(languages.getCount() > 1);
        languages.performItemClick(null, 1, 1);
        idle();
        assertFalse(settings.getLanguage().isEmpty());
        assertNotNull(Pages.find(Pages.dialog().getWindow().getDecorView(), shell.getString(R.string.str00c4)));
    }

    @Test
    public void rowsOpenTheirPages() {
        int[] rows = {R.string.str0306, R.string.str004b, R.string.str007b, R.string.str02e2,
                R.string.str025e, R.string.str0024, R.string.str027f, R.string.str03ae,
                R.string.str00ce, R.string.str00cd, R.string.str02c1, R.string.str005d,
                R.string.str0170, R.string.str02d2};
        Class<?>[] pages = {GeneralSettingsFragment.class, DisplaySettingsFragment.class,
                app.subscriptions.SubscriptionsFragment.class, app.domain.settings.SettingsFragment.class,
                ImportExportFragment.class, PrivacySettingsFragment.class, ContentSettingsFragment.class,
                SettingsFragment.class, app.browser.menu.MenuEditFragment.class,
                app.browser.menu.MenuSelectFragment.class, ToolbarSettingsFragment.class,
                app.main.gestures.GestureSettingsFragment.class, ProxySettingsFragment.class,
                InfoFragment.class};
        for (int i = 0; i < rows.length; i++) {
            row(rows[i]);
            assertEquals(pages[i], top().getClass());
            settings.setProxy("proxy.lan:" + i);
            shell.getSupportFragmentManager().popBackStack();
            idle();
            assertEquals("proxy.lan:" + i, summary(R.string.str0170));
        }
    }

    @Test
    public void syncNeedsAnAccountStatisticsShowThePolicyAndResetClearsTheSettings() {
        row(R.string.str009e);
        assertEquals(shell.getString(R.string.str03d7), ShadowToast.getTextOfLatestToast());
        row(R.string.str02cc);
        assertEquals(settings.getServer().getPolicyUrl(), shadowOf(shell).getNextStartedActivity().getDataString());
        settings.setRestoreMode(2);
        row(R.string.str009f);
        tap(shell.getString(android.R.string.ok));
        assertEquals(0, settings.getRestoreMode());
    }

    @Test
    public void bookmarksGoToAFileAndComeBack() throws Exception {
        bookmarks.addBookmark("Home", "https://home.example/", bookmarks.addFolder("News", ""));
        File file = File.createTempFile("bookmarks", ".html");
        row(R.string.str01a6);
        tap(shell.getString(R.string.str0148));
        pick(file);
        waitFor(() -> shell.getString(R.string.str0085).equals(ShadowToast.getTextOfLatestToast()));
        row(R.string.str01a6);
        tap(shell.getString(R.string.str01a1));
        pick(file);
        waitFor(() -> bookmarks.getBookmarks().size() == 2);
        assertEquals(2, bookmarks.getFolders().size());
    }

    /** Backs up everything (with saved passwords: under this password) and returns the file. */
    private File backUp(String password) throws Exception {
        File file = File.createTempFile("backup", ".zip");
        row(R.string.str014a);
        tap(shell.getString(R.string.str0263));
        tap(shell.getString(android.R.string.ok));
        if (password != null) {
            waitFor(() -> Pages.dialog().isShowing() && !Pages.fields().isEmpty());
            Pages.fields().get(0).setText(password);
            tap(shell.getString(android.R.string.ok));
        }
        ShadowToast.reset();
        pick(file);
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        return file;
    }

    /** Restores the file, typing this password when asked; returns the message shown. */
    private String restore(File file, String password) {
        ShadowToast.reset();
        row(R.string.str01a2);
        pick(file);
        if (password != null) {
            Pages.fields().get(0).setText(password);
            tap(shell.getString(android.R.string.ok));
        }
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void aBackupWithAPasswordRestoresOnlyWithIt() throws Exception {
        DeviceCredentials.answer = true;
        bookmarks.addBookmark("Home", "https://home.example/", "");
        FileItem item = new FileItem();
        item.setId("1");
        item.setDomain("mail.example");
        item.setUser("ann");
        item.setPassword("secret");
        FileRepositoryProvider.getFileRepository().insert(item);
        settings.setRestoreMode(2);
        File file = backUp("pw");

        settings.setRestoreMode(0);
        FileRepositoryProvider.getFileRepository().delete("1");
        assertEquals(shell.getString(R.string.str01a3), restore(file, "wrong"));
        assertEquals(0, settings.getRestoreMode());
        assertEquals(shell.getString(R.string.str01a5), restore(file, "pw"));
        assertEquals(2, settings.getRestoreMode());
        assertEquals("secret", FileRepositoryProvider.getFileRepository().getAll().get(0).getPassword());
    }

    @Test
    public void aBackupWithoutAPasswordRestores() throws Exception {
        DeviceCredentials.answer = true;
        bookmarks.addBookmark("Home", "https://home.example/", "");
        HomePageStore home = FileRepositoryProvider.getHomePageStore();
        home.getState().setText("Hi");
        home.apply();
        UserScripts scripts = FileRepositoryProvider.getUserScripts();
        scripts.save("[\"s\"]");
        scripts.reload();
        File file = backUp(null);
        bookmarks.clear();
        home.getState().setText(null);
        home.apply();
        scripts.save("[]");
        scripts.reload();
        assertEquals(shell.getString(R.string.str01a5), restore(file, null));
        assertEquals("Home", bookmarks.getBookmarks().get(0).getTitle());
        assertEquals("Hi", home.getState().getText());
        assertEquals("[\"s\"]", scripts.getText());
    }

    @Test
    public void aPlayerUninstalledSinceItWasChosenGivesWayToTheDefault() throws Exception {
        DeviceCredentials.answer = true;
        Intent probe = IntentUtils.createViewIntent("https://file-examples.com/wp-content/uploads/2017/04/file_example_MP4_480_1_5MG.mp4", null);
        ResolveInfo player = new ResolveInfo();
        player.activityInfo = new ActivityInfo();
        player.activityInfo.packageName = "org.player";
        player.activityInfo.name = "org.player.Play";
        player.activityInfo.nonLocalizedLabel = "Player";
        shadowOf(shell.getPackageManager()).addResolveInfoForIntent(probe, player);
        shell.openPage(BackupSettingsFragment.class, null);
        idle();
        row(R.string.str0151);
        tap("Player");
        shadowOf(shell.getPackageManager()).removeResolveInfosForIntent(probe, "org.player");
        assertEquals(shell.getString(R.string.str01a5), restore(backUp(null), null));
        assertEquals(shell.getString(R.string.str026e), summary(R.string.str0151));
    }

    @Test
    public void theOldTextFormatIsReadAndADamagedFileIsReported() throws Exception {
        settings.setRestoreMode(2);
        settings.setOrientation(4);
        String text = new org.json.JSONObject(BackupHelper.export(settings, bookmarks,
                FileRepositoryProvider.getHistory(), FileRepositoryProvider.getPrefsStore(),
                FileRepositoryProvider.getUserScripts(), bookmarks, true)).toString();
        settings.setRestoreMode(0);
        settings.setOrientation(1);
        File old = File.createTempFile("backup", ".txt");
        try (FileOutputStream out = new FileOutputStream(old)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(shell.getString(R.string.str01a5), restore(old, null));
        assertEquals(2, settings.getRestoreMode());
        // Restored settings are read again: the screen turns as the restored orientation says.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, shell.getRequestedOrientation());

        File damaged = File.createTempFile("backup", ".zip");
        try (FileOutputStream out = new FileOutputStream(damaged)) {
            out.write("not a zip".getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(shell.getString(R.string.str01a3), restore(damaged, null));
    }
}

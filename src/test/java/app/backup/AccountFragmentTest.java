package app.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.core.util.Pair;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.function.BooleanSupplier;

import app.browser.account.AccountSettingsFragment;
import app.browser.data.model.BookmarkItem;
import app.browser.inject.FileRepositoryProvider;
import app.core.data.settings.AppSettingsHolder;
import mark.via.Shell;
import mark.via.stub.SyncServerStub;
import mark.vib.R;

@RunWith(RobolectricTestRunner.class)
public class AccountFragmentTest {

    private final SyncServerStub server = startServer();
    private final Shell shell = Pages.start();
    private final AppSettingsHolder account = FileRepositoryProvider.getSettings();
    private final AccountSettingsFragment page = Pages.open(shell, AccountSettingsFragment.class, null);

    private static SyncServerStub startServer() {
        try {
            SyncServerStub server = SyncServerStub.start(0);
            server.addAccount("ann", "secret");
            RuntimeEnvironment.getApplication().getSharedPreferences("settings", Context.MODE_PRIVATE)
                    .edit().putString(AppSettingsHolder.KEY_SERVER_URL, server.getUrl()).commit();
            return server;
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private void click(int textRes) {
        Pages.click(page.requireView(), shell.getString(textRes));
    }

    /** Presses the confirming (neutral) button of the open dialog, typing the text first. */
    private void confirm(String text) {
        if (text != null) {
            Pages.field(Pages.dialog().findViewById(R.id.id004a)).setText(text);
        }
        Pages.dialog().findViewById(R.id.id00c4).performClick();
    }

    private static void waitFor(BooleanSupplier done) {
        mark.via.Pages.waitFor(done);
    }

    private void logIn(String name, String password) throws InterruptedException {
        click(R.string.str03d7);
        AlertDialog login = (AlertDialog) Pages.dialog();
        ViewGroup fields = (ViewGroup) Pages.field(login.findViewById(android.R.id.custom)).getParent();
        ((EditText) fields.getChildAt(0)).setText(name);
        ((EditText) fields.getChildAt(1)).setText(password);
        login.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void logsInUploadsDownloadsAndDeletes() throws Exception {
        logIn("ann", "secret");
        waitFor(account::isLoggedIn);
        FileRepositoryProvider.getBookmarks().importAll(new Pair<>(Collections.emptyList(),
                Collections.singletonList(new BookmarkItem(null, "Docs", "https://docs.example/", ""))));
        click(R.string.a01);
        confirm(null);
        waitFor(() -> Pages.find(Pages.dialog().getWindow().getDecorView(),
                shell.getString(R.string.str03d3)) != null);
        assertTrue(server.getData("ann").containsKey("bookmark"));
        FileRepositoryProvider.getBookmarks().clear();
        click(R.string.a00);
        confirm(null);
        waitFor(() -> FileRepositoryProvider.getBookmarks().findByUrl("https://docs.example/") != null);
        click(R.string.str00dc);
        confirm("wrong");
        assertEquals(shell.getString(R.string.a0r), ShadowToast.getTextOfLatestToast());
        assertTrue(account.isLoggedIn());
        click(R.string.str00dc);
        confirm("secret");
        waitFor(() -> server.getData("ann").isEmpty());
        assertFalse(account.isLoggedIn());
    }

    @Test
    public void refusesEmptyFieldsAndUnknownAccounts() throws Exception {
        logIn("", "secret");
        assertEquals(shell.getString(R.string.str0127), ShadowToast.getTextOfLatestToast());
        logIn("bob", "secret");
        waitFor(() -> shell.getString(R.string.a0r).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(account.isLoggedIn());
    }

    @Test
    public void logOutAndServerChangeEndTheSession() throws Exception {
        logIn("ann", "secret");
        waitFor(account::isLoggedIn);
        Pages.click(page.requireView(), "ann");
        confirm(null);
        assertFalse(account.isLoggedIn());
        logIn("ann", "secret");
        waitFor(account::isLoggedIn);
        click(R.string.str00ad);
        Pages.choose(1);
        assertFalse(account.isLoggedIn());
        assertEquals(1, account.getServerIndex());
    }
}

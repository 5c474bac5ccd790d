/*
 * Robolectric tests for the service editor page, opened either directly or through the assistant,
 * all inside the shell's page container. Each test types into the editor's fields, triggers
 * toolbar actions, and then checks the stored providers, the open page or the dialog shown. The
 * shell, the test server and the waiting helpers come from AssistantTestBase. Saving closes the
 * page, so `page() == null` marks a finished save. A page still open after a save or a back press
 * means the editor kept its entries.
 */
package app.prompt;

import static mark.via.Pages.dialog;
import static mark.via.Pages.find;
import static mark.via.Pages.idle;
import static mark.via.Pages.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import app.browser.inject.FileRepositoryProvider;
import app.chat.ui.AssistantTestBase;
import app.core.ai.provider.ItemRepository;
import app.core.ai.provider.Provider;
import mark.via.Shell;
import mark.vib.R;

@RunWith(RobolectricTestRunner.class)
public class ProviderEditTest extends AssistantTestBase {

    /**
     * Returns whatever fragment sits in the page container, cast to the editor; it is null once
     * the editor has closed, which is what the save tests wait for.
     */
    private ProviderEditFragment page() {
        return (ProviderEditFragment) shell.getSupportFragmentManager()
                .findFragmentById(Shell.PAGE_CONTAINER);
    }

    /**
     * True only when a dialog is up and some view in its window shows the given string; the null
     * check comes first, so polling before the dialog appears just returns false.
     */
    private boolean shows(int text) {
        return dialog() != null
                && find(dialog().getWindow().getDecorView(), shell.getString(text)) != null;
    }

    private ProviderEditFragment openNew() {
        shell.openPage(ProviderEditFragment.class, null);
        idle();
        return page();
    }

    /**
     * Gives the editor a complete entry with one model, "echo", so the save and connection tests
     * only vary the address and the key.
     */
    private void fill(ProviderEditFragment editor, String url, String key) {
        editor.nameInput.setText("Local");
        editor.urlInput.setText(url);
        editor.keyInput.setText(key);
        editor.modelInput.setText("echo");
        editor.addModel();
    }

    @Test
    public void builtInServiceFromTheAssistantIsSavedWithTheKey() throws Exception {
        // Sending a message with no stored service opens the editor; its name is filled in later,
        // hence the wait before reading it.
        send(chat(openAssistant()), "hi");
        ProviderEditFragment editor = page();
        waitUntil(() -> editor.nameInput.length() > 0);
        assertEquals("OpenAI", editor.nameInput.getText().toString());
        assertEquals(View.VISIBLE, editor.helpLink.getVisibility());
        // The address is typed with the endpoint path, yet the saved address equals the bare
        // server base, so the editor strips that suffix before storing.
        editor.urlInput.setText(server.baseUrl() + "/chat/completions");
        editor.keyInput.setText("key");
        find(editor.toolbar, shell.getString(R.string.str002e)).performClick();
        waitUntil(() -> page() == null);
        Provider saved = FileRepositoryProvider.getProviders().getAll().get(0);
        assertEquals(server.baseUrl(), saved.getUrl());
        // No model was typed, so the single stored model is the preset's default.
        assertEquals(Arrays.asList("gpt-4o-mini"), saved.getModels());
        assertNotNull(saved.getId());
    }

    @Test
    public void helpLinkOpensTheKeyPage() throws Exception {
        shell.openPage(ProviderEditFragment.class, ProviderEditFragment.createArgs("openai"));
        idle();
        waitUntil(() -> page().helpLink.getVisibility() == View.VISIBLE);
        page().helpLink.performClick();
        assertEquals("https://platform.openai.com/api-keys",
                shadowOf(shell).getNextStartedActivity().getDataString());
    }

    @Test
    public void modelsAreAddedOnceAndRemoved() {
        ProviderEditFragment editor = openNew();
        fill(editor, "u", "k");
        // "echo" is already in the list from fill, so this add must not duplicate it; the list
        // ends as echo, large.
        editor.modelInput.setText("echo");
        editor.addModel();
        editor.modelInput.setText("large");
        editor.addModel();
        assertEquals(Arrays.asList("echo", "large"), editor.models);
        // Measuring and laying out the list makes it create its row views; without this
        // getChildAt(0) has nothing to click.
        editor.modelList.measure(0, 0);
        editor.modelList.layout(0, 0, 500, 1000);
        editor.modelList.getChildAt(0).findViewById(android.R.id.closeButton).performClick();
        assertEquals(Arrays.asList("large"), editor.models);
    }

    @Test
    public void connectionTestReportsSuccessWithTheEndpointInTheUrl() throws Exception {
        ProviderEditFragment editor = openNew();
        fill(editor, server.baseUrl() + "/chat/completions", "key");
        find(editor.toolbar, shell.getString(R.string.a02)).performClick();
        waitUntil(() -> shows(R.string.a03));
        assertTrue(shows(R.string.a03));
    }

    @Test
    public void connectionTestWithAWrongKeyFails() throws Exception {
        ProviderEditFragment editor = openNew();
        // The test server is expected to reject this key, so the failure text, not the success
        // text, must appear.
        fill(editor, server.baseUrl(), "wrong");
        editor.testConnection();
        waitUntil(() -> shows(R.string.a04));
        assertTrue(shows(R.string.a04));
    }

    @Test
    public void leavingWithEditsAsksAndCancelDropsThem() {
        ProviderEditFragment editor = openNew();
        editor.nameInput.setText("Draft");
        // With an unsaved name, the back press must leave the editor open behind a dialog rather
        // than close it.
        shell.getOnBackPressedDispatcher().onBackPressed();
        idle();
        assertEquals(editor, page());
        tap(shell.getString(android.R.string.cancel));
        assertNull(page());
        assertTrue(FileRepositoryProvider.getProviders().getAll().isEmpty());
    }

    @Test
    public void aNewServiceWhoseWriteFailedIsAddedOnTheNextSave() throws Exception {
        ProviderEditFragment editor = openNew();
        fill(editor, server.baseUrl(), "key");
        // A one-element array lets the anonymous repository flip the flag; only the first add
        // throws, and later adds reach the real store.
        boolean[] failed = {false};
        editor.store = new ItemRepository(shell) {
            @Override
            public Boolean add(Provider provider) {
                if (!failed[0]) {
                    failed[0] = true;
                    throw new IllegalStateException("disk full");
                }
                return super.add(provider);
            }
        };
        View save = find(editor.toolbar, shell.getString(R.string.str002e));
        save.performClick();
        // Waits until the failed save has fully finished, so the second click starts a fresh save.
        waitUntil(() -> failed[0] && !editor.saving);
        // After the failed write the editor stays open with its entries, and the retry then adds
        // the provider instead of losing it.
        assertEquals(editor, page());
        save.performClick();
        waitUntil(() -> page() == null);
        assertEquals("Local", FileRepositoryProvider.getProviders().getAll().get(0).getName());
    }
}

/*
 * Robolectric tests for the prompt template editor, always reached the way a user reaches it. The
 * assistant's template button opens a panel, and a tapped row opens the editor, either for a new
 * template of that row's kind or for a stored one. Tests then type into the title and content
 * fields, press the toolbar's Save, and check the template store, the page container and the field
 * state. A closed editor, `page() == null`, means the save went through.
 */
package app.prompt;

import static mark.via.Pages.find;
import static mark.via.Pages.idle;
import static mark.via.Pages.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.ClipboardManager;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import io.reactivex.rxjava3.plugins.RxJavaPlugins;
import io.reactivex.rxjava3.schedulers.Schedulers;

import app.browser.inject.FileRepositoryProvider;
import app.chat.ui.AssistantTestBase;
import app.core.data.item.ItemRepository;
import app.core.data.item.PromptItem;
import mark.via.Shell;
import mark.vib.R;

@RunWith(RobolectricTestRunner.class)
public class TemplateEditTest extends AssistantTestBase {

    /**
     * Null once the editor has left the page container.
     */
    private TemplateEditFragment page() {
        return (TemplateEditFragment) shell.getSupportFragmentManager()
                .findFragmentById(Shell.PAGE_CONTAINER);
    }

    /** The assistant's template button shows the templates panel; this picks one of its rows. */
    private TemplateEditFragment openFromTheAssistant(String row) {
        list(openAssistant()).templateButton.performClick();
        idle();
        tap(row);
        return page();
    }

    /**
     * Uses the panel row for a new webpage template.
     */
    private TemplateEditFragment openFromTheAssistant() {
        return openFromTheAssistant(shell.getString(R.string.template_new_webpage));
    }

    @Test
    public void newTemplateIsSavedAndTheEditorCloses() throws Exception {
        TemplateEditFragment editor = openFromTheAssistant();
        editor.titleInput.setText("Sum up");
        editor.contentInput.setText("Sum up {{webpage_url}}");
        find(editor.toolbar, "Save").performClick();
        waitUntil(() -> page() == null);
        // get(0) relies on the store starting empty, so the only item is the one just saved.
        PromptItem saved = FileRepositoryProvider.getTemplates().getAll().get(0);
        assertEquals("Sum up", saved.getTitle());
        assertEquals("Sum up {{webpage_url}}", saved.getPreview());
        assertEquals(PromptItem.TYPE_WEBPAGE, saved.getType());
    }

    @Test
    public void aTemplateWhoseWriteFailedStaysOpenAndIsAddedOnTheNextSave() {
        TemplateEditFragment editor = openFromTheAssistant();
        editor.titleInput.setText("Sum up");
        editor.contentInput.setText("Sum up {{webpage_url}}");
        // Counts insert calls: the first returns false without reaching the store because &&
        // short-circuits, and the second inserts for real.
        int[] inserts = {0};
        editor.repository = new ItemRepository(shell) {
            @Override
            public boolean insert(PromptItem item) {
                return ++inserts[0] > 1 && super.insert(item);
            }
        };
        // The save runs on the Rx io scheduler; trampoline makes it run on the test thread inside
        // performClick, so idle() alone settles the outcome. The reset sits in finally so a failed
        // assertion cannot leak the handler into other tests.
        RxJavaPlugins.setIoSchedulerHandler(s -> Schedulers.trampoline());
        try {
            find(editor.toolbar, "Save").performClick();
            idle();
            // A false insert keeps the editor open, and the second Save must still add the item
            // rather than treat it as stored.
            assertEquals(editor, page());
            find(editor.toolbar, "Save").performClick();
            idle();
        } finally {
            RxJavaPlugins.reset();
        }
        assertNull(page());
        assertEquals("Sum up", FileRepositoryProvider.getTemplates().getAll().get(0).getTitle());
    }

    @Test
    public void storedTemplateIsEdited() throws Exception {
        // Stored under a fixed id before the panel opens, so the panel lists it by its title and
        // the edit can be read back with findById.
        PromptItem item = PromptItem.createInput("Ask", "Explain {{input}}");
        item.setId("t1");
        FileRepositoryProvider.getTemplates().insert(item);
        TemplateEditFragment editor = openFromTheAssistant("Ask");
        waitUntil(() -> editor.contentInput.length() > 0);
        // Opening a stored template sets the toolbar title to str0018.
        assertEquals(shell.getString(R.string.str0018), editor.toolbar.getTitle().toString());
        editor.contentInput.setText("Explain simply {{input}}");
        find(editor.toolbar, "Save").performClick();
        waitUntil(() -> page() == null);
        assertEquals("Explain simply {{input}}",
                FileRepositoryProvider.getTemplates().findById("t1").getContent());
    }

    @Test
    public void newInputTemplateFromThePanel() {
        TemplateEditFragment editor = openFromTheAssistant(shell.getString(R.string.template_new_input));
        // The panel row chosen, not anything typed, decides the item's type.
        assertEquals(PromptItem.TYPE_INPUT, editor.currentItem.getType());
    }

    @Test
    public void typingIntoAFieldMarkedTwiceClearsTheMark() {
        TemplateEditFragment editor = openFromTheAssistant();
        // With the title left empty, the two Save presses mark the title field. Typing into it
        // must then remove its background tint, which the assert reads as null.
        editor.contentInput.setText("Sum up");
        find(editor.toolbar, "Save").performClick();
        find(editor.toolbar, "Save").performClick();
        editor.titleInput.setText("Sum");
        assertNull(editor.titleInput.getBackgroundTintList());
    }

    @Test
    public void tappingAPlaceholderCopiesIt() {
        TemplateEditFragment editor = openFromTheAssistant();
        // Measure and layout make the list bind its rows, so the placeholder's text can be found
        // among them.
        editor.variablesList.measure(0, 0);
        editor.variablesList.layout(0, 0, 500, 2000);
        row(find(editor.variablesList, "{{time}}")).performClick();
        ClipboardManager clipboard =
                (ClipboardManager) shell.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("{{time}}", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void leavingWithEditsAsksAndCancelDropsThem() {
        TemplateEditFragment editor = openFromTheAssistant();
        // Leaves an unsaved title, so the back press must ask first instead of closing.
        editor.titleInput.setText("Draft");
        shell.getOnBackPressedDispatcher().onBackPressed();
        idle();
        assertEquals(editor, page());
        tap(shell.getString(android.R.string.cancel));
        assertNull(page());
        assertEquals(0, FileRepositoryProvider.getTemplates().getAll().size());
    }
}

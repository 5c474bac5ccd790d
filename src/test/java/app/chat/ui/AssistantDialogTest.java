package app.chat.ui;

import static mark.via.Pages.find;
import static mark.via.Pages.idle;
import static mark.via.Pages.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.Gravity;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.browser.inject.FileRepositoryProvider;
import app.data.model.Conversation;
import app.prompt.ProviderEditFragment;
import app.prompt.TemplateEditFragment;
import mark.via.Shell;
import mark.vib.R;

@RunWith(RobolectricTestRunner.class)
public class AssistantDialogTest extends AssistantTestBase {

    private void addChats() {
        FileRepositoryProvider.getChats().saveConversation(new Conversation("a", "First", 1));
        FileRepositoryProvider.getChats().saveConversation(new Conversation("b", "Second", 2));
    }

    @Test
    public void menuItemOpensANewChatOnThePageAtTheBottom() {
        PromptDialogFragment dialog = openAssistant();
        assertEquals(1, dialog.pager.getCurrentItem());
        assertTrue(chat(dialog).viewModel.isAttachmentVisible());
        // The page chip reads as the page URL, two spaces and a cross.
        assertTrue(find(chat(dialog).attachmentList, PAGE + "  ×") != null);
        WindowManager.LayoutParams window = dialog.getDialog().getWindow().getAttributes();
        int longer = Math.max(shell.getResources().getDisplayMetrics().widthPixels,
                shell.getResources().getDisplayMetrics().heightPixels);
        // The height is five ninths of the longer screen side, using integer division. For
        // example, 1920 gives 1920/9 = 213, then 213*5 = 1065.
        assertEquals(longer / 9 * 5, window.height);
        assertEquals(Gravity.BOTTOM, window.gravity);
    }

    @Test
    public void listOpensAChatAndStartsANewOne() {
        addChats();
        PromptDialogFragment dialog = openAssistant();
        ((android.view.ViewGroup) chat(dialog).titleView.getParent()).getChildAt(0).performClick();
        idle();
        assertEquals(0, dialog.pager.getCurrentItem());
        SelectableListFragment list = list(dialog);
        assertEquals(2, list.adapter.getItemCount());
        // The RecyclerView is measured and laid out by hand so it creates the row views that find
        // searches.
        list.recyclerView.measure(0, 0);
        list.recyclerView.layout(0, 0, 500, 1000);
        row(find(list.recyclerView, "First")).performClick();
        idle();
        assertEquals(1, dialog.pager.getCurrentItem());
        assertEquals("First", chat(dialog).titleView.getText().toString());
        list.addButton.performClick();
        idle();
        assertEquals("New chat", chat(dialog).titleView.getText().toString());
    }

    @Test
    public void selectedChatsAreDeletedOnceConfirmed() {
        addChats();
        PromptDialogFragment dialog = openAssistant();
        SelectableListFragment list = list(dialog);
        list.recyclerView.measure(0, 0);
        list.recyclerView.layout(0, 0, 500, 1000);
        // A long press starts selection: the count shows 1 and swiping between pages is turned off
        // while selecting.
        row(find(list.recyclerView, "Second")).performLongClick();
        idle();
        assertEquals("1", list.countView.getText().toString());
        assertFalse(dialog.pager.isUserInputEnabled());
        // In selection mode the add button deletes, after an OK confirmation, leaving only
        // "First". Selection then ends and swiping is restored.
        list.addButton.performClick();
        tap(shell.getString(android.R.string.ok));
        assertEquals(1, FileRepositoryProvider.getChats().getConversations().size());
        assertEquals("First", list.viewModel.getItems().getValue().get(0).getTitle());
        assertTrue(dialog.pager.isUserInputEnabled());
    }

    @Test
    public void backOnTheListClosesTheAssistant() {
        PromptDialogFragment dialog = openAssistant();
        SelectableListFragment list = list(dialog);
        // Back on the list page dismisses the whole dialog rather than returning to the chat.
        dialog.getDialog().onBackPressed();
        idle();
        assertFalse(dialog.isAdded());
    }

    @Test
    public void panelButtonOpensTheTemplateEditor() {
        PromptDialogFragment dialog = openAssistant();
        list(dialog).templateButton.performClick();
        idle();
        // Choosing a new webpage template closes the dialog and opens the template editor in the
        // page container.
        tap(shell.getString(R.string.template_new_webpage));
        assertFalse(dialog.isAdded());
        assertTrue(shell.getSupportFragmentManager().findFragmentById(Shell.PAGE_CONTAINER)
                instanceof TemplateEditFragment);
    }

    @Test
    public void sendingWithoutAServiceOpensTheServiceEditor() {
        PromptDialogFragment dialog = openAssistant();
        // No service has been added, so sending opens the service editor instead of making a
        // request.
        send(chat(dialog), "hi");
        assertFalse(dialog.isAdded());
        assertTrue(shell.getSupportFragmentManager().findFragmentById(Shell.PAGE_CONTAINER)
                instanceof ProviderEditFragment);
    }
}

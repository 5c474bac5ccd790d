package app.chat.ui;

import static mark.via.Pages.find;
import static mark.via.Pages.idle;
import static mark.via.Pages.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.concurrent.TimeUnit;

import app.browser.inject.FileRepositoryProvider;
import app.chat.items.ChatMessage;
import app.core.data.item.PromptItem;
import mark.vib.R;

@RunWith(RobolectricTestRunner.class)
public class ChatTest extends AssistantTestBase {

    /**
     * Returns the newest message's text. The list must not be empty.
     */
    private static String last(ChatFragment chat) {
        List<ChatMessage> messages = chat.viewModel.getMessages().getValue();
        return messages.get(messages.size() - 1).getText();
    }

    @Test
    public void promptGetsTheStreamedReplyOfTheService() throws Exception {
        addService("key", "echo");
        ChatFragment chat = chat(openAssistant());
        send(chat, "hello there");
        waitUntil(() -> !chat.viewModel.isRunning());
        assertEquals("echo heard: hello there", last(chat));
        // A new chat takes its title from the first prompt.
        assertEquals("hello there", chat.titleView.getText().toString());
        String id = chat.viewModel.currentId;
        // Both the prompt and the reply are stored under the chat's id, with the reply second.
        assertEquals(2, FileRepositoryProvider.getChats().getMessages(id).size());
        assertEquals("echo heard: hello there",
                FileRepositoryProvider.getChats().getMessages(id).get(1).getText());
    }

    @Test
    public void stopEndsTheReplyHalfWay() throws Exception {
        addService("key", "echo");
        // A 300 ms delay between streamed parts gives the stop tap time to land before the reply
        // finishes.
        server.setPartDelay(300);
        ChatFragment chat = chat(openAssistant());
        send(chat, "one two three four");
        waitUntil(() -> !last(chat).isEmpty());
        assertTrue(chat.viewModel.isRunning());
        // While a reply is running, the send button acts as stop.
        chat.sendButton.performClick();
        String partial = last(chat);
        // Waiting 800 ms, longer than two part delays, then idling shows that no further parts
        // were applied after the stop.
        Thread.sleep(800);
        idle();
        assertFalse(chat.viewModel.isRunning());
        assertEquals(partial, last(chat));
        assertNotEquals("echo heard: one two three four", partial);
    }

    @Test
    public void wrongKeyShowsAFailure() throws Exception {
        addService("wrong", "echo");
        ChatFragment chat = chat(openAssistant());
        send(chat, "hello");
        waitUntil(() -> !chat.viewModel.isRunning());
        // The failure message is string a04 on one line, followed by the error text the server
        // returned.
        assertEquals(shell.getString(R.string.a04) + "\nInvalid API key", last(chat));
    }

    @Test
    public void templateIsFilledFromThePage() throws Exception {
        addService("key", "echo");
        PromptItem template = PromptItem.createWebpage("Sum up",
                "Sum up {{webpage_url}} {{webpage_title}} ({{webpage_content}}): {{input}}");
        template.setId("t1");
        FileRepositoryProvider.getTemplates().insert(template);
        ChatFragment chat = chat(openAssistant());
        // Two chips are shown: the page and the stored template.
        assertEquals(2, chat.attachmentAdapter.getItemCount());
        find(chat.attachmentList, "Sum up").performClick();
        idle();
        // A selected template's chip gains a check mark prefix.
        assertTrue(find(chat.attachmentList, "✓ Sum up") != null);
        send(chat, "briefly");
        assertEquals("Sum up " + PAGE + " " + shell.webView.getTitle() + " (Page text): briefly",
                chat.viewModel.getMessages().getValue().get(0).getText());
    }

    @Test
    public void tappingTheChipTakesThePageOff() {
        ChatFragment chat = chat(openAssistant());
        find(chat.attachmentList, PAGE + "  ×").performClick();
        idle();
        assertFalse(chat.viewModel.isAttachmentVisible());
        // 8 is View.GONE, so the chip row is removed from the layout entirely.
        assertEquals(8, chat.attachmentList.getVisibility());
    }

    private ChatFragment chatWithOneReply() throws Exception {
        addService("key", "echo");
        ChatFragment chat = chat(openAssistant());
        send(chat, "hi");
        waitUntil(() -> !chat.viewModel.isRunning());
        // The list is laid out by hand so each message row, with its Copy, Open and Delete
        // actions, is created.
        chat.messageList.measure(0, 0);
        chat.messageList.layout(0, 0, 500, 1500);
        return chat;
    }

    @Test
    public void copyPutsTheMessageOnTheClipboard() throws Exception {
        ChatFragment chat = chatWithOneReply();
        // The first Copy found belongs to the first message, the prompt "hi". The clipboard is
        // polled because the copy may be posted.
        find(chat.messageList, "Copy").performClick();
        ClipboardManager clipboard =
                (ClipboardManager) shell.getSystemService(Context.CLIPBOARD_SERVICE);
        waitUntil(clipboard::hasPrimaryClip);
        assertEquals("hi", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void openShowsTheMessageAsAnArticleAndBackClosesIt() throws Exception {
        ChatFragment chat = chatWithOneReply();
        PromptDialogFragment dialog = (PromptDialogFragment) chat.getParentFragment();
        find(chat.messageList, "Open").performClick();
        idle();
        ArticleFragment article = (ArticleFragment) chat.getChildFragmentManager()
                .getFragments().get(0);
        // The article view fills asynchronously, so the test waits for the text.
        waitUntil(() -> "hi".equals(article.contentView.getText().toString()));
        // Swiping is off while the article is open. The first back pops the article and restores
        // swiping, and the second back closes the dialog.
        assertFalse(dialog.pager.isUserInputEnabled());
        dialog.getDialog().onBackPressed();
        idle();
        assertEquals(0, chat.getChildFragmentManager().getBackStackEntryCount());
        assertTrue(dialog.pager.isUserInputEnabled());
        dialog.getDialog().onBackPressed();
        idle();
        assertFalse(dialog.isAdded());
    }

    @Test
    public void deleteRemovesTheMessageOnceConfirmed() throws Exception {
        ChatFragment chat = chatWithOneReply();
        find(chat.messageList, "Delete").performClick();
        tap(shell.getString(android.R.string.ok));
        assertEquals(1, chat.viewModel.getMessages().getValue().size());
        assertEquals(1, FileRepositoryProvider.getChats()
                .getMessages(chat.viewModel.currentId).size());
    }

    @Test
    public void pickerChoosesTheModel() throws Exception {
        addService("key", "small", "large");
        PromptDialogFragment dialog = openAssistant();
        ChatFragment chat = chat(dialog);
        ((ViewGroup) chat.titleView.getParent()).getChildAt(2).performClick();
        ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        clickItem(1);
        // The choice is shown as service name, slash, model, both in the view model and in the
        // view above the dialog.
        assertEquals("Local / large", chat.viewModel.getSelectedService());
        send(chat, "hi");
        waitUntil(() -> !chat.viewModel.isRunning());
        assertEquals("large heard: hi", last(chat));
        assertTrue(find((ViewGroup) dialog.getView().getParent(), "Local / large") != null);
    }

    @Test
    public void clearEmptiesTheChat() throws Exception {
        ChatFragment chat = chatWithOneReply();
        chat.showOptionsMenu(chat.titleView);
        // Options row 2 asks to clear, and row 0 of the following dialog confirms. Both the shown
        // list and the stored messages end up empty.
        clickItem(2);
        clickItem(0);
        assertTrue(chat.viewModel.getMessages().getValue().isEmpty());
        assertTrue(FileRepositoryProvider.getChats()
                .getMessages(chat.viewModel.currentId).isEmpty());
    }

    @Test
    public void articleRendersMarkdownAndShowsTheRawText() throws Exception {
        addService("key", "echo");
        ChatFragment chat = chat(openAssistant());
        send(chat, "**bold** words");
        waitUntil(() -> !chat.viewModel.isRunning());
        // Index 1 is the reply, which the article renders as Markdown without the asterisks.
        chat.openMessage(chat.viewModel.getMessages().getValue().get(1));
        idle();
        ArticleFragment article = (ArticleFragment) chat.getChildFragmentManager()
                .getFragments().get(0);
        waitUntil(() -> article.contentView.getText().toString().contains("bold words"));
        assertFalse(article.contentView.getText().toString().contains("**"));
        // The rendered toggle switches to raw text: the prompt quoted with "> ", a blank line,
        // then the reply.
        article.actionBar.findViewById(ArticleFragment.OPTION_RENDERED).performClick();
        assertEquals("> **bold** words\n\necho heard: **bold** words",
                article.contentView.getText().toString());
        // Child 0 of the action bar leaves the article and empties the child back stack.
        article.actionBar.getChildAt(0).performClick();
        idle();
        assertEquals(0, chat.getChildFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void exportWritesTheChatToTheChosenFile() throws Exception {
        ChatFragment chat = chatWithOneReply();
        java.io.File file = new java.io.File(shell.getCacheDir(), "chat.txt");
        chat.showOptionsMenu(chat.titleView);
        // Options row 1 exports. The chat starts an activity for a result, and the test answers it
        // with the Uri of a cache file.
        clickItem(1);
        org.robolectric.shadows.ShadowActivity activity = org.robolectric.Shadows.shadowOf(shell);
        activity.receiveResult(activity.getNextStartedActivityForResult().intent,
                android.app.Activity.RESULT_OK,
                new android.content.Intent().setData(android.net.Uri.fromFile(file)));
        // The file is written asynchronously, so the test waits until it exists and has content.
        waitUntil(file::exists);
        waitUntil(() -> file.length() > 0);
        // The export is the title, a blank line, then each message in the article's raw form,
        // ending with a newline.
        assertEquals("hi\n\n> hi\n\necho heard: hi\n", new String(
                java.nio.file.Files.readAllBytes(file.toPath()), "UTF-8"));
    }
}

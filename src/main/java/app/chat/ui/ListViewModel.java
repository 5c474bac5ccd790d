/*
 * Holds the chat list and the events that the dialog and its pages observe. It keeps a held-reload
 * flag: refresh while paging is off only marks a reload, and setPagingEnabled(true) performs it.
 * The swipe state is derived from pagingEnabled and atRoot and recomputed through updateSwipe
 * whenever either changes. setCurrentId stores the id, then calls the load hook, which only
 * subclasses fill in.
 */
package app.chat.ui;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import java.util.Arrays;
import java.util.List;

import app.browser.inject.FileRepositoryProvider;
import app.data.model.ItemRepository;
import app.data.model.ListItem;

/**
 * The assistant's state as its chat list sees it: the chats, and the navigation between the
 * dialog's pages. The dialog and its pages share one instance (see PromptViewModel.FACTORY),
 * so every page event here reaches the dialog and the other page.
 */
public class ListViewModel extends ViewModel {

    /** The host's actions: open the editor of a new AI service, or of a new template. */
    public static final int ACTION_PROVIDER = 1;
    public static final int ACTION_TEMPLATE = 2;

    /**
     * Chat store shared with ChatViewModel, which reads and writes messages through it.
     */
    protected final ItemRepository chats = FileRepositoryProvider.getChats();

    protected final MutableLiveData<List<ListItem>> items = new MutableLiveData<>();
    /**
     * Void events carry no value; observers react to the setValue(null) call itself.
     */
    protected final MutableLiveData<Void> reloadEvent = new MutableLiveData<>();
    /** The page the back key was pressed on. */
    protected final MutableLiveData<Integer> backEvent = new MutableLiveData<>();
    /**
     * The page to show, set by setPage.
     */
    protected final MutableLiveData<Integer> pageEvent = new MutableLiveData<>();
    /**
     * Starts true; updateSwipe keeps it equal to pagingEnabled and atRoot.
     */
    protected final MutableLiveData<Boolean> swipeEnabled = new MutableLiveData<>(true);
    protected final MutableLiveData<Integer> actionEvent = new MutableLiveData<>();
    protected final MutableLiveData<Void> dismissEvent = new MutableLiveData<>();
    protected final MutableLiveData<String> messageEvent = new MutableLiveData<>();

    /** The chat page's chat; null for a new one. */
    protected String currentId;
    /** Off while rows are selected; the list then keeps still and a reload waits. */
    protected boolean pagingEnabled = true;
    /**
     * False while something covers the chat page; together with pagingEnabled it decides whether
     * the pages can be swiped.
     */
    protected boolean atRoot = true;
    /**
     * Set when refresh is asked for while paging is off, and cleared once the held reload runs.
     */
    private boolean reloadHeld;

    public LiveData<List<ListItem>> getItems() {
        return items;
    }

    public LiveData<Void> getReloadEvent() {
        return reloadEvent;
    }

    public LiveData<Integer> getBackEvent() {
        return backEvent;
    }

    /** Makes the chat with this id (null: a new chat) the one the chat page shows. */
    public void setCurrentId(String id) {
        currentId = id;
        load();
    }

    /** Loads the current chat; the chat page's state does this. */
    protected void load() {
    }

    public void setPage(int page) {
        pageEvent.setValue(page);
    }

    /** Deletes the chats; the chat page starts a new chat when its chat is among them. */
    public void delete(String[] ids) {
        chats.deleteConversations(ids);
        // When the open chat is deleted, the page switches to a new chat, which in ChatViewModel
        // also stops its reply.
        if (currentId != null && Arrays.asList(ids).contains(currentId)) {
            setCurrentId(null);
        }
        refresh();
    }

    public void navigateBack() {
        dismissEvent.setValue(null);
    }

    /**
     * Asks the host to open a panel: 0 the AI services, 1 the prompt templates. The host gets
     * the panel + 1 as the action (ACTION_PROVIDER, ACTION_TEMPLATE).
     */
    public void showPanel(int panel) {
        // For example, panel 0 sends 1, which is ACTION_PROVIDER.
        actionEvent.setValue(panel + 1);
    }

    public void refresh() {
        // Only the need is kept: several refreshes during one selection lead to a single reload
        // afterwards.
        if (!pagingEnabled) {
            reloadHeld = true;
            return;
        }
        items.setValue(chats.getConversations());
    }

    /** The selection holds the list through setPagingEnabled(false), which comes with this. */
    public void onSelectionStarted() {
    }

    /** Paging is off while rows are selected; turning it on again does the held reload. */
    public void setPagingEnabled(boolean enabled) {
        pagingEnabled = enabled;
        updateSwipe();
        // Turning paging off sets no reload; turning it on runs one only if a refresh was held.
        if (enabled && reloadHeld) {
            reloadHeld = false;
            refresh();
        }
    }

    /** The pages can be swiped unless rows are selected or a message covers the chat. */
    protected void updateSwipe() {
        swipeEnabled.setValue(pagingEnabled && atRoot);
    }
}

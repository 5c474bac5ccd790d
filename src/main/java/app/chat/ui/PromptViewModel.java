/*
 * Extends ChatViewModel with the getters the dialog observes and the calls it makes around its
 * arguments: prepare, then setAttachment or openPrompt, then start. FACTORY keeps a weak reference
 * to the last PromptViewModel it made and hands that one out for the other types, so the pages
 * share the dialog's state. The cleared flag stops it from handing out a model whose owner is
 * gone.
 */
package app.chat.ui;

import androidx.annotation.NonNull;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import java.lang.ref.WeakReference;

import app.core.prompt.model.Attachment;

/**
 * The assistant dialog's state: which page it shows, whether the pages can be swiped, what the
 * host is asked to do and when the dialog closes. It is also the state of the dialog's pages:
 * {@link #FACTORY} hands the dialog's instance to them as their ChatViewModel and ListViewModel.
 */
public class PromptViewModel extends ChatViewModel {

    /**
     * Makes the assistant's view models. A PromptViewModel is made new (the dialog asks first);
     * a ChatViewModel or ListViewModel is the latest PromptViewModel still in use, so the dialog
     * and its pages share one state.
     */
    public static final ViewModelProvider.Factory FACTORY = new ViewModelProvider.Factory() {
        // Weak, so the factory does not keep a dialog's model alive after its owner drops it.
        private WeakReference<PromptViewModel> latest = new WeakReference<>(null);

        @NonNull
        @Override
        public <T extends ViewModel> T create(@NonNull Class<T> type) {
            PromptViewModel model = latest.get();
            // A new model is made when a PromptViewModel is asked for, when none is left, or when
            // the last one was cleared; any other type gets the existing model, and type.cast
            // throws if the type is not a supertype of PromptViewModel.
            if (type == PromptViewModel.class || model == null || model.cleared) {
                model = new PromptViewModel();
                latest = new WeakReference<>(model);
            }
            return type.cast(model);
        }
    };

    /**
     * Set in onCleared, so FACTORY never reuses a finished model.
     */
    private boolean cleared;

    public LiveData<Integer> getPageEvent() {
        return pageEvent;
    }

    public LiveData<Boolean> getSwipeEnabled() {
        return swipeEnabled;
    }

    public LiveData<Integer> getActionEvent() {
        return actionEvent;
    }

    public LiveData<Void> getDismissEvent() {
        return dismissEvent;
    }

    public LiveData<String> getMessageEvent() {
        return messageEvent;
    }

    /** Before the dialog's arguments: the chat list. */
    public void prepare() {
        refresh();
    }

    /** Attaches the page to a new chat. */
    public void setAttachment(Attachment attachment) {
        // A null id makes the next send start a new chat for this page.
        currentId = null;
        page = attachment;
        // The chip shows the page's title, or its URL when the title is null or empty; page is set
        // just before, because setPendingAttachment only ever clears it.
        String title = attachment.getTitle();
        setPendingAttachment(new app.chat.items.Attachment(
                title == null || title.isEmpty() ? attachment.getUrl() : title));
    }

    /** Opens the chat with this id. */
    public void openPrompt(String id) {
        setCurrentId(id);
    }

    /** After the dialog's arguments: the chat they chose. */
    public void start() {
        // load is skipped while a reply runs, so start leaves a running chat as it is.
        load();
    }

    /** The back key was pressed on this page; the page acts on it. */
    public void onBackPage(int page) {
        backEvent.setValue(page);
    }

    public void setAtRoot(boolean atRoot) {
        this.atRoot = atRoot;
        updateSwipe();
    }

    @Override
    protected void onCleared() {
        // Marked before the parent stops the running reply.
        cleared = true;
        super.onCleared();
    }
}

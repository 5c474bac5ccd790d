/*
 * Drives the chat page on top of ListViewModel's list state. send builds the request from the
 * in-memory message list, saves a prompt and an empty reply, and starts a streamed request.
 * onResult runs on the main thread, fills that reply and saves it when done. A run counter ties
 * each result to its request, so stop, a chat switch and clearing all drop late results. load
 * refills the list from storage unless a reply is running, and publish copies the list to LiveData
 * along with the suggestion strip.
 */
package app.chat.ui;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import app.browser.inject.FileRepositoryProvider;
import app.chat.items.Attachment;
import app.chat.items.ChatMessage;
import app.chat.items.PromptMessage;
import app.chat.items.ReplyMessage;
import app.chat.items.Suggestion;
import app.core.ai.provider.Provider;
import app.core.ai.provider.TestResult;
import app.core.data.item.PromptItem;
import app.core.data.item.PromptTextUtils;
import app.data.model.Article;
import app.data.model.Conversation;
import io.reactivex.rxjava3.core.Maybe;
import lib.kit.common.util.StringUtils;
import mark.vib.R;

/**
 * The assistant's state as its chat page sees it: the current chat and its messages, the reply
 * that streams in from the chosen AI service, the suggested templates and the attached page.
 */
public class ChatViewModel extends ListViewModel {

    /**
     * The template and service stores are taken from FileRepositoryProvider when the model is
     * constructed.
     */
    protected final app.core.data.item.ItemRepository templates = FileRepositoryProvider.getTemplates();
    protected final app.core.ai.provider.ItemRepository providers =
            FileRepositoryProvider.getProviders();
    /**
     * Results come in on the request thread, so they are posted here before they touch LiveData,
     * whose setValue must run on the main thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());

    /**
     * Index in list of the row to redraw, sent as each part of a reply arrives.
     */
    private final MutableLiveData<Integer> changedPosition = new MutableLiveData<>();
    private final MutableLiveData<Conversation> conversation = new MutableLiveData<>();
    private final MutableLiveData<List<ChatMessage>> messages = new MutableLiveData<>();
    private final MutableLiveData<Boolean> runningState = new MutableLiveData<>(false);
    private final MutableLiveData<List<Suggestion>> suggestions = new MutableLiveData<>();
    protected final MutableLiveData<Attachment> attachment = new MutableLiveData<>();

    /**
     * The shown messages in order; messages only ever receives copies of it, so observers never
     * see it change under them.
     */
    private final List<ChatMessage> list = new ArrayList<>();
    /** The attached page, whose parts fill a template's {{webpage_*}} placeholders. */
    protected app.core.prompt.model.Attachment page;
    private String selectedTemplate;
    private String selectedService;
    private boolean active = true;
    /** Counts the requests; a result of any but the latest is dropped. */
    private int run;

    public boolean isRunning() {
        return Boolean.TRUE.equals(runningState.getValue());
    }

    /** Ends the running reply; what has come of it stays. */
    public void stop() {
        if (!isRunning()) {
            return;
        }
        // Bumping run before cancelling makes any result already posted to the main thread fail
        // the token check in onResult.
        run++;
        providers.cancelRequest();
        // Saves the last message if it is a reply, which is where send put the running one,
        // keeping the text it has so far.
        ChatMessage reply = list.isEmpty() ? null : list.get(list.size() - 1);
        if (reply instanceof ReplyMessage) {
            chats.saveMessage(reply);
        }
        runningState.setValue(false);
    }

    /**
     * Sends the text, put into the chosen template if there is one, to the chosen service and
     * model; the reply streams into a new message. Without a service the host is asked for one.
     */
    public void send(String text, WeakReference<Context> context) {
        if (isRunning()) {
            return;
        }
        // A chosen template id that no longer exists is treated as no template.
        PromptItem template = selectedTemplate == null ? null : templates.findById(selectedTemplate);
        // With a template, the trimmed text and the attached page are filled into it; if the
        // result is empty, nothing is sent.
        String prompt = template == null ? text.trim()
                : PromptTextUtils.fill(template.getContent(), text.trim(), page);
        if (prompt.isEmpty()) {
            return;
        }
        List<String> services = getServices();
        if (services.isEmpty()) {
            requestServices(ACTION_PROVIDER);
            return;
        }
        // If the chosen service is gone, the first one is used: with "A / x" and "B / y" stored
        // and the choice removed, "A / x" is sent to.
        String service = services.contains(selectedService) ? selectedService : services.get(0);
        long now = System.currentTimeMillis();
        // The first prompt of a new chat creates the chat's id and saves the chat. Its title is
        // the prompt with newlines turned into spaces, cut by StringUtils.truncate to 50.
        // reloadEvent then tells observers that the chat list changed.
        if (currentId == null) {
            currentId = UUID.randomUUID().toString();
            touch(StringUtils.truncate(prompt.replace('\n', ' '), 50), now);
            reloadEvent.setValue(null);
        }
        // The history is built before the new prompt joins list: every earlier prompt and every
        // non-empty reply, then the new prompt last. Empty replies, such as ones stopped before
        // any part came, are left out.
        List<app.core.ai.provider.ChatMessage> request = new ArrayList<>();
        for (ChatMessage message : list) {
            if (message instanceof PromptMessage) {
                request.add(app.core.ai.provider.ChatMessage.user(message.getText()));
            } else if (!message.getText().isEmpty()) {
                request.add(app.core.ai.provider.ChatMessage.assistant(message.getText()));
            }
        }
        request.add(app.core.ai.provider.ChatMessage.user(prompt));
        PromptMessage sent = new PromptMessage(UUID.randomUUID().toString(), currentId, prompt, now);
        ReplyMessage reply = new ReplyMessage(UUID.randomUUID().toString(), currentId, "", now);
        // Both messages are saved and shown before the request starts, so the empty reply row is
        // already there for onResult to fill.
        chats.saveMessage(sent);
        chats.saveMessage(reply);
        list.add(sent);
        list.add(reply);
        // A template applies to one prompt only; publish then shows the strip with nothing marked.
        selectedTemplate = null;
        publish();
        runningState.setValue(true);
        // This request's token; only results whose token still equals run are used.
        int token = ++run;
        // The service string is split at its last " / ": "A / m1" gives the provider name "A" and
        // the model "m1", and the +3 skips the three-character separator.
        int cut = service.lastIndexOf(" / ");
        Provider provider = findProvider(service.substring(0, cut));
        Context owner = context.get();
        // The failure prefix is read now, while the context may still exist; if the context is
        // gone, failures show only the error text.
        String failure = owner == null ? "" : owner.getString(R.string.a04) + "\n";
        providers.request(request, provider, service.substring(cut + 3),
                result -> main.post(() -> onResult(token, reply, result, failure)));
    }

    /**
     * Each result carries the whole reply so far, not just the new part, so the text is replaced
     * rather than appended; a failure gets the prefix before the error text.
     */
    private void onResult(int token, ReplyMessage reply, TestResult result, String failure) {
        if (token != run) {
            return;
        }
        reply.setText(result.isSuccess() ? result.getText() : failure + result.getText());
        // While inactive the row is not redrawn; setActive(true) redraws the last row to catch up.
        if (active) {
            changedPosition.setValue(list.indexOf(reply));
        }
        // Only the final result saves the reply and touches the chat, which keeps its title but
        // moves its time to now.
        if (result.isDone()) {
            chats.saveMessage(reply);
            touch(conversation.getValue().getTitle(), System.currentTimeMillis());
            runningState.setValue(false);
        }
    }

    /** Saves the current chat with this title and time and shows it. */
    private void touch(String title, long time) {
        // Saves and publishes the conversation, then refreshes the chat list, which is held while
        // paging is off.
        Conversation saved = new Conversation(currentId, title, time);
        chats.saveConversation(saved);
        conversation.setValue(saved);
        refresh();
    }

    /**
     * Returns the first service with exactly this name, or null when none matches.
     */
    private Provider findProvider(String name) {
        for (Provider provider : providers.getAll()) {
            if (provider.getName().equals(name)) {
                return provider;
            }
        }
        return null;
    }

    /** While a message covers the chat its rows are not updated; coming back updates the last. */
    public void setActive(boolean active) {
        // atRoot is shared with ListViewModel, so covering the chat also stops page swiping.
        this.active = active;
        atRoot = active;
        updateSwipe();
        if (active && !list.isEmpty()) {
            changedPosition.setValue(list.size() - 1);
        }
    }

    @Override
    public void setCurrentId(String id) {
        // Switching to another chat stops a running reply first; the same id keeps it running, and
        // load then returns early.
        if (!Objects.equals(id, currentId)) {
            stop();
        }
        super.setCurrentId(id);
    }

    @Override
    protected void load() {
        // Reloading would replace the list that holds the reply onResult writes to, so it is
        // skipped while a reply runs.
        if (isRunning()) {
            return;
        }
        list.clear();
        if (currentId != null) {
            list.addAll(chats.getMessages(currentId));
        }
        // A new chat (null id) has no conversation, so the page receives null.
        conversation.setValue(currentId == null ? null : chats.getConversation(currentId));
        publish();
    }

    /** Shows the messages, then the strip, which depends on whether there are any. */
    private void publish() {
        // This is a copy, so later changes to list reach observers only through the next publish.
        messages.setValue(new ArrayList<>(list));
        refreshSuggestions();
    }

    public LiveData<Integer> getChangedPosition() {
        return changedPosition;
    }

    public LiveData<Conversation> getConversation() {
        return conversation;
    }

    public LiveData<List<ChatMessage>> getMessages() {
        return messages;
    }

    public LiveData<Boolean> getRunningState() {
        return runningState;
    }

    public LiveData<List<Suggestion>> getSuggestions() {
        return suggestions;
    }

    public LiveData<Integer> getCloseEvent() {
        return backEvent;
    }

    public boolean isAttachmentVisible() {
        return attachment.getValue() != null;
    }

    public LiveData<Attachment> getAttachment() {
        return attachment;
    }

    /** Takes the page off (null) or puts one on. */
    public void setPendingAttachment(Attachment item) {
        // Clearing the chip also drops the page used to fill placeholders; setting a chip leaves
        // page as it was, so PromptViewModel.setAttachment sets page first.
        attachment.setValue(item);
        if (item == null) {
            page = null;
        }
    }

    /** The templates as suggestions, the chosen one marked. */
    public void refreshSuggestions() {
        // Lists every stored template in the store's order and marks the one whose id equals the
        // chosen id; with none chosen, none is marked.
        List<Suggestion> items = new ArrayList<>();
        for (PromptItem template : templates.getAll()) {
            items.add(new Suggestion(template, template.getId().equals(selectedTemplate)));
        }
        suggestions.setValue(items);
    }

    /** Chooses the template that the next prompt is put into. */
    public void applySuggestion(String id) {
        selectedTemplate = id;
        refreshSuggestions();
    }

    /**
     * Reads the body from the chat store on subscription; a missing record gives null, which
     * Maybe.fromCallable turns into an empty Maybe.
     */
    public Maybe<String> loadMessageText(String id) {
        return Maybe.fromCallable(() -> {
            Article article = chats.findById(id);
            return article == null ? null : article.getBody();
        });
    }

    /**
     * Removes the first message with that id from the store and from the shown list; an unknown id
     * only republishes.
     */
    public void deleteMessage(String id) {
        chats.deleteMessage(id);
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).getId().equals(id)) {
                list.remove(i);
                break;
            }
        }
        publish();
    }

    /** The chat as text: its title, then each message, prompts quoted with "> ". */
    public Maybe<String> buildExportText() {
        // The id is captured now, so the export is of the chat shown when it was asked for, even
        // if the callable runs later.
        String id = currentId;
        return Maybe.fromCallable(() -> {
            if (id == null) {
                return null;
            }
            Conversation saved = chats.getConversation(id);
            // A missing conversation gives an empty title line. For example, title T, prompt
            // "a\nb" and reply "c" give "T\n\n> a\n> b\n\nc\n".
            StringBuilder text = new StringBuilder(saved == null ? "" : saved.getTitle());
            for (ChatMessage message : chats.getMessages(id)) {
                text.append("\n\n").append(message instanceof PromptMessage
                        ? "> " + message.getText().replace("\n", "\n> ") : message.getText());
            }
            return text.append('\n').toString();
        });
    }

    public void clearMessages() {
        // Stopping first means no late result writes into the emptied chat; the chat itself stays,
        // and only its messages go.
        stop();
        if (currentId != null) {
            chats.clearMessages(currentId);
        }
        list.clear();
        publish();
    }

    /** The chosen "service / model", or null when none is chosen or it is gone. */
    public String getSelectedService() {
        return getServices().contains(selectedService) ? selectedService : null;
    }

    /** Every model of every service the user added, as "service / model". */
    public List<String> getServices() {
        // A service with no models adds nothing, so an empty list means there is no usable model.
        List<String> services = new ArrayList<>();
        for (Provider provider : providers.getAll()) {
            for (String model : provider.getModels()) {
                services.add(provider.getName() + " / " + model);
            }
        }
        return services;
    }

    /** Asks the host to open a screen, here the one that adds an AI service. */
    public void requestServices(int action) {
        // The host reads this as ACTION_PROVIDER or ACTION_TEMPLATE.
        actionEvent.setValue(action);
    }

    public void setService(String service) {
        selectedService = service;
    }

    public void showMessage(String text) {
        messageEvent.setValue(text);
    }

    public void navigate(int page) {
        setPage(page);
    }

    public void close() {
        dismissEvent.setValue(null);
    }

    @Override
    protected void onCleared() {
        // Stops a running reply when the model is discarded, so its request is cancelled.
        stop();
    }
}

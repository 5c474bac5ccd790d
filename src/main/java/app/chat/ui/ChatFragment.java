/*
 * Builds and runs a chat screen whose whole view tree is made in code: a toolbar with back and
 * export buttons, a message list, an empty-state label, a horizontal strip of one attachment and
 * suggestions, and an input bar with a send/stop button. All state lives in a ChatViewModel shared
 * through the parent fragment; the fragment watches its LiveData streams and pushes each change
 * into two MultiTypeAdapters, choosing a full refresh or a DiffUtil update. Message actions (copy,
 * open, delete) and toolbar menus call back into the view model. Opening a message stacks an
 * ArticleFragment over the chat inside this fragment's own container. Export writes a text file to
 * a user-picked document, or to Downloads after a storage permission check.
 */
package app.chat.ui;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import lib.common.ui.item.ItemBinder;
import lib.ui.kit.item.ItemClickListener;
import app.chat.items.Attachment;
import app.chat.items.AttachmentBinder;
import app.chat.items.ChatMessage;
import app.chat.items.MessageActions;
import lib.common.ui.list.ListDiffCallback;
import app.chat.items.PromptMessage;
import app.chat.items.PromptMessageBinder;
import app.chat.items.ReplyMessage;
import app.chat.items.ReplyMessageBinder;
import app.chat.items.Suggestion;
import app.chat.items.SuggestionBinder;
import app.browser.common.base.BaseFragment;
import app.browser.common.rx.LifecycleTransformers;
import app.core.ui.style.AnimUtils;
import app.core.ui.style.EditTextStyler;
import app.browser.common.util.AccessibilityUtils;
import app.browser.common.util.AppInfo;
import app.browser.common.util.PathUtils;
import app.main.common.util.DocumentFiles;
import app.files.common.util.TimeUtils;
import app.data.model.Conversation;
import app.core.graphics.DrawableUtils;
import app.browser.inject.FileRepositoryProvider;
import lib.ui.kit.adapter.MultiTypeAdapter;
import lib.ui.kit.click.ClickCallback;
import lib.kit.ui.contract.CreateDocumentContract;
import app.ui.decoration.SpacingDecoration;
import app.ui.dialog.DialogBuilder;
import app.ui.dialog.InputEditText;
import app.ui.popup.PopupMenuBuilder;
import lib.ui.kit.util.DimenUtils;
import lib.ui.kit.util.DimensionUtil;
import lib.ui.kit.util.Toasts;
import app.ui.util.ShapeBuilder;
import lib.kit.common.util.StringUtils;
import lib.ui.kit.builder.ViewBuilder;

import androidx.activity.result.contract.ActivityResultContracts;
import androidx.recyclerview.widget.DiffUtil;

import mark.vib.R;

import java.io.BufferedWriter;
import java.io.OutputStreamWriter;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ChatFragment extends BaseFragment {

    /**
     * Static, so it is generated once and every instance shares the same root id; openMessage adds
     * child fragments into the view that carries it.
     */
    public static final int containerId = DimensionUtil.generateViewId();

    public TextView titleView;

    public ImageView sendButton;

    public RecyclerView messageList;

    public EditText inputField;

    public RecyclerView attachmentList;

    public TextView emptyView;

    /**
     * Holds PromptMessage and ReplyMessage rows, registered in onViewCreated; updateMessages
     * replaces its items wholesale on each change.
     */
    public MultiTypeAdapter messageAdapter;

    /**
     * Holds at most one Attachment followed by Suggestion items; rebuilt on each updateAttachments
     * call.
     */
    public MultiTypeAdapter attachmentAdapter;

    /**
     * Scoped to the parent fragment in onCreate, so the parent and any other fragment asking it
     * for a ChatViewModel get the same instance.
     */
    public ChatViewModel viewModel;

    /**
     * Bumped only when updateMessages takes the diff path with both lists non-empty and the same
     * first message; compared against lastSyncVersion by updateAttachments.
     */
    public int dataVersion = 1;

    /**
     * Starts at 0 while dataVersion starts at 1, so on the first updateAttachments call the
     * version test does not force a reset.
     */
    public int lastSyncVersion;

    /**
     * Registered as a field initializer because activity result launchers must be registered
     * before the fragment is created; the picked Uri, or null on cancel, goes to
     * onExportUriPicked.
     */
    public final androidx.activity.result.ActivityResultLauncher<String> exportLauncher =
        registerForActivityResult(new CreateDocumentContract("text/plain"), this::onExportUriPicked);

    @Override
    public void onCreate(Bundle args) {
        super.onCreate(args);
        // requireParentFragment throws if this fragment is hosted directly by an activity, so it
        // must be added as a child fragment.
        viewModel = new androidx.lifecycle.ViewModelProvider(requireParentFragment(), FileRepositoryProvider.getViewModelFactory()).get(ChatViewModel.class);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        // -1 and -2 in the LayoutParams calls are MATCH_PARENT and WRAP_CONTENT; the root takes
        // containerId so openMessage can add ArticleFragment over the chat.
        final var root = new ViewBuilder<>(new RelativeLayout(requireContext()), new FrameLayout.LayoutParams(-1, -1))
            .id(containerId)
            .build();

        // Ids are generated so the relative rules below can place the message list and attachment
        // strip against the toolbar and input bar.
        int inputBarId = DimensionUtil.generateViewId();
        int toolbarId = DimensionUtil.generateViewId();
        int attachmentId = DimensionUtil.generateViewId();

        final var toolbarView = new ViewBuilder<>(new LinearLayout(requireContext()), new FrameLayout.LayoutParams(-1, -2))
            .id(toolbarId)
            .paddingVertical(1, 7)
            .apply(layout -> layout.setOrientation(LinearLayout.HORIZONTAL))
            .build();

        final var backButton = new ViewBuilder<>(new ImageView(requireContext()), new FrameLayout.LayoutParams(-2, -2))
            .width(DimenUtils.getDimensionPixelSize(requireContext(), R.dimen.dimen0005))
            .height(DimenUtils.getDimensionPixelSize(requireContext(), R.dimen.dimen0004))
            .paddingStart(DimenUtils.getDimensionPixelSize(requireContext(), R.dimen.dimen0002))
            .marginEnd(1, 3)
            .background(R.drawable.draw000e)
            .contentDescription(R.string.str037e)
            .apply(this::setupBackButton)
            .build();

        // Width 0 with weight 1 lets the title take all space left between the back and export
        // buttons.
        titleView = new ViewBuilder<>(new TextView(requireContext()), new LinearLayout.LayoutParams(0, -2))
            .layoutGravity(Gravity.CENTER_VERTICAL)
            .marginStart(1, 16)
            .weight(1.0f)
            .apply(this::setupTitle)
            .build();

        final var exportButton = new ViewBuilder<>(new ImageView(requireContext()), new FrameLayout.LayoutParams(-2, -2))
            .width(DimenUtils.getDimensionPixelSize(requireContext(), R.dimen.dimen0005))
            .height(DimenUtils.getDimensionPixelSize(requireContext(), R.dimen.dimen0004))
            .paddingEnd(DimenUtils.getDimensionPixelSize(requireContext(), R.dimen.dimen0002))
            .marginStart(1, 3)
            .background(R.drawable.draw000e)
            .contentDescription(R.string.str0208)
            .apply(this::setupExportButton)
            .build();

        messageList = new ViewBuilder<>(new RecyclerView(requireContext()), new RelativeLayout.LayoutParams(-1, -1))
            .alignTo(32, toolbarId)
            .alignTo(64, attachmentId)
            .apply(view -> {
                AccessibilityUtils.hideScrollBars(view);
                AccessibilityUtils.disableOverScroll(view);
            })
            .build();

        emptyView = new ViewBuilder<>(new TextView(requireContext()), new RelativeLayout.LayoutParams(-2, -2))
            .align(144)
            .align(9)
            .apply(this::setupEmptyView)
            .build();

        // Keeps the parent from stealing touch events while the strip is scrolled
        final RecyclerView attachmentView =
            new RecyclerView(requireContext()) {
                @Override
                public boolean dispatchTouchEvent(MotionEvent motionEvent) {
                    // Requested on every event, not only the first touch, so the parent cannot
                    // reclaim the gesture at any point while the strip is touched.
                    getParent().requestDisallowInterceptTouchEvent(true);
                    return super.dispatchTouchEvent(motionEvent);
                }
            };

        // setClipToPadding(false) lets strip items scroll through the horizontal padding instead
        // of being cut at its edge.
        attachmentList = new ViewBuilder<>(attachmentView, new RelativeLayout.LayoutParams(-1, -2))
            .id(attachmentId)
            .minHeight(1, 32)
            .alignTo(64, inputBarId)
            .paddingHorizontal(1, 12)
            .paddingVertical(1, 8)
            .apply(view -> view.setClipToPadding(false))
            .build();

        final var inputLayout = new ViewBuilder<>(new LinearLayout(requireContext()), new RelativeLayout.LayoutParams(-1, -2))
            .id(inputBarId)
            .marginHorizontal(1, 16)
            .marginBottom(1, 8)
            .align(128)
            .background(new ShapeBuilder()
                .cornerRadius(DimensionUtil.dp(requireContext(), 2.0f))
                .strokeColor(DimenUtils.getColor(requireContext(), R.color.color000e))
                .fillColor(AnimUtils.getInputBackgroundColor(requireContext()))
                .build())
            .apply(layout -> layout.setOrientation(LinearLayout.HORIZONTAL))
            .build();

        // Width 0 with weight 1 gives the field all the bar width the send button does not need.
        inputField = new ViewBuilder<>(new InputEditText(requireContext()), new LinearLayout.LayoutParams(0, -2))
            .backgroundColor(0)
            .paddingHorizontal(1, 12)
            .paddingTop(1, 9)
            .paddingBottom(1, 9)
            .layoutGravity(Gravity.CENTER_VERTICAL)
            .weight(1.0f)
            .apply(this::setupInputField)
            .build();

        // Starts GONE; updateSendButton and the focus listener show it only while the field is
        // focused or a run is active.
        sendButton = new ViewBuilder<>(new ImageView(requireContext()), new LinearLayout.LayoutParams(-2, -2))
            .minWidth(1, 32)
            .minHeight(1, 32)
            .paddingHorizontal(1, 6)
            .layoutGravity(Gravity.BOTTOM)
            .marginStart(1, 4)
            .paddingVertical(1, 4)
            .marginTop(1, 4)
            .apply(view -> {
                view.setVisibility(View.GONE);
                AccessibilityUtils.setTint(view, Color.WHITE);
            })
            .build();

        toolbarView.addView(backButton);
        toolbarView.addView(titleView);
        toolbarView.addView(exportButton);
        inputLayout.addView(inputField);
        inputLayout.addView(sendButton);
        root.addView(toolbarView);
        root.addView(messageList);
        root.addView(emptyView);
        root.addView(attachmentList);
        root.addView(inputLayout);
        // Gives the send button its idle icon, description and background before any running state
        // arrives.
        updateSendIcon(false);

        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The adapter starts empty; updateAttachments fills it once the suggestions LiveData
        // delivers.
        attachmentAdapter = new MultiTypeAdapter(Collections.emptyList());

        final var attachmentBinder = new AttachmentBinder();
        attachmentBinder.setListener(this::onAttachmentRemove);
        attachmentAdapter.register(Attachment.class, attachmentBinder);

        final ItemBinder suggestionBinder = new SuggestionBinder();
        // The cast picks the generic listener type so the method reference receives a Suggestion
        // item.
        suggestionBinder.setOnItemClickListener((ItemClickListener<Suggestion>) this::onSuggestionClick);
        attachmentAdapter.register(Suggestion.class, suggestionBinder);

        final var attachmentListLayoutManager = new LinearLayoutManager(requireContext(), LinearLayoutManager.HORIZONTAL, false);
        attachmentList.setLayoutManager(attachmentListLayoutManager);
        attachmentList.setItemAnimator(new androidx.recyclerview.widget.DefaultItemAnimator());
        AccessibilityUtils.disableOverScroll(attachmentList);
        attachmentList.addItemDecoration(
            new SpacingDecoration(
                0,
                DimensionUtil.dp(requireContext(), 4.0f)
            )
        );
        attachmentList.setAdapter(attachmentAdapter);

        messageAdapter = new MultiTypeAdapter(Collections.emptyList());

        // Prompt rows get only action callbacks; long-press menus are wired for reply rows alone.
        final var promptBinder = new PromptMessageBinder();
        promptBinder.setOnActionListener(this::onMessageAction);
        messageAdapter.register(PromptMessage.class, promptBinder);

        final var replyBinder = new ReplyMessageBinder();
        replyBinder.setOnActionListener(this::onItemAction);
        replyBinder.setOnItemLongClickListener(this::onItemLongClick);
        messageAdapter.register(ReplyMessage.class, replyBinder);

        // Prevents the list from jumping to focused or requested child rectangles
        final var messageListLayoutManager = new LinearLayoutManager(requireContext()) {
                @Override
                public boolean requestChildRectangleOnScreen(
                    RecyclerView parent,
                    View child,
                    Rect rect,
                    boolean immediate) {
                    return false;
                }

                @Override
                public boolean requestChildRectangleOnScreen(
                    RecyclerView parent,
                    View child,
                    Rect rect,
                    boolean immediate,
                    boolean focusedChildVisible) {
                    return false;
                }
            };
        // Stacking from the end keeps a short conversation pinned to the bottom above the input
        // bar.
        messageListLayoutManager.setStackFromEnd(true);
        messageList.setLayoutManager(messageListLayoutManager);
        messageList.setItemAnimator(new androidx.recyclerview.widget.DefaultItemAnimator());
        messageList.setAdapter(messageAdapter);

        // One button does two jobs: while a run is active it stops it, otherwise it sends the
        // current text and clears the field. The context goes in a WeakReference so the view model
        // does not hold the fragment's context alive.
        sendButton.setOnClickListener(new ClickCallback() {
                @Override
                public void onClicked(View view1) {
                    if (viewModel.isRunning()) {
                        viewModel.stop();
                    } else {
                        final var inputText = inputField.getText().toString();
                        viewModel.send(inputText, new WeakReference<>(requireContext()));
                        inputField.setText("");
                    }
                }
            });

        // Hidden only when the field lost focus and nothing is running; a running state keeps the
        // stop button visible regardless of focus.
        inputField.setOnFocusChangeListener((view1, focused) -> sendButton.setVisibility(!focused && !viewModel.isRunning() ? View.GONE : View.VISIBLE));

        // Fires on every push and pop of child fragments such as ArticleFragment, marking the chat
        // active again once the last one is popped.
        getChildFragmentManager()
            .addOnBackStackChangedListener(
            () -> {
                final var stackCount =
                    getChildFragmentManager().getBackStackEntryCount();

                // Active only while the stack is empty. openMessage clears the flag itself before it
                // opens the article.
                viewModel.setActive(stackCount == 0);
            });

        observeViewModel();
    }

    /**
     * Each observer is bound to the view lifecycle, so callbacks stop when the view is destroyed
     * and are registered again on the next onViewCreated without duplicates.
     */
    public final void observeViewModel() {
        viewModel.getChangedPosition().observe(getViewLifecycleOwner(), this::onMessageChanged);
        viewModel.getConversation().observe(getViewLifecycleOwner(), this::updateTitle);
        viewModel.getMessages().observe(getViewLifecycleOwner(), this::onMessagesChanged);
        viewModel.getRunningState().observe(getViewLifecycleOwner(), this::updateSendButton);
        viewModel.getSuggestions().observe(getViewLifecycleOwner(), this::onSuggestionsChanged);
        viewModel.getCloseEvent().observe(getViewLifecycleOwner(), this::onBackEvent);
    }

    /**
     * A null position is ignored. The non-null payload lets DefaultItemAnimator reuse the same
     * holder for the change instead of cross-fading two holders.
     */
    private void onMessageChanged(Integer position) {
        if (position == null) {
            return;
        }
        messageAdapter.notifyItemChanged(position, "");
    }

    /**
     * The same default title string is used both when there is no conversation and when orDefault
     * rejects the conversation's title.
     */
    private void updateTitle(Conversation conversation) {
        titleView.setText(
            conversation == null
                ? getString(R.string.str0213)
                : StringUtils.orDefault(
                    conversation.getTitle(),
                    getString(R.string.str0213)
                )
        );
    }

    /**
     * The scroll is posted so it runs after the adapter update has been dispatched, when the new
     * last item is known to the list.
     */
    private void onMessagesChanged(List<ChatMessage> messages) {
        updateMessages(messages);
        messageList.post(this::scrollToLatest);
    }

    /**
     * Null states are skipped; otherwise the icon is swapped and visibility follows the same rule
     * as the focus listener.
     */
    private void updateSendButton(Boolean running) {
        if (running == null) {
            return;
        }
        updateSendIcon(running);
        sendButton.setVisibility(!running && !inputField.hasFocus() ? View.GONE : View.VISIBLE);
    }

    private void onSuggestionsChanged(List<Suggestion> suggestions) {
        updateAttachments(suggestions);
    }

    /**
     * Only page 1 acts. While the back stack is not empty, its top entry is popped and the
     * view model is not closed.
     */
    private void onBackEvent(Integer page) {
        // page is unboxed here, so the event must carry a value.
        if (page != 1) {
            return;
        }
        if (getChildFragmentManager().getBackStackEntryCount() > 0) {
            getChildFragmentManager().popBackStack();
            return;
        }
        viewModel.close();
    }

    /**
     * Relational > binds tighter than ==, so the first test compares messages.isEmpty() with the
     * result of messageAdapter.getItemCount() > 0. Only the diff path with both lists non-empty and an
     * unchanged first message bumps dataVersion. Two empty lists take the diff path without a
     * bump.
     */
    public final void updateMessages(List<ChatMessage> messages) {
        // A full refresh is used when the list switches between empty and non-empty
        // or when its first message changed; otherwise the change is diffed
        var shouldReset =
            messages.isEmpty() == messageAdapter.getItemCount() > 0;
        // Reached only when both lists are non-empty; then a different first id forces a reset.
        // Example: adapter shows [a, b], new list [a, b, c] keeps the first id, so the diff path
        // runs and dataVersion goes from 1 to 2.
        if (!shouldReset && !messages.isEmpty() && messageAdapter.getItemCount() > 0) {
            shouldReset = !messages
                .get(0)
                .getId()
                .equals(
                    ((ChatMessage) messageAdapter
                        .getItems()
                        .get(0))
                        .getId()
                );
            if (!shouldReset) {
                dataVersion = dataVersion + 1;
            }
        }
        if (shouldReset) {
            messageAdapter.setItems(messages);
            messageAdapter.notifyDataSetChanged();
        } else {
            // The diff is computed against the old items before setItems replaces them, then
            // dispatched so only the changed rows animate.
            final var diffResult =
                DiffUtil.calculateDiff(
                    new ListDiffCallback(
                        messageAdapter.getItems(),
                        messages));
            messageAdapter.setItems(messages);
            diffResult.dispatchUpdatesTo(messageAdapter);
        }
        // The empty label mirrors the new list, whichever update path was taken.
        emptyView.setVisibility(!messages.isEmpty() ? View.GONE : View.VISIBLE);
    }

    public final void updateAttachments(List<Suggestion> suggestions) {
        final var items = new ArrayList<Object>();
        // The attachment chip is offered only while there are no messages and the view model says
        // it is visible; otherwise only suggestions are shown.
        if (messageAdapter.getItemCount() <= 0 && viewModel.isAttachmentVisible()) {
            items.add(viewModel.getAttachment().getValue());
        }
        items.addAll(suggestions);
        // Diffing is only used when the message list was diffed since the last update
        final var shouldReset =
            items.isEmpty() != (attachmentAdapter.getItemCount() == 0)
                || dataVersion == lastSyncVersion;
        // Recorded before the branch, so every call, reset or diff, marks the current dataVersion
        // as seen.
        lastSyncVersion = dataVersion;
        if (shouldReset) {
            attachmentAdapter.setItems(items);
            attachmentAdapter.notifyDataSetChanged();
        } else {
            final var diffResult = DiffUtil.calculateDiff(new ListDiffCallback(attachmentAdapter.getItems(), items));
            attachmentAdapter.setItems(items);
            diffResult.dispatchUpdatesTo(attachmentAdapter);
        }
        // An empty strip is removed entirely so the message list can use its space.
        attachmentList.setVisibility(items.isEmpty() ? View.GONE : View.VISIBLE);
    }

    /**
     * Clearing the pending attachment and refreshing suggestions makes the view model re-emit
     * suggestions, which reaches updateAttachments through the observer.
     */
    private void onAttachmentRemove(View unused, final Attachment item, int position) {
        viewModel.setPendingAttachment(null);
        viewModel.refreshSuggestions();
    }

    private void onSuggestionClick(View unused, int position, final Suggestion item) {
        // Tapping an already selected suggestion does nothing, so the same option is not applied
        // twice.
        if (item.isSelected()) {
            return;
        }
        final var optionId =
            item.getOption().getId();
        viewModel.applySuggestion(optionId);
    }

    /**
     * Both branches set icon, content description and an oval background, so the button is fully
     * restyled each time the running state flips.
     */
    public final void updateSendIcon(boolean running) {
        if (running) {
            sendButton.setImageDrawable(
                DrawableUtils.getIcon(requireContext(), R.drawable.draw0098, R.string.str036e)
            );
            sendButton.setContentDescription(getString(R.string.str02ff));
            DimensionUtil.setBackground(
                sendButton,
                new ShapeBuilder()
                    .shape(GradientDrawable.OVAL)
                    .fillColor(
                        DimenUtils.getColor(requireContext(), R.color.color0006)
                    )
                    .rippleColor(
                        DimenUtils.getColor(requireContext(), R.color.color0006)
                            | 0x80000000
                    )
                    .build()
            );
        } else {
            sendButton.setImageDrawable(
                DrawableUtils.getIcon(requireContext(), R.drawable.draw008d, R.string.str036b)
            );
            sendButton.setContentDescription(getString(R.string.str02c7));
            DimensionUtil.setBackground(
                sendButton,
                new ShapeBuilder()
                    .shape(GradientDrawable.OVAL)
                    .fillColor(
                        AnimUtils.getSendButtonColor(requireContext())
                    )
                    .rippleColor(
                        AnimUtils.getSendButtonRippleColor(requireContext())
                    )
                    .build()
            );
        }
    }

    /**
     * Returning true consumes the long press so no click fires after the menu opens.
     */
    private boolean onItemLongClick(View anchor, int position, final ReplyMessage item) {
        showItemMenu(item, anchor);
        return true;
    }

    /**
     * Menu order is copy, open, delete; delete goes through confirmDelete rather than deleting at
     * once.
     */
    public final void showItemMenu(final ChatMessage message, View anchor) {
        final var content =
            PopupMenuBuilder.with(requireContext())
                .add(
                    new PopupMenuBuilder.Item(
                        getString(R.string.str00bd),
                        (view) -> onCopyClick(message, view)))
                .add(
                    new PopupMenuBuilder.Item(
                        getString(R.string.str002b),
                        (view) -> onOpenClick(message, view)))
                .add(
                    new PopupMenuBuilder.Item(
                        getString(R.string.str0013),
                        (view) -> onDeleteClick(message, view)));
        content.show(anchor);
    }

    private void onOpenClick(final ChatMessage message, View ignored) {
        openMessage(message);
    }

    private void onCopyClick(final ChatMessage message, View ignored) {
        copyMessage(message);
    }

    /**
     * Ids are compared with PromptMessageBinder's constants; unknown ids fall through with no
     * effect.
     */
    private void onMessageAction(View ignored, final MessageActions.Action action, CharSequence title, final ChatMessage message) {
        final var id = action.getId();
        if (id == PromptMessageBinder.ACTION_COPY) {
            copyMessage(message);
        } else if (id == PromptMessageBinder.ACTION_OPEN) {
            openMessage(message);
        } else if (id == PromptMessageBinder.ACTION_DELETE) {
            confirmDelete(message);
        }
    }

    /**
     * Same mapping as onMessageAction but against ReplyMessageBinder's constants, since each
     * binder defines its own action ids.
     */
    private void onItemAction(View ignored, final MessageActions.Action action, CharSequence title, final ChatMessage message) {
        final var id = action.getId();
        if (id == ReplyMessageBinder.ACTION_COPY) {
            copyMessage(message);
        } else if (id == ReplyMessageBinder.ACTION_OPEN) {
            openMessage(message);
        } else if (id == ReplyMessageBinder.ACTION_DELETE) {
            confirmDelete(message);
        }
    }

    /**
     * The chat is marked inactive before the transaction; the back stack listener sets it active
     * again once the stack empties. addToBackStack lets a back event or pop remove the article.
     */
    public final void openMessage(final ChatMessage message) {
        viewModel.setActive(false);
        getChildFragmentManager()
            .beginTransaction()
            .setCustomAnimations(
                R.animator.anim0006,
                R.animator.anim000c,
                R.animator.anim000c,
                R.animator.anim000b)
            .add(
                containerId,
                ArticleFragment.class,
                ArticleFragment.newArguments(message.getId()),
                null)
            .addToBackStack(null)
            .commit();
    }

    /**
     * The text is loaded on the io scheduler and copied on the main thread; the binding to the
     * view lifecycle drops the result if the view is gone, and errors are only logged.
     */
    public final void copyMessage(final ChatMessage message) {
        viewModel
            .loadMessageText(message.getId())
            .subscribeOn(io.reactivex.rxjava3.schedulers.Schedulers.io())
            .observeOn(io.reactivex.rxjava3.android.schedulers.AndroidSchedulers.mainThread())
            .compose(LifecycleTransformers.bind(getViewLifecycleOwner()))
            .subscribe(
                this::copyToClipboard,
                common.log.Logger::error);
    }

    private void copyToClipboard(String text) {
        Toasts.copyText(requireContext(), text, R.string.str03a0);
    }

    /**
     * The dialog offers a single entry, and onClearPicked ignores which row was picked, so any
     * choice clears the messages.
     */
    public final void showClearMenu(View anchor) {
        DialogBuilder.create(requireContext())
            .setTitle(R.string.str00a0)
            .setItems(
                new String[]{ getString(R.string.str00b3) },
                this::onClearPicked)
            .showAnchored(anchor);
    }

    public final void confirmDelete(final ChatMessage message) {
        // The preview is cut to 50 characters and newlines become spaces so it fits one line of
        // the prompt; a null preview shows as an empty string. Example: "Hi\nthere" becomes "Hi
        // there".
        var preview = StringUtils.truncate(message.getText(), 50);
        final var text = preview != null ? preview.toString().replace("\n", " ") : "";
        DialogBuilder.create(requireContext())
            .setTitle(R.string.str0013)
            .setContent(getString(R.string.str00e3, text))
            .setPositiveButtonWithResult(
                android.R.string.ok, (view, result) -> deleteMessage(message, view, result))
            .setNegativeButton(android.R.string.cancel, null)
            .show();
    }

    /**
     * The dialog result is ignored; only the message id reaches the view model.
     */
    private void deleteMessage(final ChatMessage message, View ignored, DialogBuilder.Result result) {
        viewModel.deleteMessage(message.getId());
    }

    /**
     * If messageAdapter.getItemCount() is not positive, the type picker opens directly instead of the options
     * menu.
     */
    public final void showOptionsMenu(View anchor) {
        if (messageAdapter.getItemCount() <= 0) {
            showTypePicker(anchor);
            return;
        }
        // The ids 3, 2 and 1 given here are the ones onOptionSelected matches; the first entry
        // shows the selected service name or a default label.
        final var menu = new ArrayList<DialogBuilder.ListItem>();
        final var selectedService =
            viewModel.getSelectedService();
        menu.add(
            new DialogBuilder.ListItem(
                3,
                StringUtils.orDefault(
                    selectedService,
                    getString(R.string.str02c6))));
        menu.add(new DialogBuilder.ListItem(2, getString(R.string.str0150)));
        menu.add(new DialogBuilder.ListItem(1, getString(R.string.str00a0)));
        DialogBuilder.create(requireContext())
            .setListItems(
                menu,
                (adapterView, view1, position, id) ->
                    onOptionSelected(anchor, adapterView, view1, position, id))
            .showAnchored(anchor);
    }

    /**
     * Any other id is ignored.
     */
    private void onOptionSelected(View anchor, AdapterView<?> adapterView, View ignored1, int ignored2, long id) {
        if (id == 1) {
            showClearMenu(anchor);
            return;
        }
        if (id == 3) {
            showTypePicker(anchor);
            return;
        }
        if (id == 2) {
            exportTextFile();
        }
    }

    public final void exportTextFile() {
        // The default name is the title, or a fallback string, followed by an underscore and the
        // current time.
        final var defaultName =
            StringUtils.orDefault(
                (titleView.getText().toString()),
                getString(R.string.str03c5)) + "_" + TimeUtils.now();
        var handled = false;
        // The document picker is tried first; if no activity can handle it, the failure is logged
        // and the Downloads fallback runs.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                exportLauncher.launch(defaultName);
                handled = true;
            } catch (final ActivityNotFoundException e) {
                common.log.Logger.error(e);
            }
        }
        if (!handled) {
            // Posted to the view so the save starts on a later main-thread pass rather than inside
            // this call.
            requireView().post(() -> requestSave(defaultName));
        }
    }

    private void requestSave(String baseFileName) {
        saveWithPermission(baseFileName);
    }

    public final void saveWithPermission(final String baseFileName) {
        // The save is stored first so onPermissionResult can run it after the user answers the
        // prompt.
        pendingAction = () -> saveToDownloads(baseFileName);
        final var currentSdk = Build.VERSION.SDK_INT;
        // Only Android 6 through 9 (M to P) ask for write storage permission here; other versions
        // run the save directly.
        if (currentSdk >= Build.VERSION_CODES.M && currentSdk <= Build.VERSION_CODES.P) {
            permissionLauncher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        } else {
            pendingAction.run();
        }
    }

    /**
     * Cleared only after it runs on a granted result; a denied request leaves it in place.
     */
    public Runnable pendingAction = null;

    public final androidx.activity.result.ActivityResultLauncher<String> permissionLauncher =
        registerForActivityResult(
            new ActivityResultContracts.RequestPermission(),
            this::onPermissionResult);

    /**
     * A denial sends the user to the app settings screen instead of saving.
     */
    private void onPermissionResult(Boolean granted) {
        if (!granted) {
            AppInfo.openAppSettings(requireContext());
            return;
        }
        if (pendingAction != null) {
            pendingAction.run();
            pendingAction = null;
        }
    }

    private void saveToDownloads(String baseFileName) {
        // The base from exportTextFile already ends in a timestamp, so the file name carries two,
        // followed by .txt.
        final var fileName = baseFileName + "_" + TimeUtils.now() + ".txt";
        var fileUri =
            DocumentFiles.createPublicFile(requireContext(), Environment.DIRECTORY_DOWNLOADS, fileName, "text/plain");
        // A null Uri means the file could not be created, and the export stops silently.
        if (fileUri == null) {
            return;
        }
        var filePath =
            DocumentFiles.getDisplayName(requireContext(), fileUri);
        // The shown path is the Downloads directory joined with the name the provider gave the
        // file, which may differ from fileName.
        filePath = PathUtils.join(Environment.DIRECTORY_DOWNLOADS, filePath);
        exportAndNotify(fileUri, filePath);
    }

    private void setupExportButton(ImageView view) {
        AccessibilityUtils.styleIconButton(view);
        view.setImageDrawable(
            DrawableUtils.getIcon(requireContext(), R.drawable.draw006b, R.string.str035d)
        );
        view.setOnClickListener(
            new ClickCallback() {
                // The anchor is held weakly so a delayed callback does not keep a detached button
                // alive; if it was collected, no menu opens.
                private void showMenuFor(WeakReference<View> anchor) {
                    View anchorView = anchor.get();
                    if (anchorView == null) {
                        return;
                    }

                    showOptionsMenu(anchorView);
                }

                @Override
                public void onClicked(View v) {
                    // The keyboard is hidden first and the menu opens 30 ms later from a posted
                    // callback.
                    AppInfo.hideKeyboard(inputField);

                    final var anchorReference = new WeakReference<>(v);
                    v.postDelayed(() -> showMenuFor(anchorReference), 30L);
                }
            });
    }

    private void setupBackButton(ImageView view) {
        AccessibilityUtils.styleIconButton(view);
        view.setImageDrawable(
            DrawableUtils.getIcon(requireContext(), R.drawable.draw00a0, R.string.str0372)
        );
        view.setOnClickListener(this::onBackClick);
    }

    private void setupTitle(TextView view) {
        EditTextStyler.applyFont(view);
        EditTextStyler.setTextSize(view, AnimUtils.getTitleTextSize(requireContext()));
        // Single line with end ellipsis keeps long conversation titles from pushing the export
        // button off the toolbar.
        view.setSingleLine();
        view.setEllipsize(TextUtils.TruncateAt.END);
        view.setText(R.string.str0213);
        view.setTypeface(Typeface.DEFAULT_BOLD);
        EditTextStyler.applyTextDirection(view);
    }

    private void setupEmptyView(TextView view) {
        view.setTextColor(AnimUtils.getSecondaryTextColor(requireContext()));
        EditTextStyler.setTextSize(view, AnimUtils.getCaptionTextSize(requireContext()));
        AccessibilityUtils.styleEmptyText(view);
        EditTextStyler.applyTextDirection(view);
    }

    private void setupInputField(InputEditText view) {
        EditTextStyler.applyStyle(view);
        view.setInputType(
            InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE
        );
        // The field grows from one to five lines as text wraps, then scrolls inside itself.
        view.setMaxLines(5);
        view.setMinLines(1);
        view.setGravity(Gravity.TOP);
        view.setHint(R.string.str01e6);
        EditTextStyler.applyFont(view);
        EditTextStyler.setTextSize(
            view,
            AnimUtils.getInputTextSize(requireContext())
        );
    }

    public final void showTypePicker(View anchor) {
        final var services =
            viewModel.getServices();
        // With no services known, the view model is asked to load them and no dialog opens on this
        // tap.
        if (services == null || services.isEmpty()) {
            viewModel.requestServices(1);
            return;
        }
        // A single service leaves nothing to choose, so no picker is shown.
        if (services.size() == 1) {
            return;
        }
        final var selectedService =
            viewModel.getSelectedService();
        // indexOf also yields -1 when the selected service is not in the list, so the dialog then
        // opens with nothing checked.
        var selectedIndex =
            selectedService == null
                ? -1
                : services.indexOf(selectedService);
        DialogBuilder.create(requireContext())
            .setTitle(R.string.str02c6)
            .setSingleChoiceItems(
                services.toArray(new String[0]),
                selectedIndex,
                (adapterView, view, which, id) ->
                    onServiceSelected(selectedIndex, services, adapterView, view, which, id))
            .showAnchored(anchor);
    }

    private void onServiceSelected(
        int selectedIndex, List<String> services, AdapterView<?> adapterView, View ignored, int which, long id) {
        // Re-picking the checked entry changes nothing; otherwise the new service is set and its
        // name shown as a message.
        if (which == selectedIndex) {
            return;
        }
        var selectedService =
            services.get(which);
        viewModel.setService(selectedService);
        viewModel.showMessage(selectedService);
    }

    /**
     * A cancelled picker gives a null Uri, which exportAndNotify ignores. A null display path
     * makes the result a view model message instead of a toast.
     */
    private void onExportUriPicked(Uri uri) {
        exportAndNotify(uri, null);
    }

    public final void exportAndNotify(Uri uri, final String displayPath) {
        if (uri == null) {
            return;
        }
        // Text building and the write both run on the io scheduler; only the Boolean result comes
        // back on the main thread, bound to the view lifecycle.
        viewModel
            .buildExportText()
            .map(content -> writeTextToUri(uri, content))
            .subscribeOn(io.reactivex.rxjava3.schedulers.Schedulers.io())
            .observeOn(io.reactivex.rxjava3.android.schedulers.AndroidSchedulers.mainThread())
            .compose(LifecycleTransformers.bind(getViewLifecycleOwner()))
            .subscribe(
                success -> onExportResult(displayPath, success),
                common.log.Logger::error);
    }

    /**
     * Any failure opening or writing the stream is logged as a warning and reported as false;
     * try-with-resources closes the writer on both paths.
     */
    private Boolean writeTextToUri(Uri uri, String content) {
        try (var writer =
                 new BufferedWriter(
                     new OutputStreamWriter(DocumentFiles.openOutputStream(requireContext(), uri)))) {
            writer.write(content);
            return true;
        } catch (final Exception e) {
            common.log.Logger.warn(e);
        }
        return false;
    }

    private void onExportResult(String displayPath, Boolean success) {
        // A failed write shows nothing to the user.
        if (!success) {
            return;
        }
        if (displayPath != null) {
            Toasts.showMessage(
                requireContext(),
                R.string.str00f8,
                requireContext().getString(R.string.str014c, displayPath));
            return;
        }
        viewModel.showMessage(getString(R.string.str00d3));
    }

    private void onDeleteClick(final ChatMessage item, final View unused) {
        confirmDelete(item);
    }

    /**
     * Back is routed through the view model rather than popping a fragment directly.
     */
    private void onBackClick(View unused) {
        viewModel.navigate(0);
    }

    private void onClearPicked(
        AdapterView<?> adapterView, View ignored, int position, long id) {
        viewModel.clearMessages();
    }

    /**
     * With no items lastIndex is -1, the value of RecyclerView.NO_POSITION.
     */
    private void scrollToLatest() {
        final var lastIndex =
            messageAdapter.getItemCount() - 1;
        messageList.scrollToPosition(lastIndex);
    }
}

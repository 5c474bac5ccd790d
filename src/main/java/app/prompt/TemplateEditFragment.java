/*
 * Edits a prompt template made of a title, a seven-line content field and a list of placeholder
 * variables whose text is handed to InputUtils.copyText when tapped. With an "id" argument the
 * stored item is loaded on an io thread and bound on the main thread. Without one, a blank item of
 * the requested type is created with a null id. save compares a key built from the current title
 * and content with originalKey, which is taken at load time. From that it either closes, asks for
 * confirmation, or validates and persists. Persisting inserts with a new UUID or updates, then
 * posts the id as a fragment result and leaves through dismiss, which turns off the back callback
 * first.
 */
package app.prompt;

import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import androidx.activity.OnBackPressedCallback;

import app.ui.dialog.DialogBuilder;
import lib.shared.ui.result.LoadResult;
import lib.ui.kit.adapter.MultiTypeAdapter;
import lib.ui.kit.item.SectionBinder;
import lib.ui.kit.item.SectionItem;
import lib.ui.kit.util.DimenUtils;
import lib.ui.kit.util.DimensionUtil;
import lib.ui.kit.util.InputUtils;
import lib.kit.common.util.StringUtils;
import lib.ui.kit.util.ThemeColors;
import lib.ui.kit.builder.ViewBuilder;
import lib.ui.kit.toolbar.ToolbarMenu;

import app.core.data.item.ItemRepository;
import app.core.data.item.PromptItem;
import app.core.data.item.PromptTextUtils;
import app.browser.inject.FileRepositoryProvider;
import app.browser.common.base.BaseEditorFragment;
import app.browser.common.rx.LifecycleTransformers;
import app.core.ui.style.EditTextStyler;
import app.core.ui.style.AnimUtils;
import app.browser.common.util.AppInfo;
import app.browser.common.util.AccessibilityUtils;
import app.browser.common.util.ToolbarUtils;
import app.core.base.util.PromptKeyUtils;
import app.browser.common.util.ProfileRepository;
import app.ui.tabs.TitledEditLayout;
import app.core.prompt.model.VariableItem;
import app.core.prompt.model.VariableViewBinder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import mark.vib.R;

public class TemplateEditFragment extends BaseEditorFragment {
    public EditText contentInput;
    public EditText titleInput;
    public ToolbarMenu toolbar;
    public ItemRepository repository;
    /**
     * Key of the title and content as loaded. It stays null for new items and when loading fails,
     * and save then treats an empty key as unchanged.
     */
    public String originalKey;
    public RecyclerView variablesList;
    public MultiTypeAdapter variablesAdapter;
    /**
     * The item being edited. Its id is null until an insert succeeds, and saveItem uses that null
     * to choose insert over update.
     */
    public PromptItem currentItem;
    /**
     * Built with true, and its handleOnBackPressed() runs save(true), so leaving with edited
     * fields shows a confirm dialog instead of closing.
     */
    public final OnBackPressedCallback backCallback = new OnBackPressedCallback(true) {
        @Override
        public void handleOnBackPressed() {
            save(true);
        }
    };

    /**
     * Arguments for a new template. onViewCreated reads "type" only when no "id" is present.
     */
    public static Bundle typeArgs(int type) {
        Bundle args = new Bundle();
        args.putInt("type", type);
        return args;
    }

    public static Bundle idArgs(String id) {
        // TextUtils.isEmpty is true for both null and "", so the caller gets a null bundle, and
        // the fragment then opens as a new webpage template.
        if (TextUtils.isEmpty(id)) {
            return null;
        }
        Bundle args = new Bundle();
        args.putString("id", id);
        return args;
    }

    @Override
    public View onCreateContentView(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup container
    ) {
        LinearLayout layout = new ViewBuilder<>(
                new LinearLayout(requireContext()),
                new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                )
        ).padding(
                DimensionUtil.dp(
                        requireContext(),
                        12
                )
        ).apply(
                view -> view.setOrientation(
                        LinearLayout.VERTICAL
                )
        ).build();

        TitledEditLayout titleLayout = new ViewBuilder<>(
                new TitledEditLayout(requireContext()),
                new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                )
        ).marginTop(
                DimensionUtil.dp(
                        requireContext(),
                        12
                )
        ).marginBottom(
                DimensionUtil.dp(
                        requireContext(),
                        8
                )
        ).paddingHorizontal(
                DimensionUtil.dp(
                        requireContext(),
                        16
                )
        ).background(
                DimenUtils.getDrawable(
                        requireContext(),
                        R.drawable.draw0016
                )
        ).apply(
                this::styleInput
        ).build();

        // The title field is owned by TitledEditLayout, and its EditText is kept here so that save
        // and bindItem can read and write it.
        titleInput = titleLayout.getEditText();

        contentInput = new ViewBuilder<>(
                new EditText(requireContext()),
                new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                )
        ).marginBottom(
                DimensionUtil.dp(
                        requireContext(),
                        8
                )
        ).paddingHorizontal(
                DimensionUtil.dp(
                        requireContext(),
                        16
                )
        ).background(
                DimenUtils.getDrawable(
                        requireContext(),
                        R.drawable.draw0016
                )
        ).apply(
                this::styleEditText
        ).build();

        variablesList = new ViewBuilder<>(
                new RecyclerView(requireContext()),
                new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                )
        ).margin(
                1,
                18
        ).apply(
                AccessibilityUtils::applyListStyle
        ).build();

        layout.addView(
                titleLayout
        );

        layout.addView(
                contentInput
        );

        layout.addView(
                variablesList
        );

        return layout;
    }

    @Override
    public void onViewCreated(View view, Bundle state) {
        super.onViewCreated(view, state);
        // Registered with the view lifecycle owner, so the callback is removed when the view is
        // destroyed and is added again if the view is recreated.
        requireActivity().getOnBackPressedDispatcher().addCallback(
                getViewLifecycleOwner(),
                backCallback
        );
        // Must be set before the background load below, because loadItem reads it on the io
        // thread.
        repository = FileRepositoryProvider.getTemplates();
        variablesList.setItemAnimator(
                new androidx.recyclerview.widget.DefaultItemAnimator()
        );
        variablesList.setLayoutManager(
                new LinearLayoutManager(
                        requireContext()
                )
        );
        // Starts empty. refreshVariables fills it once the item type is known, either right away
        // for new items or after bindItem.
        variablesAdapter = new MultiTypeAdapter(
                Collections.emptyList()
        );
        VariableViewBinder variablesBinder = new VariableViewBinder();

        variablesBinder.setOnItemClickListener(
                this::onVariableClick
        );
        variablesAdapter.register(
                VariableItem.class,
                variablesBinder
        );
        variablesAdapter.register(
                SectionItem.class,
                new SectionBinder()
        );
        variablesList.setAdapter(
                variablesAdapter
        );
        String promptId = getArguments() == null ? null : getArguments().getString("id");

        if (promptId == null) {
            // A missing "type" defaults to TYPE_WEBPAGE. Any other value produces an input-type
            // item.
            int promptType = getArguments() == null ? PromptItem.TYPE_WEBPAGE : getArguments().getInt("type", PromptItem.TYPE_WEBPAGE);

            currentItem = promptType == PromptItem.TYPE_WEBPAGE
                    ? PromptItem.createWebpage("", "")
                    : PromptItem.createInput("", "");

            // A null id marks the item as never saved, so the first successful save inserts it.
            currentItem.setId(null);

            // originalKey is left null here, so backing out of an untouched new form closes it
            // without a dialog.
            refreshVariables(currentItem.getType());
            return;
        }

        // The repository read runs on the io scheduler and bindItem runs on the main thread. The
        // chain is composed with LifecycleTransformers.bind on the view lifecycle owner, and
        // errors only reach Logger.debug, which leaves the form empty.
        io.reactivex.rxjava3.core.Single.fromCallable(() -> loadItem(promptId)).subscribeOn(io.reactivex.rxjava3.schedulers.Schedulers.io()).observeOn(io.reactivex.rxjava3.android.schedulers.AndroidSchedulers.mainThread()).compose(LifecycleTransformers.bind(getViewLifecycleOwner())).subscribe(this::bindItem, common.log.Logger::debug);
    }

    private LoadResult<PromptItem> loadItem(String id) {
        // Wraps the lookup in a LoadResult, so bindItem branches on isSuccess instead of checking
        // for null.
        return LoadResult.of(repository.findById(id));
    }

    private void bindItem(LoadResult<PromptItem> itemResult) {
        if (itemResult.isSuccess()) {
            currentItem = itemResult.getData();

            titleInput.setText(itemResult.getData().getTitle());
            contentInput.setText(itemResult.getData().getContent());

            // The comparison baseline is built from the stored title and content. save builds its
            // key from the sanitized, trimmed title and the normalized content.
            originalKey = PromptKeyUtils.buildKey(itemResult.getData().getTitle(), itemResult.getData().getContent());

            // Uses the toolbar saved by setupToolbar to retitle the screen for editing an existing
            // item.
            toolbar.setTitle(getString(R.string.str0018));
        } else {
            // On a failed load the editor falls back to a blank webpage item with a null id, so
            // saving creates a new entry, and originalKey stays null.
            currentItem = PromptItem.createWebpage("", "");
            currentItem.setId(null);
        }

        refreshVariables(currentItem.getType());
    }

    @Override
    public void setupToolbar(@NonNull ToolbarMenu menu) {
        super.setupToolbar(menu);
        ToolbarUtils.setTitle(
                menu,
                R.string.str0022
        );
        // The single menu item saves directly through onSaveClick, which calls save(false) and
        // skips the discard question.
        menu.addItem(
                new ToolbarMenu.Item(
                        1,
                        1,
                        null,
                        getString(
                                R.string.str002e
                        )
                ),
                this::onSaveClick
        );
        // Kept so that bindItem can change the title after the asynchronous load.
        toolbar = menu;
    }

    @Override
    public void onPause() {
        // Hides the keyboard before the fragment leaves the foreground.
        AppInfo.hideKeyboard(
                contentInput
        );
        super.onPause();
    }

    private void onSaveClick(View view) {
        save(false);
    }

    /**
     * askFirst is true for back presses, where a changed form asks before discarding. With false the
     * form is validated and saved directly. The change check runs before validation, so an untouched
     * form closes even while its fields are empty.
     */
    public final void save(boolean askFirst) {
        String title = StringUtils.sanitize(
                titleInput.getText().toString()
        ).trim();

        String content = ProfileRepository.normalize(
                contentInput.getText().toString()
        );

        String key = PromptKeyUtils.buildKey(title, content);

        // Closes without saving in two cases: a new item whose key is empty, or an item whose key
        // equals the loaded one. Example: loading "A" and "x", then typing and deleting a letter,
        // rebuilds the same key and simply closes.
        if ((originalKey == null && key.isEmpty()) || key.equals(originalKey)) {
            dismiss();
            return;
        }

        if (askFirst) {
            // Confirm runs save(false), which still validates, so confirming with an empty title
            // keeps the editor open with the title marked. Cancel discards through dismiss.
            DialogBuilder.create(requireContext()).setTitle(R.string.str00f8).setMessage(R.string.str0207).setPositiveButtonWithResult(R.string.str002e, this::onConfirmSave).setNegativeButton(android.R.string.cancel, this::onCancelDiscard).show();
            return;
        }

        // The title is checked before the content, so when both are empty only the title is marked
        // and focused.
        if (title.isEmpty()) {
            DimensionUtil.markError(titleInput);
            InputUtils.focus(titleInput);
            return;
        }

        if (content.isEmpty()) {
            DimensionUtil.markError(contentInput);
            InputUtils.focus(contentInput);
            return;
        }

        // currentItem is changed only after validation passes, so a rejected save leaves the item
        // as it was.
        currentItem.setTitle(title);
        currentItem.setContent(content);

        currentItem.setPreview(PromptTextUtils.buildPreview(content, currentItem.getType()));
        // Must follow setPreview, because the search key is derived from the preview just
        // computed, not from the raw content.
        currentItem.setSearchKey(PromptTextUtils.buildSearchKey(currentItem.getPreview()));

        // saveItem runs on the io scheduler and sendResult on the main thread. A thrown error is
        // only logged, and the editor stays open.
        io.reactivex.rxjava3.core.Single.fromCallable(this::saveItem).subscribeOn(io.reactivex.rxjava3.schedulers.Schedulers.io()).observeOn(io.reactivex.rxjava3.android.schedulers.AndroidSchedulers.mainThread()).compose(LifecycleTransformers.bind(getViewLifecycleOwner()))
                .subscribe(
                        this::sendResult, common.log.Logger::error
                );
    }

    private Boolean saveItem() {
        if (currentItem.getId() == null) {
            // A new item gets the same timestamp for created and updated, and a random UUID as its
            // id.
            long now = System.currentTimeMillis();

            currentItem.setUpdatedAt(now);
            currentItem.setCreatedAt(now);

            String id = UUID.randomUUID().toString();

            currentItem.setId(id);

            if (!repository.insert(currentItem)) {
                // Resets the id when the insert fails, so a later retry inserts again instead of
                // updating an entry that does not exist.
                currentItem.setId(null);
                return false;
            }
            return true;
        }

        // Existing items only refresh updatedAt. createdAt is kept.
        currentItem.setUpdatedAt(System.currentTimeMillis());

        return repository.update(currentItem.getId(), currentItem);
    }

    private void sendResult(Boolean saved) {
        // A false result from insert or update leaves the editor open without any message.
        if (!saved) {
            return;
        }
        Bundle result = new Bundle();
        // Posts the saved id under both the request key and the bundle key "sug_result", then
        // closes.
        result.putString("sug_result", currentItem.getId());
        getParentFragmentManager().setFragmentResult("sug_result", result);
        dismiss();
    }

    private void onConfirmSave(View view, DialogBuilder.Result result) {
        // Reached from the confirmation dialog's positive button. It repeats save without asking,
        // so the change check and validation run again.
        save(false);
    }

    private void onCancelDiscard(View view) {
        dismiss();
    }

    private void styleInput(TitledEditLayout inputLayout) {
        EditText editText = inputLayout.getEditText();
        editText.setInputType(InputType.TYPE_CLASS_TEXT);
        // Single-line text whose keyboard action moves focus to the next field, which is the
        // content field.
        editText.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        editText.setTextColor(ThemeColors.resolve(requireContext(), R.attr.attr0026));
        editText.setHintTextColor(ThemeColors.resolve(requireContext(), R.attr.attr0027));
        editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, AnimUtils.getTextSize(requireContext()));
        editText.setHint(R.string.str018e);
    }

    private void styleEditText(EditText editText) {
        EditTextStyler.applyStyle(editText);
        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        // Setting lines, maxLines and minLines to 7 fixes the field at seven lines tall. Longer
        // text scrolls inside it, starting from the top because of the TOP gravity.
        editText.setLines(7);
        editText.setMaxLines(7);
        editText.setMinLines(7);
        editText.setTextColor(ThemeColors.resolve(requireContext(), R.attr.attr0026));
        editText.setHintTextColor(ThemeColors.resolve(requireContext(), R.attr.attr0027));
        editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, AnimUtils.getTextSize(requireContext()));
        editText.setHint(R.string.str00b8);
        editText.setHorizontallyScrolling(false);
        editText.setGravity(Gravity.TOP);
        AccessibilityUtils.setHorizontallyScrolling(editText, false);
    }

    public final void refreshVariables(int type) {
        // The list always starts with a section header and ends with {{time}}. A webpage template
        // adds its three webpage placeholders in between, for five items, and an input template
        // adds {{input}}, for three.
        List<Object> variables = new ArrayList<>();
        variables.add(new SectionItem(getString(R.string.str0073)));

        if (type == PromptItem.TYPE_WEBPAGE) {
            variables.add(new VariableItem("{{webpage_url}}", getString(R.string.a09)));
            variables.add(new VariableItem("{{webpage_title}}", getString(R.string.a08)));
            variables.add(new VariableItem("{{webpage_content}}", getString(R.string.a07)));
        } else {
            variables.add(new VariableItem("{{input}}", getString(R.string.a05)));
        }

        variables.add(new VariableItem("{{time}}", getString(R.string.a06)));

        variablesAdapter.setItems(variables);
        // The whole list is replaced, so the adapter is told that all of its data changed.
        variablesAdapter.notifyDataSetChanged();
    }

    private void onVariableClick(View view, int position, VariableItem item) {
        // Hands the placeholder text itself, for example "{{time}}", to InputUtils.copyText
        // together with a string resource.
        String value = item.getValue();
        InputUtils.copyText(requireContext(), value, R.string.str03a0);
    }

    public final void dismiss() {
        // Disabling the callback first is required. Otherwise the activity's onBackPressed would
        // reach handleOnBackPressed again, call save(true), and never leave the screen.
        backCallback.setEnabled(false);
        requireActivity().onBackPressed();
    }

}

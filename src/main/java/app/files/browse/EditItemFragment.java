/*
 * A form editor for one FileItem with domain, user, password and notes fields. onViewCreated reads
 * the "id" argument and loads that item on an io thread; bindItem then fills the fields and
 * records a key of the loaded values. saveChanges, reached from the toolbar button or a back
 * press, builds the same key from the inputs. If nothing changed it closes. A back press with
 * changes asks first. Otherwise it validates, looks for another item with the same domain and
 * user, then inserts or updates on an io thread. On success it posts the item id as the "result"
 * fragment result.
 */
package app.files.browse;

import android.animation.ObjectAnimator;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager.LayoutParams;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.activity.OnBackPressedCallback;

import app.ui.dialog.DialogBuilder;

import lib.ui.kit.builder.ViewBuilder;
import lib.ui.kit.click.ClickCallback;
import lib.ui.kit.toolbar.ToolbarMenu;
import lib.ui.kit.util.DimenUtils;
import lib.ui.kit.util.DimensionUtil;
import lib.core.ui.util.FormUtils;
import lib.kit.common.util.StringUtils;
import lib.ui.kit.util.ThemeColors;
import app.url.Decoder;
import app.url.UrlTools;

import app.files.data.model.FileItem;
import app.files.data.model.FileRepository;
import app.browser.inject.FileRepositoryProvider;
import app.files.browse.dialog.ActionCallback;
import app.files.browse.dialog.FragmentDialogs;
import app.files.browse.dialog.FragmentDialogsImpl;
import app.browser.common.base.BaseEditorFragment;
import app.browser.common.rx.LifecycleTransformers;
import app.core.ui.style.AnimUtils;
import app.core.ui.style.EditTextStyler;
import app.browser.common.util.AccessibilityUtils;
import app.browser.common.util.AppInfo;
import app.core.base.util.PromptKeyUtils;
import app.browser.common.util.ToolbarUtils;
import app.ui.tabs.TitledEditLayout;

import java.util.Locale;
import java.util.UUID;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.schedulers.Schedulers;

import common.log.Logger;

import mark.vib.R;

public class EditItemFragment extends BaseEditorFragment {

    public ToolbarMenu toolbar;
    public LinearLayout rootLayout;
    public EditText urlInput;
    public EditText userInput;
    public EditText passwordInput;
    public EditText notesInput;
    public FileItem currentItem;
    /**
     * Key of the values last loaded by bindItem; it stays null when no item was loaded, and then
     * only an empty key from the inputs closes without a prompt.
     */
    public String originalSnapshot;
    public FileRepository siteStore;

    public final FragmentDialogs dialogHelper = new FragmentDialogsImpl(this);
    /**
     * False until the first onStop, so the check in onResume is skipped when the screen first
     * opens.
     */
    public boolean hasResumed = false;
    /**
     * Enabled from the start so every back press routes into saveChanges(true); closeScreen
     * disables it before forwarding the back press, or that call would land here again.
     */
    public final OnBackPressedCallback backPressedCallback =
            new OnBackPressedCallback(true) {
                @Override
                public void handleOnBackPressed() {
                    saveChanges(true);
                }
            };

    /**
     * A null or empty id yields null arguments, so the fragment starts with no "id" and edits a
     * new item.
     */
    public static Bundle createArguments(String itemId) {
        if ((itemId == null) || itemId.isEmpty()) return null;

        final Bundle args = new Bundle();
        args.putString("id", itemId);
        return args;
    }

    @Override
    public void onResume() {
        super.onResume();
        // FLAG_SECURE keeps the credentials out of screenshots and the recent-apps preview; onStop
        // clears it again.
        requireActivity().getWindow().setFlags(
                LayoutParams.FLAG_SECURE,
                LayoutParams.FLAG_SECURE
        );

        // After coming back, the form stays hidden until the check succeeds.
        if (hasResumed) {
            rootLayout.setVisibility(View.GONE);

            // Cancelling goes through closeScreen, so the back callback is bypassed and no save
            // prompt appears.
            dialogHelper.show(getString(R.string.a0e), getString(R.string.str03c3), new ActionCallback(requireContext()) {
                @Override
                public void onCancel() {
                    closeScreen();
                }

                @Override
                public void onSuccess() {
                    EditItemFragment.this.rootLayout.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    @Override
    public void onStop() {
        requireActivity().getWindow().clearFlags(LayoutParams.FLAG_SECURE);
        // Set here so every later onResume asks for the check; the very first onResume never does.
        hasResumed = true;
        super.onStop();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        siteStore = FileRepositoryProvider.getFileRepository();
        requireActivity().getOnBackPressedDispatcher().addCallback(getViewLifecycleOwner(), backPressedCallback);
        EditTextStyler.applyTheme(view);
        // A blank item is set before any load so saveChanges always has an object to fill, even
        // with no id or a failed load; a later bindItem replaces it.
        currentItem = new FileItem();
        final String itemId = (getArguments() != null)
                ? getArguments().getString("id")
                : null;
        if ((itemId != null) && !itemId.isEmpty()) {
            loadItemById(itemId);
        }
    }

    @Override
    public View onCreateContentView(LayoutInflater inflater, ViewGroup container) {
        // The four fields share the same margins, padding and background. URL and user sit inside
        // TitledEditLayout containers, while password and notes are plain EditTexts added
        // directly. The input fields assigned here are read by bindItem and saveChanges.
        rootLayout = new ViewBuilder<>(
                new LinearLayout(requireContext()),
                new FrameLayout.LayoutParams(
                        LayoutParams.MATCH_PARENT,
                        LayoutParams.MATCH_PARENT))
                .padding(DimensionUtil.dp(requireContext(), 12))
                .apply((LinearLayout layout) -> layout.setOrientation(LinearLayout.VERTICAL))
                .build();

        final TitledEditLayout urlContainer = new ViewBuilder<>(
                new TitledEditLayout(requireContext()),
                new LinearLayout.LayoutParams(
                        LayoutParams.MATCH_PARENT,
                        LayoutParams.WRAP_CONTENT))
                .marginTop(DimensionUtil.dp(requireContext(), 10))
                .paddingHorizontal(DimensionUtil.dp(requireContext(), 16))
                .paddingVertical(DimensionUtil.dp(requireContext(), 12))
                .backgroundResource(R.drawable.draw0016)
                .apply(this::configureUrlField)
                .build();
        urlInput = urlContainer.getEditText();

        final TitledEditLayout loginContainer = new ViewBuilder<>(
                new TitledEditLayout(requireContext()),
                new LinearLayout.LayoutParams(
                        LayoutParams.MATCH_PARENT,
                        LayoutParams.WRAP_CONTENT))
                .marginTop(DimensionUtil.dp(requireContext(), 10))
                .paddingHorizontal(DimensionUtil.dp(requireContext(), 16))
                .paddingVertical(DimensionUtil.dp(requireContext(), 12))
                .backgroundResource(R.drawable.draw0016)
                .apply(this::configureUserField)
                .build();
        userInput = loginContainer.getEditText();

        passwordInput = new ViewBuilder<>(
                new EditText(requireContext()),
                new LinearLayout.LayoutParams(
                        LayoutParams.MATCH_PARENT,
                        LayoutParams.WRAP_CONTENT))
                .marginTop(DimensionUtil.dp(requireContext(), 10))
                .paddingHorizontal(DimensionUtil.dp(requireContext(), 16))
                .paddingVertical(DimensionUtil.dp(requireContext(), 12))
                .backgroundResource(R.drawable.draw0016)
                .apply(this::configurePasswordField)
                .build();

        notesInput = new ViewBuilder<>(
                new EditText(requireContext()),
                new LinearLayout.LayoutParams(
                        LayoutParams.MATCH_PARENT,
                        LayoutParams.WRAP_CONTENT))
                .marginTop(DimensionUtil.dp(requireContext(), 10))
                .paddingHorizontal(DimensionUtil.dp(requireContext(), 16))
                .paddingVertical(DimensionUtil.dp(requireContext(), 12))
                .background(DimenUtils.getDrawable(requireContext(), R.drawable.draw0016))
                .apply(this::configureNotesField)
                .build();

        rootLayout.addView(urlContainer);
        rootLayout.addView(loginContainer);
        rootLayout.addView(passwordInput);
        rootLayout.addView(notesInput);

        return rootLayout;
    }

    /**
     * Keeps the menu in toolbar, which bindItem later uses to retitle the screen for an existing
     * item.
     */
    @Override
    public void setupToolbar(ToolbarMenu menu) {
        toolbar = menu;

        ToolbarUtils.setTitle(toolbar, R.string.str0022);

        final ToolbarMenu.Item item = new ToolbarMenu.Item(
                DimensionUtil.generateViewId(),
                0,
                null,
                getString(R.string.str002e));
        // The toolbar save calls saveChanges(false), which skips the confirmation dialog and goes
        // straight to validation.
        toolbar.addItem(item, new ClickCallback() {
            @Override
            public void onClick(View view) {
                saveChanges(false);
            }
        });
    }

    private void configureUrlField(TitledEditLayout container) {
        final EditText input = container.getEditText();
        EditTextStyler.applyStyle(input);
        input.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        // No suggestions for the domain; IME_ACTION_NEXT moves focus to the next field instead of
        // closing the keyboard.
        input.setInputType(
                InputType.TYPE_CLASS_TEXT
                        | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        input.setHint(R.string.str018f);
        input.setGravity(Gravity.CENTER_VERTICAL);
        AccessibilityUtils.configureInput(input);
        EditTextStyler.setTextSize(
                input,
                AnimUtils.getTextSize(requireContext())
        );
    }

    private void configureUserField(TitledEditLayout container) {
        final EditText input = container.getEditText();
        EditTextStyler.applyStyle(input);
        input.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        input.setInputType(
                InputType.TYPE_CLASS_TEXT
                        | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        input.setHint(R.string.str0190);
        input.setGravity(Gravity.CENTER_VERTICAL);
        AccessibilityUtils.configureInput(input);
        EditTextStyler.setTextSize(
                input,
                AnimUtils.getTextSize(requireContext())
        );
    }

    private void configurePasswordField(EditText input) {
        EditTextStyler.applyStyle(input);
        input.setLines(1);
        input.setMinLines(1);
        input.setMaxLines(1);
        input.setImeOptions(EditorInfo.IME_ACTION_NEXT);

        // The password variation masks the typed characters.
        final int textFlag = InputType.TYPE_TEXT_VARIATION_PASSWORD;
        input.setInputType(InputType.TYPE_CLASS_TEXT | textFlag);
        // setAutofillHints exists only from API 26, hence the version guard.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            input.setAutofillHints(View.AUTOFILL_HINT_PASSWORD);
        }

        input.setHint(R.string.str018c);
        input.setGravity(Gravity.CENTER_VERTICAL);
        AccessibilityUtils.configureInput(input);
        EditTextStyler.setTextSize(
                input,
                AnimUtils.getTextSize(requireContext())
        );

        DimensionUtil.secureInput(input);
    }

    private void configureNotesField(EditText input) {
        EditTextStyler.applyStyle(input);
        input.setInputType(
                InputType.TYPE_CLASS_TEXT
                        | InputType.TYPE_TEXT_FLAG_MULTI_LINE
                        | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        // Fixed at five lines with top gravity and horizontal scrolling off, so long notes wrap
        // inside a box of constant height.
        input.setLines(5);
        input.setMaxLines(5);
        input.setMinLines(5);
        input.setTextColor(ThemeColors.resolve(requireContext(), R.attr.attr0026));
        input.setHintTextColor(ThemeColors.resolve(requireContext(), R.attr.attr0027));
        input.setTextSize(TypedValue.COMPLEX_UNIT_PX, AnimUtils.getTextSize(requireContext()));
        input.setHint(getString(R.string.str0221));
        input.setHorizontallyScrolling(false);
        input.setGravity(Gravity.TOP);
        AccessibilityUtils.setHorizontallyScrolling(input, false);
        EditTextStyler.applyMultiLineStyle(input);
    }

    /**
     * Loads on an io thread and binds on the main thread, tied to the view lifecycle. Errors are
     * only logged and leave the form as it was. onOpenExistingConfirmed also calls this to switch
     * the form to a duplicate.
     */
    public final void loadItemById(String itemId) {
        Single.fromCallable(() -> loadItem(itemId))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .compose(LifecycleTransformers.bind(getViewLifecycleOwner()))
                .subscribe(
                        item -> bindItem(item),
                        Logger::error
                );
    }

    /**
     * An unknown id yields a fresh FileItem rather than null, since a null from
     * Single.fromCallable would arrive as an error instead of a value.
     */
    private FileItem loadItem(String itemId) {
        FileItem item = siteStore.findById(itemId);
        if (item == null) {
            item = new FileItem();
        }
        return item;
    }

    private void bindItem(FileItem item) {
        currentItem = item;
        // Only an item with an id gets the edit title; a fresh item keeps the title set in
        // setupToolbar.
        if (currentItem.getId() != null) {
            toolbar.setTitle(getString(R.string.str0018));
        }

        urlInput.setText(item.getDomain());
        userInput.setText(item.getUser());
        passwordInput.setText(item.getPassword());
        notesInput.setText(item.getNotes());
        // The snapshot uses the stored values as they are, while saveChanges keys trimmed and
        // normalized inputs; a stored domain "example.com " therefore counts as changed on the
        // next save.
        originalSnapshot = PromptKeyUtils.buildKey(
                item.getDomain(),
                item.getUser(),
                item.getPassword(),
                StringUtils.orEmpty(item.getNotes())
        );
    }

    public final void saveChanges(boolean fromBack) {
        final Decoder decoder = Decoder.instance;
        // Input containing "://" goes through UrlTools.getHost, and every domain then through
        // Decoder.decode, before it is compared or stored.
        String domain = urlInput.getText().toString().trim();
        if (domain.contains("://")) {
            domain = UrlTools.instance.getHost(domain);
        }
        domain = decoder.decode(domain);

        final String user = userInput.getText().toString().trim();
        final String password = passwordInput.getText().toString().trim();
        final String notes = notesInput.getText().toString().trim();

        final String snapshot = PromptKeyUtils.buildKey(domain, user, password, notes);
        // Two ways to close silently: no item was loaded and the key from the inputs is empty, or
        // the key equals the loaded snapshot.
        if (((originalSnapshot == null) && snapshot.isEmpty()) || snapshot.equals(originalSnapshot)) {
            closeScreen();
            return;
        }

        // A back press with changes asks first: the save button reruns this method with fromBack
        // false, and the cancel-labelled button discards and closes. Validation is therefore
        // reached only after choosing save.
        if (fromBack) {
            DialogBuilder.create(requireContext())
                    .setTitle(R.string.str00f8)
                    .setContentText(R.string.str0207)
                    .setNeutralButtonWithResult(
                            R.string.str002e,
                            (View view, DialogBuilder.Result result) -> onSaveConfirmed(view, result)
                    )
                    .setPositiveButton(
                            android.R.string.cancel,
                            (View view) -> onCancelDiscard(view)
                    )
                    .show();
            return;
        }
        // Checks run in the order domain, user, password; the first empty one is flagged and the
        // save stops. Notes may be empty.
        if (domain.isEmpty()) {
            FormUtils.showFieldError(urlInput, true);
            return;
        } else if (user.isEmpty()) {
            FormUtils.showFieldError(userInput, true);
            return;
        } else if (password.isEmpty()) {
            FormUtils.showFieldError(passwordInput, true);
            return;
        }

        final String duplicateId = siteStore.findIdByDomainAndUser(domain, user);
        // A match on the item's own id is not a duplicate, so an existing item keeps saving under
        // its unchanged domain and user.
        final boolean hasDuplicate = (duplicateId != null) && !duplicateId.equals(currentItem.getId());
        if (hasDuplicate) {
            // OK loads the existing item into the form in place of the current edits; cancel only
            // closes the dialog and leaves the typed values.
            DialogBuilder.create(requireContext())
                    .setTitle(R.string.str025c)
                    .setContent(getString(R.string.str025d, domain))
                    .setNeutralButtonWithResult(
                            android.R.string.ok,
                            (View view, DialogBuilder.Result result) -> onOpenExistingConfirmed(duplicateId, view, result)
                    )
                    .setPositiveButton(
                            android.R.string.cancel,
                            null
                    )
                    .show();
            return;
        }

        // The inputs are copied into currentItem on the main thread before saveItem reads it on
        // the io thread.
        currentItem.setDomain(domain);
        currentItem.setUser(user);
        currentItem.setPassword(password);
        currentItem.setNotes(notes);

        // The boolean from saveItem reaches onSaveFinished on the main thread; a thrown error is
        // only logged and the screen stays open.
        Single.fromCallable(() -> saveItem())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .compose(LifecycleTransformers.bind(getViewLifecycleOwner()))
                .subscribe(
                        result -> onSaveFinished(result),
                        Logger::error
                );
    }

    /**
     * Inserts when currentItem has no id and updates otherwise, returning whether the store
     * accepted the write.
     */
    private Boolean saveItem() {
        if (currentItem.getId() == null) {
            final long now = System.currentTimeMillis();
            // A new id is a random UUID lower-cased with Locale.ROOT, so the device language
            // cannot change its letters; created and updated times share one timestamp.
            currentItem.setId(UUID.randomUUID().toString().toLowerCase(Locale.ROOT));
            currentItem.setUpdatedAt(now);
            currentItem.setCreatedAt(now);
            if (!siteStore.insert(currentItem)) {
                // The id is cleared after a failed insert, so the next save tries an insert again
                // instead of an update of a row that does not exist.
                currentItem.setId(null);
                return Boolean.FALSE;
            } else {
                return Boolean.TRUE;
            }
        } else {
            // An update touches only updatedAt; createdAt keeps its stored value.
            final long now = System.currentTimeMillis();
            currentItem.setUpdatedAt(now);
            return siteStore.update(currentItem.getId(), currentItem);
        }
    }

    /**
     * On false the screen stays open with no message. On true the saved id goes to the parent
     * fragment manager under the "result" key, and then the screen closes.
     */
    private void onSaveFinished(Boolean result) {
        if (!result) {
            return;
        }
        final Bundle bundle = new Bundle();
        bundle.putString("result", currentItem.getId());
        getParentFragmentManager().setFragmentResult("result", bundle);
        closeScreen();
    }

    private void onCancelDiscard(View view) {
        closeScreen();
    }

    private void onSaveConfirmed(View view, DialogBuilder.Result result) {
        saveChanges(false);
    }

    private void onOpenExistingConfirmed(
            String duplicateId,
            View view,
            DialogBuilder.Result result
    ) {
        loadItemById(duplicateId);
        // Blinks the password field: alpha runs 1, 0, 1, 0, 1 over 1200 ms, so each of the four
        // steps takes 300 ms.
        final ObjectAnimator anim = ObjectAnimator.ofFloat(
                passwordInput,
                "alpha",
                1f, 0f, 1f, 0f, 1f
        );
        anim.setDuration(1200L);
        anim.start();
    }

    public final void closeScreen() {
        // Disabling first lets onBackPressed reach the next handler instead of reopening the save
        // prompt.
        backPressedCallback.setEnabled(false);
        requireActivity().onBackPressed();
    }

    @Override
    public void onPause() {
        AppInfo.hideKeyboard(notesInput);
        super.onPause();
    }

}

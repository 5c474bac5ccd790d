/*
 * Edits the custom filter file as plain text. onViewCreated takes the file path from the injected
 * FilterEngine, registers a back handler and reads the file on an IO thread. The read text,
 * normalized, becomes savedText, the baseline that isUnchanged compares against. Saving writes the
 * editor text on an IO thread, collects the lines the filter parser rejects and queues a store
 * reload. Back on the main thread it shows a failure toast, or the rejected lines and then the
 * follow-up action. Back presses, the help page link and the save item all go through guardUnsaved
 * or saveAndExit, so changed text is saved or knowingly discarded before the editor is left.
 */
package app.subscriptions;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ScrollView;

import androidx.activity.OnBackPressedCallback;
import androidx.core.util.Pair;

import d.h.a.d.ThemedScrollView;
import d.h.c.FilterEngine;
import d.h.c.d.FilterLoader;
import app.ui.dialog.DialogBuilder;
import lib.shared.ui.result.LoadResult;
import lib.ui.kit.util.DimensionUtil;
import lib.ui.kit.util.ThemeColors;
import lib.ui.kit.builder.ViewBuilder;
import lib.ui.kit.toolbar.ToolbarMenu;
import lib.ui.kit.util.Toasts;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.schedulers.Schedulers;

import app.browser.inject.FileRepositoryProvider;
import app.browser.common.rx.LifecycleTransformers;
import app.core.ui.style.AnimUtils;
import app.core.ui.style.EditTextStyler;
import app.browser.common.util.AccessibilityUtils;
import app.browser.common.util.AppInfo;
import i.a.x.h0.CommonUtils;
import i.a.x.h0.FileUtils;
import app.core.base.util.PromptKeyUtils;
import app.core.base.util.ThreadUtils;
import app.browser.common.util.ToolbarUtils;

import app.browser.common.base.BaseEditorFragment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import mark.vib.R;

/**
 * Plain-text editor for the custom filter file. Unsaved edits are detected by comparing normalized
 * text against savedText.
 */
public class FilterEditorFragment extends BaseEditorFragment {

    /**
     * Supplies the custom filter path and is reloaded after each write; it is assigned from
     * outside the class, for example by FilterEditorInjector.
     */
    public FilterEngine store;

    /**
     * Assigned in onCreateContentView; the load result, the save and isUnchanged all read or write
     * the user's text through this view.
     */
    public EditText editor;
    /**
     * Normalized file text as last loaded. It stays empty until the read finishes or when the read
     * fails, and a save does not update it.
     */
    public String savedText = "";

    /**
     * Set in onViewCreated before loadFile, which reads it on the IO thread; writeEditorText later
     * writes to the same path.
     */
    public String filePath;

    /**
     * Enabled from creation so every back press is routed through guardUnsaved; closeEditor turns
     * it off so its own back press is not caught again.
     */
    public final OnBackPressedCallback backCallback =
            new OnBackPressedCallback(true) {
                @Override
                public void handleOnBackPressed() {
                    // Unchanged text closes at once; otherwise the user first chooses between
                    // saving and discarding.
                    guardUnsaved(FilterEditorFragment.this::closeEditor);
                }
            };

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Must come before loadFile, whose background read builds a File from this path.
        this.filePath = this.store.getCustomFilterPath();

        // Registered against the view lifecycle owner, so androidx removes the callback when the
        // view is destroyed and a recreated view does not stack a second one.
        this.getActivity().getOnBackPressedDispatcher().addCallback(this.getViewLifecycleOwner(), this.backCallback);

        loadFile();
    }

    public final void loadFile() {
        // The read runs on the IO scheduler and the result is delivered on the main thread, where
        // applyFileContent may touch the EditText; a read error is only logged, which leaves
        // savedText unchanged.
        Single.fromCallable(this::readFileContent)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .compose(LifecycleTransformers.bind(this.getViewLifecycleOwner()))
                .subscribe(this::applyFileContent, common.log.Logger::error);
    }

    private LoadResult readFileContent() {
        File file = new File(this.filePath);

        String content = FileUtils.readText(file);

        // LoadResult.of decides success; applyFileContent checks isSuccess before casting the data
        // to String.
        return LoadResult.of(content);
    }

    private void applyFileContent(LoadResult result) {
        if (result.isSuccess()) {
            String content = (String) result.getData();

            // The baseline is stored normalized because isUnchanged normalizes the editor text the
            // same way, so differences that normalization removes do not count as edits.
            this.savedText = PromptKeyUtils.normalize(content);
            this.editor.setText(content);
        } else {
            // On a failed read the editor is left as it is and only the baseline is reset.
            this.savedText = "";
        }
    }

    @Override
    public View onCreateContentView(LayoutInflater inflater,
                                    ViewGroup container) {
        // Fill viewport lets the editor stretch to the full height.
        ScrollView scroll = new ViewBuilder<>(new ThemedScrollView(this.requireContext()),
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)).apply(view -> {
            view.setFillViewport(true);

            AccessibilityUtils.applyListStyle(view);
            AccessibilityUtils.configureFocus(view);
        }).build();

        // The editor fills the width, wraps its height and is padded by 16dp horizontally and 12dp
        // vertically; background 0 removes the default EditText background.
        this.editor = new ViewBuilder<>(new EditText(this.requireContext()),
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)).paddingHorizontal(TypedValue.COMPLEX_UNIT_DIP,
                16).paddingVertical(TypedValue.COMPLEX_UNIT_DIP, 12)
                .background(0).apply(this::styleEditor)
                .build();

        // The scroll view holds only the editor and is returned as the content view.
        scroll.addView(this.editor);

        return scroll;
    }

    @Override
    public void setupToolbar(ToolbarMenu menu) {
        super.setupToolbar(menu);
        ToolbarUtils.setTitle(menu, R.string.str00c8);

        // Item ids are generated at runtime; each click is routed by the listener passed to
        // addItem, not by id.
        ToolbarMenu.Item help = new ToolbarMenu.Item(DimensionUtil.generateViewId(), 0, null,
                this.getString(R.string.str0186));
        menu.addItem(help, this::onHelpMenu);

        ToolbarMenu.Item save = new ToolbarMenu.Item(DimensionUtil.generateViewId(), 0, null,
                this.getString(R.string.str002e));
        // Save goes through saveAndExit, which closes without writing when nothing changed.
        menu.addItem(save, this::onSaveMenu);
    }

    private void styleEditor(EditText editText) {
        EditTextStyler.applyStyle(editText);
        // Multi-line plain text with the no-suggestions flag, so the keyboard offers no word
        // suggestions over filter syntax.
        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType
                .TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        editText.setTextColor(ThemeColors.resolve(this.requireContext(),
                R.attr.attr0026));
        editText.setHintTextColor(ThemeColors.resolve(this.requireContext(),
                R.attr.attr0027));
        // The size from AnimUtils is applied as raw pixels because of COMPLEX_UNIT_PX.
        editText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                AnimUtils.getEditorTextSize(this.requireContext()));
        editText.setGravity(Gravity.TOP);
        editText.setTypeface(Typeface.MONOSPACE);
        editText.setHint(R.string.str0229);

        AccessibilityUtils.setHorizontallyScrolling(editText, false);
    }

    private void onHelpMenu(View view) {
        this.showHelpDialog();
    }

    private void onSaveMenu(View view) {
        this.saveAndExit();
    }

    private void onLearnMore(View view) {
        // Opening the help page leaves the editor, so changed text is resolved first.
        guardUnsaved(this::openHelpPage);
    }

    public final void saveAndExit() {
        // without changes there is nothing to save: the editor is closed right away
        if (isUnchanged()) {
            closeEditor();
            return;
        }
        // closeEditor runs only after a successful write and, if there are warnings, after their
        // dialog is confirmed.
        validateAndSave(this::closeEditor);
    }

    public final void showHelpDialog() {
        // OK only dismisses the dialog; the neutral button goes to onLearnMore.
        DialogBuilder.create(this.requireContext()).setTitle(R.string.str0186)
                .setContentText(R.string.str02e0).setPositiveButton(android.R.string.ok,
                        null)
                .setNeutralButtonWithResult(R.string.str01ce, (view, result) -> this.onLearnMore(view))
                .show();
    }

    public final void guardUnsaved(Runnable action) {
        // A null action does nothing, not even show the prompt.
        if (action == null) return;

        if (this.isUnchanged()) {
            action.run();

            return;
        }

        // Positive saves and then runs the action through validateAndSave; negative runs the
        // action without writing, so the edits are dropped.
        DialogBuilder.create(this.requireContext())
                .setTitle(R.string.str00f8)
                .setContentText(R.string.str0207)
                .setPositiveButtonWithResult(R.string.str002e, (view, result) -> saveAfterConfirm(action, view, result))
                .setNegativeButton(android.R.string.cancel, view -> action.run())
                .show();
    }

    private void saveAfterConfirm(Runnable action,
                                  View view,
                                  DialogBuilder.Result result) {
        // The action is handed on, so it runs only after the write result has been shown.
        validateAndSave(action);
    }

    private void openHelpPage() {
        CommonUtils.openUrl(this.requireContext(),
                "https://help.eyeo.com/en/adblockplus/how-to-write-filters");
    }

    public final void validateAndSave(Runnable action) {
        // writeEditorText writes and checks the text, onTextWritten starts the store reload, and
        // showErrorsThen runs the action.
        Single.fromCallable(this::writeEditorText)
                .doOnSuccess(this::onTextWritten)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .compose(LifecycleTransformers.bind(this.getViewLifecycleOwner()))
                .subscribe(it -> this.showErrorsThen(action, it), common.log.Logger::error);
    }

    /**
     * doOnSuccess sits before observeOn, so this runs on the IO thread; the reload is queued with
     * ThreadUtils.runAsync instead of running inline, before the result reaches the main thread.
     */
    private void onTextWritten(Pair result) {
        ThreadUtils.runAsync(this::refreshStore);
    }

    /**
     * Returns a Pair of (write succeeded, warnings). Warnings are either empty or a header
     * followed by the rejected lines, and are null when the write fails.
     */
    private Pair writeEditorText() {
        String content = this.editor.getText().toString();

        File file = new File(this.filePath);
        boolean success = FileUtils.writeText(file, content);

        if (success) {
            List<String> warnings = new ArrayList<>();

            // Example: "a\n!note\n\nbad" splits into "a", "!note", "" and "bad"; the empty and '!'
            // lines are skipped, and if parseLine returns null only for "bad", warnings become the
            // header plus "bad". String.split also drops trailing empty pieces.
            String[] lines = content != null && !content.isEmpty() ? content.split("\n"
            ) : new String[0];

            // lines starting with '!' are comments
            for (String line : lines) if (line != null && !line.isEmpty() && line.charAt(0) != '!' && FilterLoader
                    .parseLine(line) == null) warnings.add(line);

            if (!warnings.isEmpty()) {
                String header = this.requireContext().getString(R.string.str016f);
                // The header is inserted only when at least one line was rejected, so
                // showErrorsThen can treat an empty list as nothing to show.
                warnings.add(0, header);
            }

            // Success is reported even with rejected lines, since the file already holds the text
            // as written.
            return new Pair<>(Boolean.TRUE, warnings);
        }

        // A null warnings list goes with failure; showErrorsThen checks the flag first and shows
        // the failure toast.
        return new Pair<>(Boolean.FALSE, null);
    }

    private void refreshStore() {
        // Runs on the background thread scheduled by onTextWritten.
        this.store.reload();
    }


    /**
     * The dialog cannot be dismissed, so the action runs only from OK. With no warnings the action
     * runs immediately. A failed write says so and keeps the editor and its text, without the action.
     */
    private void showErrorsThen(Runnable then, Pair result) {
        Object warnings = result.second;

        // The success flag is tested before the warnings because a failed write carries null
        // warnings.
        if (!(Boolean) result.first) {
            Toasts.toast(this.requireContext(), R.string.str03a8);
        } else if (warnings != null && !((List) warnings).isEmpty()) {
            DialogBuilder.create(this.requireContext())
                    .setTitle(R.string.str039d)
                    .setContent(TextUtils.join("\n", (Iterable) result.second))
                    .setCancelable(false).setCanceledOnTouchOutside(false)
                    .setPositiveButtonWithResult(android.R.string.ok,
                            (view, dialogResult) -> {
                                if (then != null) then.run();
                            })
                    .show();
        } else if (then != null) then.run();
    }

    public final void closeEditor() {
        // Turning the callback off first makes the following back press reach the activity's
        // default handling instead of prompting again.
        this.backCallback.setEnabled(false);

        this.getActivity().onBackPressed();
    }

    public final boolean isUnchanged() {
        // Reads the live EditText text on each call; it is used by back handling, saveAndExit and
        // the help link.
        return PromptKeyUtils.normalize(this.editor.getText().toString())
                .equals(this.savedText);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Injection is requested at attach time, which the fragment lifecycle runs before
        // onViewCreated reads store.
        FileRepositoryProvider.init(context).injectEditor(this);
    }

    @Override
    public void onPause() {
        // editor is assigned only in onCreateContentView, so keyboard hiding is skipped when no
        // editor was created.
        if (this.editor != null) {
            AppInfo.hideKeyboard(this.editor);
        }

        super.onPause();
    }
}

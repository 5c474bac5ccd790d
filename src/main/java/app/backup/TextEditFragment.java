/*
 * Runs a full-screen multi-line text editor whose initial text, title, hint and monospace mode
 * come from the arguments built by createArguments. onCreateContentView builds the field inside a
 * scroll view, setupToolbar adds a Done action, and onViewCreated fills the field from the
 * arguments. The back press and Done both go to finishEdit, which compares the normalized text
 * with originalText. Finishing posts the text under "text" as the fragment result
 * "edit_text_result"; a back press on changed text first asks whether to save. onViewCreated sets
 * the title through the toolbar field that setupToolbar stores.
 */
package app.backup;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ScrollView;

import androidx.activity.OnBackPressedCallback;

import app.ui.dialog.DialogBuilder;

import lib.ui.kit.util.ThemeColors;
import lib.ui.kit.util.DimensionUtil;
import lib.ui.kit.builder.ViewBuilder;
import lib.ui.kit.toolbar.ToolbarMenu;
import lib.ui.view.scroll.AppScrollView;

import app.core.ui.style.EditTextStyler;
import app.core.ui.style.AnimUtils;
import app.browser.common.util.AppInfo;
import app.browser.common.util.AccessibilityUtils;
import app.browser.common.util.ToolbarUtils;
import app.core.base.util.PromptKeyUtils;
import app.browser.common.base.BaseEditorFragment;

import mark.vib.R;

public class TextEditFragment extends BaseEditorFragment {
    /**
     * Created in onCreateContentView and read by finishEdit and onDestroyView.
     */
    public EditText editText;

    /**
     * Stored by setupToolbar; onViewCreated uses it to apply the title argument.
     */
    public ToolbarMenu toolbar;

    /**
     * Normalized starting text, or empty when there are no arguments; finishEdit compares the
     * normalized current text against it.
     */
    public String originalText;

    /**
     * Null or empty strings are left out, so onViewCreated reads them back as null, and "code" is
     * written only when it is true.
     */
    public static Bundle createArguments(String title, String originalText, String hint, boolean monospace) {
        Bundle args = new Bundle();
        if ((title != null) && (!title.isEmpty()))
            args.putString("title", title);
        if ((originalText != null) && (!originalText.isEmpty()))
            args.putString("text", originalText);

        if ((hint != null) && (!hint.isEmpty()))
            args.putString("placeholder", hint);
        if (monospace)
            args.putBoolean("code", true);

        return args;
    }

    /**
     * Enabled from the start, so every back press goes to finishEdit(true) until closeScreen
     * disables the callback.
     */
    public final OnBackPressedCallback backCallback = new OnBackPressedCallback(true) {
        @Override
        public void handleOnBackPressed() {
            finishEdit(true);
        }
    };

    private void onSaveConfirmed(View view, DialogBuilder.Result result) {
        // Save in the unsaved-changes dialog reruns finishEdit as a normal finish, which posts the
        // text and closes.
        finishEdit(false);
    }

    private void onCancelClicked(View view) {
        // Closes without posting a result, so the edits are dropped.
        closeScreen();
    }

    private void onDoneClicked(View v) {
        finishEdit(false);
    }

    @Override
    public void onDestroyView() {
        if (editText != null)
            AppInfo.hideKeyboard(editText);

        super.onDestroyView();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Registered against the view lifecycle, so the callback is removed when the view is
        // destroyed.
        requireActivity().getOnBackPressedDispatcher().addCallback(getViewLifecycleOwner(), backCallback);
        Bundle args = getArguments();
        boolean monospace = false;
        if (args != null) {
            String title = args.getString("title");
            if (title != null)
                toolbar.setTitle(title);

            String text = args.getString("text");
            String hint = args.getString("placeholder");
            editText.setText(text);
            editText.setHint(hint);
            originalText = PromptKeyUtils.normalize(text);
            monospace = args.getBoolean("code", false);
        } else
            originalText = "";

        // Long lines scroll sideways only in monospace mode and wrap otherwise.
        AccessibilityUtils.setHorizontallyScrolling(editText, monospace);

        if (monospace) {
            // Adds the flag to the multi-line input type set in onCreateContentView rather than replacing
            // it.
            editText.setInputType(editText.getInputType() | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            editText.setTypeface(Typeface.MONOSPACE);
        }

    }

    @Override
    public View onCreateContentView(LayoutInflater inflater, ViewGroup container) {
        Context context = requireContext();
        // The field wraps its content, but fillViewport on the scroll view stretches it to at
        // least the screen height, and TOP gravity keeps the text at the top.
        editText = new ViewBuilder<>(new EditText(context),
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
                .id(0).paddingStart(DimensionUtil.dp(context, 16.0F))
                .paddingEnd(DimensionUtil.dp(context, 16.0F))
                .apply(v -> {
                    EditTextStyler.applyStyle(v);

                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                        // setImportantForAutofill exists only from API 26, hence the version
                        // check.
                        v.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
                    }

                    v.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);

                    v.setTextColor(ThemeColors.resolve(context, R.attr.attr0026));
                    v.setHintTextColor(ThemeColors.resolve(context, R.attr.attr0027));
                    v.setTextSize(TypedValue.COMPLEX_UNIT_PX, AnimUtils.getTextSize(context));
                    v.setGravity(Gravity.TOP);
                }).build();

        ScrollView scrollView = new ViewBuilder<>(new AppScrollView(context),
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
                .apply(v -> {
                    v.setFillViewport(true);

                    AccessibilityUtils.setScrollClipping(v);
                    AccessibilityUtils.disableScrollFading(v);
                }).build();
        // The scroll view is the content view and holds the field as its only child.
        scrollView.addView(editText);
        return scrollView;
    }

    @Override
    public void setupToolbar(ToolbarMenu toolbar) {
        super.setupToolbar(toolbar);
        ToolbarUtils.setTitle(toolbar, getString(R.string.str03c5));

        toolbar.addItem(new ToolbarMenu.Item(1, 1, null, getString(R.string.str002e)),
                this::onDoneClicked);

        this.toolbar = toolbar;
    }

    public final void closeScreen() {
        // Disabled before popping, so later back presses are no longer routed to finishEdit while
        // the screen leaves.
        backCallback.setEnabled(false);
        getParentFragmentManager().popBackStack();
    }

    public final void finishEdit(boolean discardOnly) {
        String text = editText.getText().toString();

        // Both sides are normalized, so differences that normalize removes do not count as edits;
        // unchanged text posts a result only on an explicit finish, and a back press just closes.
        if (PromptKeyUtils.normalize(text).equals(originalText)) {
            if (!discardOnly) {
                Bundle result = new Bundle();
                result.putString("text", text);
                getParentFragmentManager().setFragmentResult("edit_text_result", result);
            }
            closeScreen();
            return;
        }

        if (discardOnly) {
            // A back press on changed text asks first: Save posts and closes, and cancel closes
            // without a result.
            DialogBuilder.create(requireContext())
                    .setTitle(R.string.str00f8)
                    .setContentText(R.string.str0207)
                    .setNeutralButtonWithResult(R.string.str002e, this::onSaveConfirmed)
                    .setPositiveButton(android.R.string.cancel, this::onCancelClicked).show();
            return;
        }

        // Changed text on an explicit finish is posted raw, not normalized, before the screen
        // closes.
        Bundle result = new Bundle();
        result.putString("text", text);
        getParentFragmentManager().setFragmentResult("edit_text_result", result);
        closeScreen();
    }
}

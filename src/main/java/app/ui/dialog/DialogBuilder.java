/*
 * Builds and shows a styled dialog from settings that chained setters record in one Params object,
 * along with ready-made views in the edit-field and progress cases. A call to show or showAt sizes
 * the window from the activity's content area. It then calls createDialog, which inflates one
 * layout and reveals only the parts that have settings: title, scrolling content, a list, a custom
 * view, a message with an optional checkbox, and up to three buttons. Button clicks and most list
 * taps run the caller's listener and then dismiss. A Result snapshot of choices, the checkbox and
 * any text fields is read from the live views on demand. While the dialog is open, the host
 * activity's swipe-back gesture is turned off, and it is restored on dismiss.
 */
package app.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.os.Build;
import android.text.Editable;
import android.text.InputType;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.MetricAffectingSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import androidx.core.widget.TextViewCompat;

import support.ui.kit.layout.SwipeBackActivity;
import lib.ui.kit.util.DimenUtils;
import lib.ui.kit.util.DimensionUtil;
import lib.ui.kit.util.FragmentHelper;
import lib.ui.kit.builder.ViewBuilder;

import app.core.ui.style.AnimUtils;
import app.core.ui.style.EditTextStyler;
import app.browser.common.util.AccessibilityUtils;
import lib.ui.common.util.DisplayState;
import lib.ui.common.util.SystemBars;
import lib.ui.common.util.WindowStyles;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import mark.via.common.widget.MaxHeightLayout;
import mark.vib.R;

/**
 * One builder drives one dialog: the dialog is created on the first show call and reused
 * afterwards, so setters called after that do not change views that are already built.
 */
public class DialogBuilder {
    /**
     * createDialog, buildResult and the click handlers read these settings when they run. A
     * listener replaced after showing is therefore still used by the existing buttons.
     */
    public Params params;

    /**
     * Null until show or showAt creates it; both keep the first instance, so a second call only
     * shows it again.
     */
    public Dialog dialog;
    /**
     * Pixels, taken from the activity's content view when it exists, else from whole-screen
     * values; dialog sizes and the anchored position are worked out against these.
     */
    public final int screenHeight;
    public final int screenWidth;
    /**
     * Screen y of the content view's top edge, or the status bar height in the fallback branch;
     * showAt uses it to turn screen coordinates into window offsets.
     */
    public final int statusBarHeight;
    /**
     * Set by createDialog to the inflated layout; contentOf returns it, and the neutral button
     * looks up the checkbox row in it.
     */
    public View contentView;

    /**
     * Non-null only while bindGestureDismiss has switched the activity's gesture off; held weakly
     * so the builder does not keep the activity alive, and onDialogDismissed switches the gesture
     * back on through it.
     */
    public WeakReference<SwipeBackActivity> gestureHost = null;


    /**
     * The context must be an Activity because it is cast here to find the content view;
     * createDialog makes the same cast.
     */
    public DialogBuilder(Context context) {
        this.params = new Params();
        this.params.context = context;

        View content = ((Activity) context).findViewById(android.R.id.content);
        // Sizes are captured once into final fields, so they keep the values from the moment the
        // builder was made.
        if (content != null) {
            this.screenHeight = content.getHeight();
            this.screenWidth = content.getWidth();

            int[] xy = new int[2];
            // getLocationOnScreen fills the top-left corner in screen pixels; only y is kept, as
            // the distance from the top of the screen to the content area.
            content.getLocationOnScreen(xy);
            this.statusBarHeight = xy[1];
        } else {
            this.screenHeight = DimensionUtil.getScreenHeight(context);
            this.screenWidth = DimensionUtil.getScreenWidth(context);

            this.statusBarHeight = DimensionUtil.getStatusBarHeight(context);
        }
    }

    public static DialogBuilder create(Context context) {
        return new DialogBuilder(context);
    }

    /**
     * Zero or less keeps the computed width; a positive value can only narrow the dialog, never
     * widen it beyond what show or showAt computes.
     */
    public DialogBuilder setMaxWidth(int maxWidth) {
        this.params.maxWidth = maxWidth;
        return this;
    }

    /**
     * Caps the height budget that createDialog gives to the list and message areas, not the window
     * itself; zero or less keeps the computed budget.
     */
    public DialogBuilder setMaxHeight(int maxHeight) {
        this.params.maxHeight = maxHeight;
        return this;
    }

    /**
     * The resource id is turned into text at once through the builder's context, as in the other
     * id overloads.
     */
    public DialogBuilder setTitle(int titleId) {
        this.params.title = this.params.context.getString(titleId);
        return this;
    }

    public DialogBuilder setTitle(String title) {
        this.params.title = title;
        return this;
    }

    /**
     * Leaves params.checked as it was, so on a fresh builder createDialog shows the text with no
     * checkbox.
     */
    public DialogBuilder setMessage(int messageId) {
        this.params.message = this.params.context.getString(messageId);
        return this;
    }

    /**
     * Setting the boolean makes params.checked non-null, which makes createDialog show the
     * checkbox row in that initial state.
     */
    public DialogBuilder setMessage(int messageId, boolean isCheck) {
        this.params.message = this.params.context.getString(messageId);
        this.params.checked = isCheck;
        return this;
    }

    public DialogBuilder setMessage(String message, boolean isCheck) {
        this.params.message = message;
        this.params.checked = isCheck;
        return this;
    }

    /**
     * Shown in the scrolling message area; a SpannableString also gets link movement so its
     * clickable spans respond to taps.
     */
    public DialogBuilder setContent(CharSequence content) {
        this.params.content = content;
        return this;
    }

    public DialogBuilder setContentText(int contentId) {
        this.params.content = this.params.context.getString(contentId);
        return this;
    }

    /**
     * Added to the custom frame by createDialog. Calling this after addEditText replaces the field
     * container, while hasEditText stays true.
     */
    public DialogBuilder setCustomView(View customView) {
        this.params.customView = customView;
        return this;
    }

    /**
     * The only item setter here that asks for a bottom margin on rows; the click and long-click
     * variants pass false.
     */
    public DialogBuilder setItems(String[] items, AdapterView.OnItemClickListener onItemClickListener) {
        return setItemsFull(items, true, onItemClickListener, null);
    }

    public DialogBuilder setItemsWithClick(String[] items, AdapterView.OnItemClickListener onItemClickListener) {
        return setItemsWithLongClick(items, onItemClickListener, null);
    }

    public DialogBuilder setItemsWithLongClick(String[] items, AdapterView.OnItemClickListener onItemClickListener, AdapterView.OnItemLongClickListener onItemLongClickListener) {
        return setItemsFull(items, false, onItemClickListener, onItemLongClickListener);
    }

    /**
     * Ids are positions in the array, so {"A","B"} becomes ListItem(0,"A") and ListItem(1,"B").
     */
    public DialogBuilder setItemsFull(String[] items, boolean withBottomMargin, AdapterView.OnItemClickListener onItemClickListener, AdapterView.OnItemLongClickListener onItemLongClickListener) {
        List<ListItem> listItems = new ArrayList<>();
        int id = 0;
        for (String item : items) {
            listItems.add(new ListItem(id++, item));
        }
        return setListItemsFull(listItems, withBottomMargin, onItemClickListener, onItemLongClickListener);
    }

    public DialogBuilder setListItems(List<ListItem> items, AdapterView.OnItemClickListener onItemClickListener) {
        return setListItems(items, onItemClickListener, null);
    }

    public DialogBuilder setListItems(List<ListItem> items, AdapterView.OnItemClickListener onItemClickListener, AdapterView.OnItemLongClickListener onItemLongClickListener) {
        return setListItemsFull(items, false, onItemClickListener, onItemLongClickListener);
    }

    /**
     * Replaces any adapter set before, including one from the choice setters; only the last list
     * setter counts.
     */
    public DialogBuilder setListItemsFull(List<ListItem> items, boolean withBottomMargin, AdapterView.OnItemClickListener onItemClickListener, AdapterView.OnItemLongClickListener onItemLongClickListener) {
        ItemListAdapter itemListAdapter = new ItemListAdapter(this.params.context, items);
        itemListAdapter.setWithBottomMargin(withBottomMargin);

        this.params.adapter = itemListAdapter;
        this.params.itemClickListener = onItemClickListener;
        this.params.itemLongClickListener = onItemLongClickListener;
        return this;
    }

    public DialogBuilder setCenterText(boolean centerText) {
        this.params.centerText = centerText;
        return this;
    }

    /**
     * Reads the string array now, then defers to setMultiChoiceItems.
     */
    public DialogBuilder setMultiChoiceItemsRes(int arrayId, int[] checkedItems) {
        String[] items = this.params.context.getResources().getStringArray(arrayId);
        return setMultiChoiceItems(items, checkedItems);
    }

    /**
     * Multi-choice taps never close the dialog, because createDialog passes no wrapping listener
     * for this mode; the ticked positions come back in Result.selected.
     */
    public DialogBuilder setMultiChoiceItems(String[] items, int[] checkedItems) {
        this.params.adapter = new MultiChoiceAdapter(Arrays.asList(items), checkedItems, true);
        return this;
    }

    /**
     * Read only by the neutral button: with this set and the box unticked, a neutral tap
     * highlights the checkbox row and keeps the dialog open.
     */
    public DialogBuilder setCheckRequired(boolean requireChecked) {
        this.params.requireChecked = requireChecked;
        return this;
    }

    public DialogBuilder setSingleChoiceItemsRes(int arrayId, int checkedItem, AdapterView.OnItemClickListener onItemClickListener) {
        String[] items = this.params.context.getResources().getStringArray(arrayId);
        return setSingleChoiceItems(items, checkedItem, onItemClickListener);
    }

    /**
     * Without a listener, createDialog gives the adapter no click listener, so a tap does not
     * close the dialog; the choice is read through Result.selected.
     */
    public DialogBuilder setSingleChoiceItems(String[] items, int checkedItem) {
        this.params.adapter = new MultiChoiceAdapter(Arrays.asList(items), new int[]{checkedItem}, false);
        return this;
    }

    /**
     * With a listener, createDialog wraps it so a tap calls it and then dismisses.
     */
    public DialogBuilder setSingleChoiceItems(String[] items, int checkedItem, AdapterView.OnItemClickListener onItemClickListener) {
        this.params.adapter = new MultiChoiceAdapter(Arrays.asList(items), new int[]{checkedItem}, false);
        this.params.itemClickListener = onItemClickListener;
        return this;
    }

    /**
     * SingleChoiceAdapter is handled as a plain adapter: every tap calls the listener when present
     * and dismisses, and the list scrolls to selectedPos after layout.
     */
    public DialogBuilder setSingleChoiceItemsEx(String[] items, int selectedPos, AdapterView.OnItemClickListener onItemClickListener) {
        this.params.adapter = new SingleChoiceAdapter(Arrays.asList(items), new int[]{selectedPos}, false);
        this.params.itemClickListener = onItemClickListener;
        return this;
    }

    /**
     * The default -1 lets applyWindowStyle pick a style by form; any other value goes to
     * WindowStyles unchanged.
     */
    public DialogBuilder setWindowStyle(int style) {
        this.params.windowStyle = style;
        return this;
    }

    /**
     * Applied by show only; showAt always makes the dialog cancelable.
     */
    public DialogBuilder setCancelable(boolean cancelable) {
        this.params.cancelable = cancelable;
        return this;
    }

    /**
     * Has effect only when cancelable is also true, because show combines the two with AND.
     */
    public DialogBuilder setCanceledOnTouchOutside(boolean canceledOnOutside) {
        this.params.canceledOnOutside = canceledOnOutside;
        return this;
    }

    /**
     * The hint resource is turned into text at once.
     */
    public DialogBuilder addEditText(int id, String initText, int hintId, int maxLines) {
        return addEditText(id, initText, this.params.context.getString(hintId), maxLines);
    }

    public DialogBuilder addEditText(String content, int hintId, int maxLines) {
        return addEditText(content, this.params.context.getString(hintId), maxLines);
    }

    /**
     * Fields added this way get id -1; Result.edits still returns their text by position.
     */
    public DialogBuilder addEditText(String content, String hint, int maxLines) {
        return addEditText(-1, content, hint, maxLines);
    }

    /**
     * Fields stack in call order and Result.edits lists their text in that order. hasEditText also
     * widens the centered dialog (8 width units instead of 6, and 5 sevenths instead of 4 in
     * showAt).
     */
    public DialogBuilder addEditText(int id, String initText, String hint, int maxLines) {
        this.params.hasEditText = true;
        ViewGroup layout = null;
        // A ViewGroup custom view is reused, so repeated calls stack fields in one container; any
        // other custom view is replaced by a new vertical LinearLayout.
        if (this.params.customView instanceof ViewGroup) {
            layout = (ViewGroup) this.params.customView;
        }
        if (layout == null) {
            LinearLayout linearLayout = new LinearLayout(this.params.context);
            linearLayout.setOrientation(LinearLayout.VERTICAL);
            layout = linearLayout;
            this.params.customView = layout;
        }
        // For one line the width is WRAP_CONTENT, so the field can
        // grow wider than its scroll container and scroll. Multi-line fields carry their own
        // padding; single-line ones get it from the container.
        EditText editText = new ViewBuilder<>(
                new EditText(this.params.context), new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        ).id(id)
                .width(maxLines == 1 ? ViewGroup.LayoutParams.WRAP_CONTENT : ViewGroup.LayoutParams.MATCH_PARENT)
                .background(R.drawable.draw0016)
                .paddingVertical(1, maxLines == 1 ? 0 : 8)
                .paddingStart(1, maxLines == 1 ? 0 : 12)
                .paddingEnd(1, maxLines == 1 ? 0 : 12)
                .apply(it -> configureEditText(initText, hint, maxLines, it))
                .build();
        // A single-line field scrolls horizontally inside its own container
        if (maxLines == 1) {
            // The container carries the visible background and padding for single-line fields,
            // while the field inside it only holds the text.
            HorizontalScrollView scrollView = new ViewBuilder<>(
                    new HorizontalScrollView(this.params.context),
                    new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
                    .background(R.drawable.draw0016)
                    .paddingStart(1, 16)
                    .paddingEnd(1, 12)
                    .paddingVertical(1, 8)
                    .apply(it -> {
                        // Fill-viewport stretches the field to at least the visible width, so a
                        // short entry still spans the row.
                        it.setFillViewport(true);
                        it.setHorizontalScrollBarEnabled(false);
                        it.setVerticalScrollBarEnabled(false);
                        AccessibilityUtils.disableOverScroll(it);
                    }).build();
            // The field sits inside the container's background, so its own background is cleared.
            editText.setBackgroundColor(Color.TRANSPARENT);
            scrollView.addView(editText);
            layout.addView(scrollView);
        } else {
            layout.addView(editText);
        }

        return this;
    }

    /**
     * Sets min, max and fixed lines all to maxLines, so the box is exactly that tall. Multi-line
     * fields accept newlines and have no action key, while one-line fields offer Next. Fields of
     * three lines or fewer select all text on focus, so typing replaces the initial value.
     */
    private void configureEditText(String initText, String hint, int maxLines, EditText editText) {
        editText.setText(initText);
        editText.setHint(hint);
        editText.setMaxLines(maxLines);
        editText.setMinLines(maxLines);
        editText.setLines(maxLines);
        editText.setEllipsize(TextUtils.TruncateAt.END);

        if (maxLines > 1) {
            editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
                    | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            editText.setImeOptions(EditorInfo.IME_ACTION_NONE);
        } else {
            editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            editText.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        }
        editText.setTextColor(AnimUtils.getTextColor(this.params.context));
        editText.setHintTextColor(AnimUtils.getHintColor(this.params.context));
        EditTextStyler.setCursorColor(editText, AnimUtils.getAccentColor(this.params.context));
        // Top gravity keeps text on the first row when a multi-line box is taller than its
        // content.
        editText.setGravity(Gravity.TOP);
        editText.setSelectAllOnFocus(maxLines <= 3);
        EditTextStyler.applyStyle(editText);
    }

    /**
     * Null when there is no custom view, and also when no view in it has this id.
     */
    public EditText findEditText(int editId) {
        if (this.params.customView == null) {
            return null;
        } else {
            return this.params.customView.findViewById(editId);
        }
    }

    /**
     * The lookup happens now, so call this after the matching addEditText; a field added later is
     * not configured, and a missing field or null initializer is skipped silently.
     */
    public DialogBuilder configureEditText(int editId, ViewInitializer viewInitializer) {
        EditText editText = findEditText(editId);
        if (editText != null && viewInitializer != null) {
            viewInitializer.initialize(editText);
        }
        return this;
    }

    public DialogBuilder setPositiveButton(int text, View.OnClickListener onClickListener) {
        return setPositiveButton(this.params.context.getString(text), onClickListener);
    }

    /**
     * A null listener still gives a visible button that only dismisses.
     */
    public DialogBuilder setPositiveButton(String text, View.OnClickListener onClickListener) {
        this.params.positiveText = text;
        this.params.positiveListener = onClickListener;
        return this;
    }

    public DialogBuilder setPositiveButtonWithResult(int text, ResultCallback listener) {
        return setPositiveButtonWithResult(this.params.context.getString(text), listener);
    }

    /**
     * The Result is built at click time, so it holds the current checkbox, choices and field text.
     * A null callback leaves a button that only dismisses.
     */
    public DialogBuilder setPositiveButtonWithResult(String text, ResultCallback listener) {
        return setPositiveButton(text, listener != null ? new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onResult(view, resultOf(DialogBuilder.this));
            }
        } : null);
    }

    /**
     * Like the positive button, a null listener still shows a button that only dismisses.
     */
    public DialogBuilder setNegativeButton(int text, View.OnClickListener onClickListener) {
        return setNegativeButton(this.params.context.getString(text), onClickListener);
    }

    public DialogBuilder setNegativeButton(String text, View.OnClickListener onClickListener) {
        this.params.negativeText = text;
        this.params.negativeListener = onClickListener;
        return this;
    }

    /**
     * Only show installs this listener; the anchored showAt form does not.
     */
    public DialogBuilder setOnCancelListener(DialogInterface.OnCancelListener cancelListener) {
        this.params.cancelListener = cancelListener;
        return this;
    }

    /**
     * bindGestureDismiss installs it either directly or inside a wrapper that re-enables the swipe
     * gesture after calling it.
     */
    public DialogBuilder setOnDismissListener(DialogInterface.OnDismissListener dismissListener) {
        this.params.dismissListener = dismissListener;
        return this;
    }

    public DialogBuilder setNeutralButtonWithResult(int text, ResultCallback listener) {
        return setNeutralButtonWithResult(this.params.context.getString(text), listener);
    }

    /**
     * The callback is stored as is; its button is the only one that honors setCheckRequired, and
     * it dismisses only after that check passes.
     */
    public DialogBuilder setNeutralButtonWithResult(String text, ResultCallback listener) {
        this.params.neutralText = text;
        this.params.neutralCallback = listener;
        return this;
    }

    public DialogBuilder setProgressMessage(int message) {
        return setProgressMessage(this.params.context.getString(message));
    }

    /**
     * Null or empty text leaves the builder unchanged. Otherwise the custom view, including any
     * edit fields, is replaced by a horizontal row holding a spinner and the text.
     */
    public DialogBuilder setProgressMessage(String message) {
        if (message == null || message.isEmpty()) {
            return this;
        }

        LinearLayout layout = new LinearLayout(params.context);
        layout.setOrientation(LinearLayout.HORIZONTAL);

        ProgressBar progressBar = new ProgressBar(params.context);
        progressBar.setIndeterminate(false);
        progressBar.setIndeterminateDrawable(DimenUtils.getDrawable(params.context, R.drawable.draw0018));

        TextView textView = new TextView(params.context);

        int verticalPadding = DimensionUtil.dp(params.context, 4.0f);
        int horizontalPadding = DimensionUtil.dp(params.context, 16.0f);

        DimensionUtil.setPadding(layout, horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);
        DimensionUtil.setPadding(progressBar, 0, 0, 0, 0);
        DimensionUtil.setPadding(textView, horizontalPadding, 0, 0, 0);

        TextViewCompat.setTextAppearance(textView, R.style.style0025);

        layout.addView(progressBar);
        layout.addView(textView);

        // The text view's LinearLayout params exist only after addView created them, so this must
        // follow the addView calls; the text is centered vertically beside the spinner.
        LinearLayout.LayoutParams progressLp = (LinearLayout.LayoutParams) textView.getLayoutParams();
        progressLp.gravity = Gravity.CENTER_VERTICAL;
        textView.setLayoutParams(progressLp);
        textView.setText(message);

        this.params.customView = layout;
        return this;
    }


    /**
     * Centered form: the width is the shorter side of the content area less dp(72), then narrowed
     * on large or landscape screens and by maxWidth.
     */
    public void show() {
        if (dialog == null && params != null) {
            boolean isLargeScreen = DimensionUtil.isLargeScreen(params.context);
            int widthUnits = params.hasEditText ? 8 : 6;
            int width = Math.min(screenWidth, screenHeight) - DimensionUtil.dp(params.context, 72);
            // Where dp(n) is n pixels, a 1280x800 landscape area gives 800-72=728. Without fields
            // 728 exceeds 360, so the width becomes 300; with fields 728 exceeds 480, giving 420.
            if ((isLargeScreen || screenWidth > screenHeight) && width > DimensionUtil.dp(params.context, 60 * widthUnits)) {
                width = DimensionUtil.dp(params.context, 60 * (widthUnits - 1));
            }
            if (params.maxWidth > 0) {
                width = Math.min(width, params.maxWidth);
            }
            // Division comes first: 2000/7 is 285, times 4 gives 1140. This is the list and
            // message budget in createDialog, not the window height.
            int height = screenHeight / 7 * 4;
            if (params.maxHeight > 0) {
                height = Math.min(height, params.maxHeight);
            }
            dialog = createDialog(width, height, false);
            dialog.setCancelable(params.cancelable);
            // With cancelable false, an outside touch cannot cancel either, whatever
            // setCanceledOnTouchOutside set.
            dialog.setCanceledOnTouchOutside(params.cancelable && params.canceledOnOutside);
            bindGestureDismiss(dialog);
            dialog.setOnCancelListener(params.cancelListener);

            // Only the width and centering are forced; the window height follows the content.
            if (dialog.getWindow() != null) {
                WindowManager.LayoutParams layoutParams = dialog.getWindow().getAttributes();
                layoutParams.width = width;
                layoutParams.gravity = Gravity.CENTER;

                dialog.getWindow().setAttributes(layoutParams);
                if (DisplayState.isImmersive(params.context)) {
                    SystemBars.applyToWindow(dialog.getWindow(), true);
                }
                applyWindowStyle(dialog.getWindow(), false);
            }
        }
        // Runs even when the dialog already existed, so calling show again re-shows the same
        // dialog.
        showUnlessFragmentInactive();
    }

    /**
     * x and y are screen coordinates. The dialog is placed next to that point with no dimming
     * behind it.
     */
    public void showAt(int x, int y) {
        if (dialog == null && params != null) {
            int widthSevenths = params.hasEditText ? 5 : 4;
            // With a shorter side of 1080 and no fields, 1080/7*4 is 616, and dp(240) caps it
            // further.
            int width = Math.min(DimensionUtil.dp(params.context, 240), Math.min(screenHeight, screenWidth) / 7 * widthSevenths);
            if (params.maxWidth > 0) {
                width = Math.min(width, params.maxWidth);
            }
            // Multiplication comes first here: 2000*3/5 gives 1200.
            int height = screenHeight * 3 / 5;
            if (params.maxHeight > 0) {
                height = Math.min(height, params.maxHeight);
            }
            dialog = createDialog(width, height, true);
            Window window = dialog.getWindow();
            if (window != null) {
                View decorView = window.getDecorView();
                decorView.measure(
                        View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST),
                        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

                // Resize mode lets the window shrink rather than be covered when the keyboard
                // opens for an edit field.
                window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

                WindowManager.LayoutParams layoutParams = window.getAttributes();
                // A point in the right half opens the dialog to its left: width 600 on a 1080
                // screen turns x=900 into 300. Results near either edge are pulled in to dp(12)
                // from that edge.
                x = x > (screenWidth >> 1) ? x - width : x;
                if (x <= 10) {
                    x = DimensionUtil.dp(params.context, 12);
                } else if (x + width >= screenWidth - 10) {
                    x = screenWidth - width - DimensionUtil.dp(params.context, 12);
                }
                // In the lower half of the screen the offset is measured from the bottom edge
                boolean fromBottom = y > screenHeight >> 1;
                int gravity = Gravity.TOP;
                if (fromBottom) {
                    // For screenHeight 2000 and y=1500, y becomes 500 measured up from the bottom,
                    // with bottom gravity.
                    y = screenHeight - y;
                    gravity = Gravity.BOTTOM;
                }

                // With statusBarHeight 80, a top-anchored y of 400 becomes 320, and a
                // bottom-anchored 500 becomes 580.
                if (statusBarHeight > 0) {
                    y = fromBottom ? y + statusBarHeight : y - statusBarHeight;
                }
                // On API 30 and above with SystemBars enabled, insets are subtracted. With a
                // visible status bar, the bottom inset applies to bottom anchoring and the top
                // inset otherwise. With it hidden, below VANILLA_ICE_CREAM only bottom anchoring
                // loses the bottom inset, and from it on only top anchoring loses the top inset.
                if (SystemBars.enabled && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    WindowManager windowManager = params.context.getSystemService(WindowManager.class);
                    if (windowManager != null) {
                        WindowInsets windowInsets = windowManager.getCurrentWindowMetrics().getWindowInsets();
                        boolean statusBarVisible = windowInsets.isVisible(WindowInsets.Type.statusBars());
                        Insets systemBarInsets = windowInsets.getInsetsIgnoringVisibility(WindowInsets.Type.systemBars());

                        if (statusBarVisible) {
                            y -= fromBottom ? systemBarInsets.bottom : systemBarInsets.top;
                        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && fromBottom) {
                                y -= systemBarInsets.bottom;
                            }
                        } else if (!fromBottom) {
                            y -= systemBarInsets.top;
                        }
                    }
                }

                // LEFT makes x an offset from the left edge; the vertical gravity chosen above
                // decides which edge y counts from.
                layoutParams.gravity = Gravity.LEFT | gravity;
                layoutParams.x = x;
                layoutParams.y = y;
                layoutParams.width = width;
                // Clearing the dim flag keeps the screen behind the anchored dialog undimmed.
                layoutParams.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
                window.setAttributes(layoutParams);
            }

            // The anchored form is always cancelable, whatever setCancelable and
            // setCanceledOnTouchOutside set.
            dialog.setCancelable(true);
            dialog.setCanceledOnTouchOutside(true);
            // This must follow dialog creation, since it sets the dismiss listener on the new
            // dialog; no cancel listener is set in this form.
            bindGestureDismiss(dialog);
            if (DisplayState.isImmersive(params.context)) {
                SystemBars.applyToWindow(dialog.getWindow(), true);
            }
            applyWindowStyle(dialog.getWindow(), true);
        }
        showUnlessFragmentInactive();
    }

    /**
     * Does nothing before a show call; otherwise triggers the dismiss listener that
     * bindGestureDismiss installed.
     */
    public void dismiss() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    /**
     * Callback used by configureEditText to adjust a field found by id.
     */
    public interface ViewInitializer {
        void initialize(View view);
    }

    /**
     * When the context maps to a fragment that FragmentHelper reports inactive, the dialog stays
     * created but hidden, and a later show call can still display it.
     */
    public final void showUnlessFragmentInactive() {
        if (dialog == null) {
            return;
        }
        Fragment fragment = FragmentHelper.findFragment(params.context);
        if (fragment != null && FragmentHelper.isInactive(fragment)) {
            return;
        }
        dialog.show();
    }

    /**
     * Makes a new Dialog and reassigns contentView on each call; show and showAt call it only
     * while dialog is null. When isContextMenu is true and a list exists, the title and content
     * text use smaller sizes.
     */
    public final Dialog createDialog(int width, int height, boolean isContextMenu) {
        Dialog dialog = new Dialog(this.params.context, R.style.style000f);

        int maxMessageHeight;
        LayoutInflater inflater = LayoutInflater.from(this.params.context);
        ViewGroup viewGroup = ((Activity) this.params.context).findViewById(android.R.id.content);
        // The content view is passed as parent so layout params resolve, but attachToRoot is
        // false; the view is attached to the dialog at the end.
        contentView = inflater.inflate(R.layout.layout0014, viewGroup, false);
        // A null adapter and an empty one both count as having no items.
        boolean noItems = this.params.adapter == null || this.params.adapter.getCount() <= 0;
        boolean isMenuWithItems = isContextMenu && !noItems;
        if (this.params.title != null) {
            TextView titleView = contentView.findViewById(R.id.id00e4);
            titleView.setVisibility(View.VISIBLE);
            titleView.setText(this.params.title);
            if (isMenuWithItems) {
                titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimenUtils.getDimension(params.context, R.dimen.dimen0022));
            }
            titleView.setTypeface(Typeface.DEFAULT_BOLD);
            if (this.params.centerText) {
                titleView.setGravity(Gravity.CENTER);
            }
            // setLines(1) fixes the minimum at one line and setMaxLines(2) then raises the
            // maximum, so the title takes one or two lines.
            titleView.setLines(1);
            titleView.setMaxLines(2);
        }
        if (this.params.content != null) {
            TextView messageView = contentView.findViewById(R.id.id00d8);
            messageView.setVisibility(View.VISIBLE);
            messageView.setText(this.params.content);
            ViewGroup parent = (ViewGroup) messageView.getParent();
            parent.setHorizontalFadingEdgeEnabled(false);
            parent.setVerticalFadingEdgeEnabled(true);
            messageView.setFadingEdgeLength(DimensionUtil.dp(this.params.context, 12));
            if (isMenuWithItems) {
                messageView.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimenUtils.getDimension(params.context, R.dimen.dimen0023));
            }
            // Measured at the dialog width, to decide whether the content area needs a height cap.
            int textHeight = DimensionUtil.measureTextHeight(messageView, width);
            if (this.params.adapter != null && this.params.adapter.getCount() != 0) {
                // With list rows present the text gets a third of the budget: 1140 gives 380, so
                // 500 pixels of text scroll inside a 380-pixel area.
                maxMessageHeight = height / 3;
            } else {
                maxMessageHeight = height;
            }
            if (maxMessageHeight > 0 && textHeight > maxMessageHeight) {
                contentView.findViewById(R.id.id009b).getLayoutParams().height = maxMessageHeight;
            } else if (this.params.adapter == null && this.params.customView == null) {
                messageView.setMinHeight(DimensionUtil.dp(this.params.context, 76));
            }
            if (this.params.content instanceof SpannableString) {
                messageView.setMovementMethod(LinkMovementMethod.getInstance());
            }
            if (this.params.centerText) {
                messageView.setGravity(Gravity.CENTER);
            }
        }
        if (this.params.adapter != null && this.params.adapter.getCount() > 0) {
            ListView listView = contentView.findViewById(R.id.id0081);
            listView.setHorizontalScrollBarEnabled(false);
            listView.setVerticalScrollBarEnabled(false);
            ((MaxHeightLayout) listView.getParent()).setMaxHeight(this.params.content == null ? height : (height * 2) / 3);
            listView.setVisibility(View.VISIBLE);
            listView.setSelector(R.drawable.draw000f);
            if (this.params.adapter instanceof MultiChoiceAdapter) {
                MultiChoiceAdapter adapter = (MultiChoiceAdapter) this.params.adapter;
                int[] selectedItems = adapter.getSelected();
                if (selectedItems.length == 1) {
                    int pos = selectedItems[0];
                    // Posted so the scroll runs after the list has laid out its rows.
                    listView.post(new Runnable() {
                        @Override
                        public void run() {
                            listView.smoothScrollToPositionFromTop(pos, 0);
                        }
                    });
                }
                // Stays null for multi-choice lists and for single-choice lists without a
                // listener, so those taps leave the dialog open.
                AdapterView.OnItemClickListener listener = null;
                if (!adapter.isMultiChoice() && this.params.itemClickListener != null) {
                    listener = new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> adapterView, View view, int i, long j) {
                            if (params.itemClickListener != null) {
                                params.itemClickListener.onItemClick(adapterView, view, i, j);
                            }
                            dismiss();
                        }
                    };
                }
                adapter.bind(listView, listener, this.params.itemLongClickListener);
            } else {
                // Plain adapters go straight onto the list, with click handling set here instead
                // of in the adapter.
                listView.setAdapter(params.adapter);
                if (params.adapter instanceof ItemListAdapter) {
                    // Non-empty content text turns the bottom margin on, overriding the false
                    // passed by the setter.
                    if (!TextUtils.isEmpty(params.content)) {
                        ((ItemListAdapter) params.adapter).setWithBottomMargin(true);
                    }
                    if (params.centerText) {
                        ((ItemListAdapter) params.adapter).setCenterText(true);
                    }
                }
                if (params.adapter instanceof SingleChoiceAdapter) {
                    int[] selectedItems = ((SingleChoiceAdapter) params.adapter).getSelected();
                    if (selectedItems.length == 1) {
                        int pos = selectedItems[0];
                        listView.post(new Runnable() {
                            @Override
                            public void run() {
                                listView.smoothScrollToPositionFromTop(pos, 0);
                            }
                        });
                    }
                }
                // Every tap dismisses, whether or not an item listener was given.
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int i, long j) {
                        if (params.itemClickListener != null) {
                            params.itemClickListener.onItemClick(adapterView, view, i, j);
                        }
                        dismiss();
                    }
                });
                listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                    @Override
                    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long j) {
                        // Returns false when no long-click listener is set, leaving the event
                        // unconsumed.
                        return params.itemLongClickListener != null && params.itemLongClickListener.onItemLongClick(adapterView, view, i, j);
                    }
                });
            }
            // Cap the list height when all rows would not fit
            View view = params.adapter.getView(0, null, listView);
            int count = params.adapter.getCount();
            int viewHeight = view.getMeasuredHeight();
            // The first row stands in for every row. A row made by getView is normally unmeasured,
            // so it is measured unconstrained here. Ten rows of 120 pixels make 1200, which
            // exceeds a 1140 budget, so the list height becomes 1140.
            if (viewHeight == 0) {
                view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                viewHeight = view.getMeasuredHeight();
            }
            if (viewHeight * count > height) {
                listView.getLayoutParams().height = height;
            }
        }
        // Edit fields and the progress row arrive here too, because both are stored as the custom
        // view.
        if (this.params.customView != null) {
            FrameLayout customLayout = contentView.findViewById(R.id.id004a);
            customLayout.setVisibility(View.VISIBLE);
            customLayout.addView(this.params.customView);
        }
        if (this.params.message != null) {
            TextView message = contentView.findViewById(R.id.id00d3);
            message.setVisibility(View.VISIBLE);
            message.setText(this.params.message);
            // A null checked value means no checkbox, only the message text.
            if (this.params.checked != null) {
                final CheckBox checkBox = contentView.findViewById(R.id.id002c);
                checkBox.setVisibility(View.VISIBLE);
                checkBox.setChecked(this.params.checked);
                checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                        // Keeps params.checked in step with the box, so buildResult and the
                        // neutral button see the live state.
                        params.checked = b;
                    }
                });
                // Making the row clickable lets a tap on the message text toggle the box as well.
                contentView.findViewById(R.id.id007e).setClickable(true);
                contentView.findViewById(R.id.id007e).setFocusable(true);
                contentView.findViewById(R.id.id007e).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        checkBox.setChecked(!checkBox.isChecked());
                    }
                });
            }
        }
        if (this.params.neutralText != null) {
            TextView neutralButton = contentView.findViewById(R.id.id00c4);
            neutralButton.setVisibility(View.VISIBLE);
            neutralButton.setText(this.params.neutralText);
            neutralButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The Result is built before the check so the same snapshot is both tested and
                    // passed to the callback.
                    Result result = resultOf(DialogBuilder.this);
                    if (params.requireChecked && !result.checked) {
                        View checkBoxView = contentOf(DialogBuilder.this).findViewById(R.id.id002c);
                        View checkMessageView = contentOf(DialogBuilder.this).findViewById(R.id.id00d3);
                        // Both the box and its message are highlighted, and the early return keeps
                        // the dialog open.
                        DimensionUtil.highlight(checkBoxView);
                        DimensionUtil.highlight(checkMessageView);
                        return;
                    }
                    if (params.neutralCallback != null) {
                        params.neutralCallback.onResult(view, result);
                    }
                    dismiss();
                }
            });
        }
        if (this.params.positiveText != null) {
            TextView positiveButton = contentView.findViewById(R.id.id00c2);
            positiveButton.setVisibility(View.VISIBLE);
            positiveButton.setText(this.params.positiveText);
            positiveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The listener runs before dismiss, so it can still read fields and the
                    // checkbox from the open dialog.
                    if (params.positiveListener != null) {
                        params.positiveListener.onClick(view);
                    }
                    dismiss();
                }
            });
        }
        if (this.params.negativeText != null) {
            TextView negativeButton = contentView.findViewById(R.id.id00c3);
            negativeButton.setVisibility(View.VISIBLE);
            negativeButton.setText(this.params.negativeText);
            negativeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (params.negativeListener != null) {
                        params.negativeListener.onClick(view);
                    }
                    dismiss();
                }
            });
        }
        // Applied once every part has been added, so the added views are themed too.
        EditTextStyler.applyTheme(contentView);
        dialog.setContentView(contentView);
        return dialog;
    }

    /**
     * Anchors at the anchor's right edge and vertical middle; showAt then moves the dialog to the
     * left when that point is in the right half. A null anchor falls back to the centered form.
     */
    public void showAnchored(View anchor) {
        if (anchor == null) {
            show();
        } else {
            showAnchoredAt(anchor, anchor.getWidth(), anchor.getHeight() / 2);
        }
    }

    /**
     * Offsets are added to the anchor's top-left screen position; a null anchor gives the centered
     * form.
     */
    public void showAnchoredAt(View anchor, int xOffset, int yOffset) {
        if (anchor == null) {
            show();
        } else {
            int[] location = new int[2];
            anchor.getLocationOnScreen(location);
            showAt(location[0] + xOffset, location[1] + yOffset);
        }
    }

    /**
     * False before a show call and after dismissal.
     */
    public boolean isShowing() {
        return this.dialog != null && this.dialog.isShowing();
    }

    /**
     * Null until createDialog has run.
     */
    public static View contentOf(DialogBuilder dialogBuilder) {
        return dialogBuilder.contentView;
    }

    /**
     * Returns false when the adapter is not an ItemListAdapter, for example with choice lists or
     * no list at all.
     */
    public boolean updateListItems(List<ListItem> list) {
        if (this.params.adapter instanceof ItemListAdapter) {
            ((ItemListAdapter) this.params.adapter).setItems(list);
            return true;
        }
        return false;
    }

    /**
     * The default -1 maps to style 2 for the anchored form and 1 for the centered one.
     */
    public final void applyWindowStyle(Window window, boolean condensed) {
        if (this.params.windowStyle == -1) {
            WindowStyles.apply(window, condensed ? 2 : 1);
        } else {
            WindowStyles.apply(window, this.params.windowStyle);
        }
    }

    /**
     * Replaces the dialog's dismiss listener on each call. If the activity's gesture is on, it is
     * turned off for the dialog's lifetime and a wrapper restores it; otherwise the caller's
     * listener is set directly.
     */
    public final void bindGestureDismiss(Dialog dialog) {
        boolean disable = false;
        SwipeBackActivity activity = DimensionUtil.getSwipeBackActivity(params.context);
        if (activity != null && activity.isGestureEnabled()) {
            disable = true;
        }
        DialogInterface.OnDismissListener listener;
        // Swipe-back gestures stay off while the dialog is open
        if (disable) {
            activity.setGestureEnabled(false);
            this.gestureHost = new WeakReference<>(activity);
            listener = dialog1 -> onDialogDismissed(dialog1);
        } else {
            this.gestureHost = null;
            listener = params.dismissListener;
        }
        dialog.setOnDismissListener(listener);
    }

    /**
     * The caller's listener runs first, then the gesture is switched back on if the activity still
     * exists.
     */
    private void onDialogDismissed(DialogInterface dialog) {
        if (params.dismissListener != null) {
            params.dismissListener.onDismiss(dialog);
        }
        SwipeBackActivity activity = this.gestureHost == null ? null : this.gestureHost.get();
        if (activity != null) {
            activity.setGestureEnabled(true);
        }
    }

    /**
     * A list row: setItemsFull numbers rows by array position, while setListItems keeps whatever
     * ids the caller chose.
     */
    public static class ListItem {
        public int id;
        public String label;

        public ListItem(int id, String label) {
            this.id = id;
            this.label = label;
        }

        public int getId() {
            return this.id;
        }

        public String getLabel() {
            return this.label;
        }

        public void setLabel(String label) {
            this.label = label;
        }
    }

    /**
     * Same as buildResult, callable from the static and anonymous contexts above.
     */
    public static Result resultOf(DialogBuilder dialogBuilder) {
        return dialogBuilder.buildResult();
    }

    /**
     * Receives the clicked view and a Result built at click time.
     */
    public interface ResultCallback {
        void onResult(View view, Result result);
    }

    /**
     * Every setting the builder collects, read when the dialog is built and when its buttons are
     * clicked.
     */
    public static class Params {
        public Context context;
        public String title;
        public String message;
        public CharSequence content;
        public ListAdapter adapter;
        public View customView;

        public AdapterView.OnItemClickListener itemClickListener;
        public AdapterView.OnItemLongClickListener itemLongClickListener;

        public String neutralText;
        public DialogBuilder.ResultCallback neutralCallback;

        public String positiveText;
        public View.OnClickListener positiveListener;

        public String negativeText;
        public View.OnClickListener negativeListener;

        public boolean hasEditText;
        public DialogInterface.OnDismissListener dismissListener;
        public DialogInterface.OnCancelListener cancelListener;

        /**
         * Null means no checkbox; true or false shows one in that state.
         */
        public Boolean checked;
        /**
         * Zero or less means no cap for maxWidth and maxHeight.
         */
        public int maxWidth = 0;
        public int maxHeight = 0;
        public boolean requireChecked = false;
        public boolean cancelable = true;
        public boolean canceledOnOutside = true;
        public int windowStyle = -1;
        public boolean centerText = false;

        public Params() {
        }
    }

    /**
     * selected stays null unless a multi-choice adapter is set, and edits stays null unless fields
     * were added.
     */
    public static class Result {
        public int[] selected;
        public boolean checked;
        public String[] edits;

        public static Result create() {
            return new Result();
        }

        @Override
        public String toString() {
            return "Result{selected=" + Arrays.toString(selected) + ", checked=" + checked + ", edit=" + Arrays.toString(edits) + "}";
        }
    }

    /**
     * Reads the live adapter and field views, so each call reflects the current state.
     */
    public final Result buildResult() {
        Result result = Result.create();
        if (params.adapter instanceof MultiChoiceAdapter) {
            result.selected = ((MultiChoiceAdapter) params.adapter).getSelected();
        }
        if (params.hasEditText && params.customView instanceof ViewGroup) {
            ViewGroup layout = (ViewGroup) params.customView;
            // The array is sized to all children, but only fields advance index; copyOf then trims
            // it, so a container holding two fields and one other view yields two texts.
            String[] texts = new String[layout.getChildCount()];
            int index = 0;
            for (int i = 0; i < texts.length; i++) {
                View view = layout.getChildAt(i);
                // Single-line fields are wrapped in a scroll container
                if (view instanceof ViewGroup) {
                    ViewGroup viewGroup = (ViewGroup) view;
                    if (viewGroup.getChildCount() > 0) {
                        view = viewGroup.getChildAt(0);
                    }
                }
                if (view instanceof EditText) {
                    EditText editText = (EditText) view;
                    Editable editable = editText.getText();
                    // Spans that affect metrics are removed from the field's own text, so that
                    // styling also disappears from the visible field.
                    MetricAffectingSpan[] toRemove = editable.getSpans(0, editable.length(), MetricAffectingSpan.class);
                    for (MetricAffectingSpan span : toRemove) {
                        editable.removeSpan(span);
                    }
                    texts[index++] = editText.getText().toString();
                }
            }
            result.edits = Arrays.copyOf(texts, index);
        }
        // A null checked value counts as false, so a dialog without a checkbox reports unchecked.
        result.checked = params.checked == Boolean.TRUE;
        return result;
    }
}

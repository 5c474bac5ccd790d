/*
 * Builds a list row in code: a horizontal LinearLayout holding an icon, a vertical column of title
 * and summary that takes the spare width, and a check box. The kind flags given to the constructor
 * set the minimum height and whether the icon and summary show; the check box always starts
 * hidden. Parts are found by the public ids, which reuse Android framework ids, so findViewById
 * works without id resources of its own.
 */
package lib.core.ui.list;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Standard list row built in code: an icon, a title with a summary below it, and a check box at
 * the end. The icon and the check box start hidden; a row made by {@link #textItem()} shows only
 * the title. The ids below find the parts of every row.
 */
public class ListItemView extends LinearLayout {

    public static final int ICON = android.R.id.icon;
    public static final int TITLE_ID = android.R.id.title;
    public static final int SUMMARY_ID = android.R.id.summary;
    public static final int CHECK_ID = android.R.id.checkbox;

    /**
     * Aliases of the four ids above under other names, each with the same value; for example,
     * TITLE, title and TEXT_ID all equal android.R.id.title.
     */
    public static final int TEXT_ID = TITLE_ID;
    public static final int TITLE = TITLE_ID;
    public static final int SUBTITLE = SUMMARY_ID;
    public static final int icon = ICON;
    public static final int title = TITLE_ID;
    public static final int subtitle = SUMMARY_ID;
    public static final int check = CHECK_ID;

    /** Row part flags, combined into the row kind a list adapter passes to the constructor. */
    public static final int SHOW_ICON = 1;
    /**
     * A single bit, so it can be OR-ed with SHOW_ICON: both together give 3, the value that
     * layout() returns.
     */
    public static final int SHOW_SUMMARY = 2;

    /** Row kind with the title only. */
    public static int textItem() {
        return 0;
    }

    /** Row kind with icon, title and summary. */
    public static int layout() {
        return SHOW_ICON | SHOW_SUMMARY;
    }

    public ListItemView(Context context) {
        // The default kind shows the summary but no icon, and gets the 64dp height.
        this(context, SHOW_SUMMARY);
    }

    public ListItemView(Context context, int kind) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        // Rows with a summary get 64dp and title-only rows get 48dp; dp() converts these, so 64 at
        // density 2.75 gives 176 px.
        setMinimumHeight(dp((kind & SHOW_SUMMARY) != 0 ? 64 : 48));
        setPaddingRelative(dp(16), dp(8), dp(16), dp(8));
        TypedValue value = new TypedValue();
        // The theme's selectable-item background is used only when the attribute resolves to a
        // resource; otherwise the row keeps no background.
        if (context.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, value, true)
                && value.resourceId != 0) {
            setBackgroundResource(value.resourceId);
        }

        ImageView iconView = new ImageView(context);
        iconView.setId(ICON);
        iconView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        iconView.setVisibility((kind & SHOW_ICON) != 0 ? VISIBLE : GONE);
        // A fixed 24dp square; FIT_CENTER scales any drawable into it without cropping.
        LayoutParams iconParams = new LayoutParams(dp(24), dp(24));
        iconParams.setMarginEnd(dp(16));
        addView(iconView, iconParams);

        LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(VERTICAL);
        // Zero width with weight 1 gives this column all the space the icon and check box leave,
        // so long text wraps or ellipsizes instead of pushing the check box off the row.
        addView(texts, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));

        TextView titleView = new TextView(context);
        titleView.setId(TITLE_ID);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        // Long titles stop at two lines and summaries at three, each with an ellipsis at the end.
        titleView.setMaxLines(2);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        texts.addView(titleView);

        TextView summaryView = new TextView(context);
        summaryView.setId(SUMMARY_ID);
        summaryView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        summaryView.setMaxLines(3);
        summaryView.setEllipsize(TextUtils.TruncateAt.END);
        // Reads the theme's secondary text color; when the theme gives none, the summary keeps the
        // TextView default. The TypedArray is recycled right after, as the platform requires.
        TypedArray colors = context.obtainStyledAttributes(
                new int[]{android.R.attr.textColorSecondary});
        if (colors.getColorStateList(0) != null) {
            summaryView.setTextColor(colors.getColorStateList(0));
        }
        colors.recycle();
        summaryView.setVisibility((kind & SHOW_SUMMARY) != 0 ? VISIBLE : GONE);
        texts.addView(summaryView);

        CheckBox checkBox = new CheckBox(context);
        checkBox.setId(CHECK_ID);
        // Hidden for every kind; showing it is left to the code that binds the row.
        checkBox.setVisibility(GONE);
        LayoutParams checkParams = new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        checkParams.setMarginStart(dp(16));
        addView(checkBox, checkParams);
    }

    private int dp(int value) {
        // Converts density-independent pixels to pixels, rounded to the nearest pixel.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}

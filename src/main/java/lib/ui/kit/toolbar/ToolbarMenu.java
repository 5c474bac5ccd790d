/*
 * A horizontal LinearLayout built in code. The constructor adds only the title, which takes all
 * spare width through weight 1. setNavigation inserts a button at index 0, and addItem appends
 * buttons after the title. setContentColor colours only the children present when it runs, so it
 * belongs after the items are added. setDividerColor turns on drawing, and onDraw then paints the
 * bottom line.
 */
package lib.ui.kit.toolbar;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Toolbar of a page: an optional navigation icon, the title, then the action items in the order
 * they were added. An item with an icon shows the icon; one without shows its title as text.
 */
public class ToolbarMenu extends LinearLayout {

    /**
     * Generated once when the class loads, so it is unique in the process and is shared by every
     * toolbar.
     */
    public static final int TITLE_ID = View.generateViewId();

    public final TextView titleView;
    private final Paint dividerPaint = new Paint();
    private int dividerColor;

    public ToolbarMenu(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        // Minimum height of 56dp; children are centred vertically within it.
        int height = dp(56);
        setMinimumHeight(height);
        titleView = new TextView(context);
        titleView.setId(TITLE_ID);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        titleView.setSingleLine(true);
        titleView.setPadding(dp(16), 0, dp(16), 0);
        // Width 0 with weight 1 lets the title fill what the buttons leave, and single-line keeps
        // it one row high.
        addView(titleView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
    }

    private int dp(int value) {
        // Rounds to the nearest pixel; 16dp at density 2.625 gives 42px.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    public CharSequence getTitle() {
        return titleView.getText();
    }

    /** Colours the title, the text items and the icons. */
    public void setContentColor(int color) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // The title and text items are TextViews and the icons are ImageViews; neither class
            // extends the other, so each child takes exactly one branch.
            if (child instanceof TextView) {
                ((TextView) child).setTextColor(color);
            } else if (child instanceof ImageView) {
                ((ImageView) child).setImageTintList(ColorStateList.valueOf(color));
            }
        }
    }

    /** Draws a line of the colour along the bottom edge (none while transparent, the default). */
    public void setDividerColor(int color) {
        dividerColor = color;
        dividerPaint.setColor(color);
        // A LinearLayout skips onDraw by default; this turns drawing on so the divider can appear.
        setWillNotDraw(false);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (Color.alpha(dividerColor) != 0) {
            // The line is half a dp high and at least one pixel; at density 3, dp(1) is 3 and
            // integer division gives 1px.
            canvas.drawRect(0, getHeight() - Math.max(1, dp(1) / 2), getWidth(), getHeight(), dividerPaint);
        }
    }

    /** Puts a navigation button (usually "back") before the title. */
    public void setNavigation(Drawable icon, String description, View.OnClickListener listener) {
        ImageView nav = new ImageView(getContext());
        nav.setImageDrawable(icon);
        nav.setContentDescription(description);
        nav.setScaleType(ImageView.ScaleType.CENTER);
        nav.setOnClickListener(listener);
        // Index 0 puts the button before the title, and 48dp is its touch size.
        addView(nav, 0, new LayoutParams(dp(48), dp(48)));
        // The navigation button supplies the gap on the start side, so the title drops its start
        // padding.
        titleView.setPadding(0, 0, dp(16), 0);
    }

    public void addItem(Item item, View.OnClickListener listener) {
        View view;
        // An icon takes precedence over text, and the title then becomes the icon's content
        // description.
        if (item.icon != null) {
            ImageView image = new ImageView(getContext());
            image.setImageDrawable(item.icon);
            image.setScaleType(ImageView.ScaleType.CENTER);
            image.setContentDescription(item.title);
            view = image;
            addView(view, new LayoutParams(dp(48), dp(48)));
        } else {
            TextView text = new TextView(getContext());
            text.setText(item.title);
            text.setGravity(Gravity.CENTER);
            text.setPadding(dp(12), 0, dp(12), 0);
            view = text;
            addView(view, new LayoutParams(LayoutParams.WRAP_CONTENT, dp(48)));
        }
        // The view takes the item id, so setItemVisible and the click listener identify it by that
        // id.
        view.setId(item.id);
        view.setOnClickListener(listener);
        view.setVisibility(item.visible ? VISIBLE : GONE);
    }

    public void setItemVisible(int id, boolean visible) {
        // Searches this toolbar's views; an unknown id does nothing.
        View view = findViewById(id);
        if (view != null) {
            view.setVisibility(visible ? VISIBLE : GONE);
        }
    }

    /**
     * Description of one action item. addItem reads it once, so later visibility changes must go
     * through setItemVisible.
     */
    public static class Item {
        public final int id;
        /** The item's place among the items (the pages pass 0 or 1); items show in adding order. */
        public final int order;
        public final Drawable icon;
        public final String title;
        public final boolean visible;

        public Item(int id, int order, Drawable icon, String title) {
            this(id, order, icon, title, true);
        }

        public Item(int id, int order, Drawable icon, String title, boolean visible) {
            this.id = id;
            this.order = order;
            this.icon = icon;
            this.title = title;
            this.visible = visible;
        }

        public static Item of(Drawable icon, String title) {
            // Generates a fresh id on each call, so callers keep the returned item to learn the id
            // of its view.
            return new Item(View.generateViewId(), 0, icon, title);
        }
    }
}

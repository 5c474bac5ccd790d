/*
 * Builds a horizontal bar made of a weighted tab container, four icon buttons and a tab counter,
 * ordered container, first, second, third, counter and last. Every child uses one shared click and
 * long-click callback pair that forwards to listeners which can be replaced at any time.
 * setTabContent keeps the container to one child. Whenever the content or the bar's size changes,
 * updateLayoutWeights turns the width into a column count, shows or hides the first two buttons
 * and gives the container the leftover columns as its weight. setCount and setTabSize write the
 * counter text and its spoken description.
 */
package app.ui.tabs;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

import lib.ui.kit.click.ClickCallback;
import lib.ui.kit.util.ThemeColors;
import lib.ui.kit.util.DimenUtils;
import lib.ui.kit.util.DimensionUtil;
import lib.ui.kit.builder.ViewBuilder;

import app.core.graphics.DrawableUtils;
import app.core.ui.style.AnimUtils;
import app.browser.common.util.AccessibilityUtils;

import java.util.Locale;

import mark.vib.R;

/**
 * A bar with icon buttons, a tab counter and a container for tab views.
 */
public class TabBarView extends LinearLayout {
    /**
     * Static IDs shared by every bar; collapseContent, updateLayoutWeights and setAccentColor find
     * the buttons through them.
     */
    public final static int containerId = DimensionUtil.generateViewId();
    public final static int firstButtonId = DimensionUtil.generateViewId();
    public final static int secondButtonId = DimensionUtil.generateViewId();
    public final static int thirdButtonId = DimensionUtil.generateViewId();
    public final static int countLabelId = DimensionUtil.generateViewId();
    public final static int lastButtonId = DimensionUtil.generateViewId();

    /**
     * Read by the shared click callback on each click; while null, clicks are dropped.
     */
    @Nullable
    public View.OnClickListener itemClickListener = null;
    /**
     * While null, long clicks return false and are not consumed.
     */
    @Nullable
    public View.OnLongClickListener itemLongClickListener = null;

    /**
     * Holds the current tab view; while it has no child, updateLayoutWeights does nothing and the
     * container keeps weight 0.
     */
    public FrameLayout tabContainer;
    public ImageView countIcon;
    public TextView countText;
    /**
     * The counter's outer frame, which is the view that playBounceAnimation moves.
     */
    public FrameLayout countGroup;

    public TabBarView(Context context) {
        this(context, null);
    }

    public TabBarView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TabBarView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    public static View.OnClickListener getItemClickListener(TabBarView view) {
        return view.itemClickListener;
    }

    public static View.OnLongClickListener getItemLongClickListener(TabBarView view) {
        return view.itemLongClickListener;
    }

    /**
     * Creates the tab counter: an icon with a text on top of it.
     */
    public final View createCountGroup(View.OnClickListener listener, View.OnLongClickListener longClickListener) {
        //the outermost container
        countGroup = new ViewBuilder<>(
                new FrameLayout(getContext()),
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT))
                .weight(1.0f)
                .build();

        //count background image
        countIcon = new ViewBuilder<>(
                new ImageView(getContext()),
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
                .padding(DimenUtils.getDimensionPixelSize(getContext(), R.dimen.dimen0000))
                .apply(this::setupCountIcon)
                .build();

        //count text
        countText = new ViewBuilder<>(
                new TextView(getContext()),
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
                .id(countLabelId)
                .background(R.drawable.draw000e)
                .paddingTop(1, 1)
                .apply(v -> setupCountText(listener, longClickListener, v))
                .build();

        // The icon is added first so the text is drawn on top of it; the text carries the ID, the
        // click handling and the spoken count.
        countGroup.addView(countIcon);
        countGroup.addView(countText);

        // The group has weight 1 like an icon button, so the counter takes up one column in the
        // weight sums.
        return countGroup;
    }

    /**
     * Puts the given view into the tab container and realigns the bar when the
     * content changed.
     */
    public void setTabContent(View view) {

        if (view == null) {
            //cant set nulls
            return;
        }

        // realign only when the content changed
        boolean needsAlignment = true;


        // An empty container takes the view; the same view skips realignment; a different view
        // replaces the old one, so this method never leaves more than one child.
        if (tabContainer.getChildCount() == 0) {
            // empty container
            tabContainer.addView(view);

        } else if (tabContainer.getChildAt(0) == view) {
            // didn't change
            needsAlignment = false;

        } else {
            // did change
            tabContainer.removeAllViews();
            tabContainer.addView(view);
        }


        if (needsAlignment) {
            // The measured width is 0 before the first layout pass; in that case realignment waits
            // for onSizeChanged, which passes the real width.
            int width = getMeasuredWidth();
            if (width > 0) {
                updateLayoutWeights(width);
            }
        }
    }

    /**
     * Create icon buttons and add listeners and contentDesecriptions.
     */
    public final ImageView createIconButton(int viewId, @DrawableRes int drawableRes, @StringRes int label, @StringRes int description, View.OnClickListener listener, View.OnLongClickListener longClickListener) {

        // Zero width with weight 1, so each visible button counts as one column against the
        // container's weight.
        return new ViewBuilder<>(
                new ImageView(getContext()),
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT))
                .id(viewId)
                .weight(1.0f)
                .contentDescription(label)
                .padding(DimenUtils.getDimensionPixelSize(getContext(), R.dimen.dimen0000))
                .background(R.drawable.draw000e)
                .apply(v -> setupIconButton(drawableRes, description, listener, longClickListener, v))
                .build();
    }


    public final void initViews() {
        this.setOrientation(HORIZONTAL);

        //View container for auto sized tabs
        this.tabContainer = new ViewBuilder<>(
                new FrameLayout(getContext()),
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT))
                .id(containerId)
                .weight(0f)//0weight
                .marginStart(1, 12)
                .marginEnd(1, 0)
                .build();
        // Added first, so the container sits at the start of the bar; weight 0 gives it no space
        // until updateLayoutWeights assigns one.
        this.addView(this.tabContainer);

        //forward clicks to the listeners set from outside
        ClickCallback clickCallback = new ClickCallback() {
            @Override
            public void onClicked(View view) {
                // The listener is looked up on each click, so one set after initViews is still
                // reached.
                if (getItemClickListener(TabBarView.this) != null) {
                    getItemClickListener(TabBarView.this).onClick(view);
                }
            }
        };
        View.OnLongClickListener longClickCallback = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // Returns false when no listener is set, leaving the long press unconsumed.
                return getItemLongClickListener(TabBarView.this) != null && getItemLongClickListener(TabBarView.this).onLongClick(view);
            }
        };


        //first button
        ImageView firstButton = createIconButton(firstButtonId, R.drawable.draw0022, R.string.str023d, R.string.str0320, clickCallback, longClickCallback);
        this.addView(firstButton);

        //second button
        ImageView secondButton = createIconButton(secondButtonId, R.drawable.draw004e, R.string.str023e, R.string.str032d, clickCallback, longClickCallback);
        this.addView(secondButton);

        //third button
        ImageView thirdButton = createIconButton(thirdButtonId, R.drawable.draw0054, R.string.str00ed, R.string.str0330, clickCallback, longClickCallback);
        this.addView(thirdButton);

        //tab counting area
        this.addView(createCountGroup(clickCallback, longClickCallback));


        //last button
        ImageView lastButton = createIconButton(lastButtonId, R.drawable.draw0065, R.string.str00ee, R.string.str0334, clickCallback, longClickCallback);
        this.addView(lastButton);

        postInvalidate();
    }

    /**
     * Bounces the tab counter.
     */
    public void playBounceAnimation() {
        // Raises the counter by 30% of its height and returns over 280 ms; a 48 px counter rises
        // 14.4 px, and a height of 0 before layout gives no motion.
        ObjectAnimator bounce = ObjectAnimator.ofFloat(
                countGroup,
                "translationY",
                0, -(0.3f * countGroup.getHeight()), 0);
        bounce.setDuration(280L);
        bounce.setInterpolator(AnimUtils.getInterpolator());
        bounce.start();
    }

    /**
     * Shows first and second buttons again and empties the tab container.
     */
    public void collapseContent() {
        // An empty container means there is nothing to collapse.
        if (tabContainer.getChildCount() == 0) {
            return;
        }

        // Restores the buttons that updateLayoutWeights may have hidden and sets the container
        // weight back to 0, matching the state after initViews.
        findViewById(firstButtonId).setVisibility(View.VISIBLE);
        findViewById(secondButtonId).setVisibility(View.VISIBLE);
        LinearLayout.LayoutParams params = (LayoutParams) tabContainer.getLayoutParams();
        params.weight = 0f;
        tabContainer.removeAllViews();
    }

    /**
     * Sets the current tab and the count of tabs
     */
    public void setCount(int current, int count) {
        // A negative current shows only the count over an opaque icon; otherwise, for example,
        // setCount(2, 5) shows "2/5" and dims the icon to 15% behind it.
        if (current < 0) {
            countIcon.setAlpha(1.0f);
            setTabSize(count);
        } else {
            // Locale.ROOT gives the same digits and format whatever the device locale; the spoken
            // description uses only the total count.
            countText.setText(String.format(Locale.ROOT, "%d/%d", current, count));
            countText.setContentDescription(getResources().getQuantityString(
                    R.plurals.plurals0004, count, count));
            countIcon.setAlpha(0.15f);
        }
    }

    /**
     * @see {@link View.OnClickListener}
     */
    public void setOnItemClickListener(View.OnClickListener listener) {
        this.itemClickListener = listener;
    }

    /**
     * Sets the listener for long clicks on the items.
     */
    public void setOnItemLongClickListener(View.OnLongClickListener listener) {
        this.itemLongClickListener = listener;
    }

    /**
     * Sets the count of tabs only.
     */
    public void setTabSize(int size) {
        // Counts above 99 show ":)" instead of the number, for example 100; the description still
        // speaks the exact count through the plurals resource.
        countText.setText(size <= 99 ? String.valueOf(size) : ":)");
        countText.setContentDescription(getResources().getQuantityString(
                R.plurals.plurals0004, size, size));
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Every size change realigns the bar using the new width in pixels.
        updateLayoutWeights(w);
    }

    /**
     * Align elements based on required width. Takes into account the width so
     * it doesn't include hidden widgets into layout calculation.
     */
    public final void updateLayoutWeights(int viewWidth) {
        if (tabContainer.getChildCount() == 0) {
            //should have child
            return;
        }
        //width in dp
        final int width = DimensionUtil.pxToDp(getContext(), viewWidth);

        //width limits and the default button width in dp
        final int minWidth = 420;
        final int singleButton = 60;
        final int maxWidth = 900;

        // Worked values: 360 dp is under 420, so columns are 360/7 = 51 dp and count becomes 7;
        // 600 dp keeps 60 dp columns for a count of 10; 1000 dp uses 72 dp columns for a count of
        // 13.
        int columnWidth = singleButton;
        if (width < minWidth) {
            columnWidth = width / 7;
        } else if (width > maxWidth) {
            columnWidth = 72;
        }

        int count = 6;
        // columnWidth is 0 only when the width is under 7 dp, and then the count stays at its
        // default of 6, which avoids a division by zero.
        if (columnWidth > 0) {
            count = width / columnWidth;
        }

        // calculate columns
        boolean expand = count > 8;
        final int extraButtons = 3;
        final int expandButtons = 2;
        // Third button, counter and last button always take 3 columns, and the first two take 2
        // more when shown. At 600 dp: 10 - 3 - 2 = 5, so the container weight of 5 plus five
        // buttons adds up to 10. At 360 dp: 7 - 3 = 4.
        count = count - extraButtons - (expand ? expandButtons : 0);

        //change visibility and weights
        findViewById(firstButtonId).setVisibility(expand ? View.VISIBLE : View.GONE);
        findViewById(secondButtonId).setVisibility(expand ? View.VISIBLE : View.GONE);
        LinearLayout.LayoutParams params = (LayoutParams) tabContainer.getLayoutParams();
        // The weight is changed in place on the existing params; the posted requestLayout then
        // applies it.
        params.weight = count;

        //request the layout after the current pass
        post(() -> requestLayout());
    }

    /**
     * Changes icon colours.
     */
    public void setAccentColor(int iconColour) {

        // The four buttons and the counter's background icon get the same tint, and the count text
        // takes the same colour.
        DimensionUtil.tintImages(iconColour, ((ImageView) findViewById(TabBarView.firstButtonId)),
                (ImageView) findViewById(TabBarView.secondButtonId),
                (ImageView) findViewById(TabBarView.thirdButtonId),
                (ImageView) findViewById(TabBarView.lastButtonId),
                countIcon);
        countText.setTextColor(iconColour);
    }

    private void setupIconButton(@DrawableRes int drawableRes, @StringRes int description, View.OnClickListener listener, View.OnLongClickListener longClickListener, ImageView v) {
        // The drawable is built together with the description resource, and the shared callbacks
        // are attached so the outer listener can tell buttons apart by view ID.
        v.setImageDrawable(
                DrawableUtils.getIcon(getContext(), drawableRes, description));
        v.setOnClickListener(listener);
        v.setOnLongClickListener(longClickListener);
        AccessibilityUtils.styleIconButton(v);
    }

    private void setupCountText(View.OnClickListener listener, View.OnLongClickListener longClickListener, TextView v) {
        v.setOnClickListener(listener);
        v.setOnLongClickListener(longClickListener);
        v.setGravity(Gravity.CENTER);
        v.setTextColor(ThemeColors.resolve(getContext(), R.attr.attr0022));
        v.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11.0f);
        v.setTypeface(Typeface.DEFAULT_BOLD);
        // Shows 1 until setCount or setTabSize writes the real count.
        v.setText("1");
    }

    private void setupCountIcon(ImageView v) {
        v.setImageDrawable(DrawableUtils.getIcon(getContext(), R.drawable.draw009d, R.string.str0370));
        // setImportantForAccessibility exists from API 16, hence the version check; hiding the
        // icon leaves the count text as the one element a screen reader announces.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            v.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        }
        AccessibilityUtils.styleIconButton(v);
    }

}

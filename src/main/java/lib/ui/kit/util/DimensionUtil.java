/*
 * Static size and view helpers that the pages share. Unit conversions round through the display
 * metrics. The view helpers change the view passed in directly: they tint it, add watchers or
 * action-mode callbacks, run short animations, or recurse through child views. applyWindowInsets
 * keeps the root's original padding in its listener, so repeated inset passes stay correct.
 */
package lib.ui.kit.util;

import android.animation.LayoutTransition;
import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.widget.ImageViewCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import lib.ui.common.util.DisplayState;
import support.ui.kit.layout.SwipeBackActivity;

/**
 * Sizes and small view helpers: dp/sp to pixels, screen size, new view ids, and the few view
 * tweaks the pages share (start icons, tints, error marks, password fields, insets).
 */
public final class DimensionUtil {

    /** Id of the swipe-back layout of a page, so that a page and its dialogs can find it. */
    public static final int SWIPE_BACK_ID = View.generateViewId();

    /**
     * ARGB tint that markError multiplies into the field's background.
     */
    private static final int ERROR_TINT = 0xFFFFCDD2;

    private DimensionUtil() {
    }

    // Units.

    public static int dp(Context context, float dp) {
        // applyDimension multiplies by density and Math.round gives the nearest pixel, so 10dp at
        // density 1.5 is 15px and 1dp at density 0.75 is 1px.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
            context.getResources().getDisplayMetrics()));
    }

    /**
     * The int overload forwards to the float one, so both round the same way.
     */
    public static int dp(Context context, int dp) {
        return dp(context, (float) dp);
    }

    /** Scaled pixels to pixels, unrounded. */
    public static float sp(Context context, float sp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp,
            context.getResources().getDisplayMetrics());
    }

    public static int pxToDp(Context context, int px) {
        // Divides by the float density and rounds; 45px at density 2 gives 22.5, which becomes
        // 23dp.
        return Math.round(px / context.getResources().getDisplayMetrics().density);
    }

    // View ids.

    /** A new view id, unique in this process. */
    public static int generateViewId() {
        return View.generateViewId();
    }

    // Screen.

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    public static int getStatusBarHeight(Context context) {
        Resources res = context.getResources();
        // Looks up the platform's own dimension by name; id 0 means none exists, and 24dp is used
        // instead.
        int id = res.getIdentifier("status_bar_height", "dimen", "android");
        return id != 0 ? res.getDimensionPixelSize(id) : dp(context, 24);
    }

    /** True on large and extra-large screens (tablets). */
    public static boolean isLargeScreen(Context context) {
        // Masks the size bits out of screenLayout; the size constants rise from small to xlarge,
        // so >= LARGE covers large and xlarge.
        int size = context.getResources().getConfiguration().screenLayout
            & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /** The height the text view needs at the given width. */
    public static int measureTextHeight(TextView view, int width) {
        // EXACTLY fixes the width and UNSPECIFIED lets the height grow to fit every line; a
        // negative width is clamped to 0. This overwrites the view's measured size until the next
        // layout pass.
        view.measure(View.MeasureSpec.makeMeasureSpec(Math.max(width, 0), View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        return view.getMeasuredHeight();
    }

    /** The swipe-back layout of the activity behind the context, or null when it has none. */
    public static SwipeBackActivity getSwipeBackActivity(Context context) {
        Activity activity = DisplayState.activityOf(context);
        // A null activity, or a SWIPE_BACK_ID view of another type, makes the result null.
        View view = activity == null ? null : activity.findViewById(SWIPE_BACK_ID);
        return view instanceof SwipeBackActivity ? (SwipeBackActivity) view : null;
    }

    // View helpers.

    public static void setPadding(View view, int left, int top, int right, int bottom) {
        view.setPadding(left, top, right, bottom);
    }

    /** Gives the view a square size of the given pixels. */
    public static void setSize(View view, int size) {
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        // A view not yet added to a parent can have no layout params, so new square ones are
        // created.
        if (lp == null) {
            view.setLayoutParams(new ViewGroup.LayoutParams(size, size));
        } else {
            lp.width = size;
            lp.height = size;
            // Setting the params again makes the view lay out with the new size.
            view.setLayoutParams(lp);
        }
    }

    public static void setBackground(View view, Drawable background) {
        view.setBackground(background);
    }

    /** Shows the drawable at the start of the text; null removes it. */
    public static void setStartDrawable(TextView view, Drawable drawable) {
        // The relative form places the drawable on the start side, the right in right-to-left
        // layouts; intrinsic bounds give it its natural size.
        view.setCompoundDrawablesRelativeWithIntrinsicBounds(drawable, null, null, null);
    }

    public static void tint(int color, ImageView view) {
        // ImageViewCompat applies the tint list on every API level.
        ImageViewCompat.setImageTintList(view, ColorStateList.valueOf(color));
    }

    public static void tintImages(int color, ImageView... views) {
        for (ImageView view : views) {
            if (view != null) {
                // Null entries are skipped, so callers can pass optional views.
                tint(color, view);
            }
        }
    }

    /** Gives the view's background a touch ripple of the colour. */
    public static void setRippleColor(ImageView view, int color) {
        Drawable background = view.getBackground();
        // An existing ripple only gets the new colour; otherwise the old background becomes the
        // ripple's content and still shows. With no mask the ripple is bounded by that content,
        // and with no background at all it is unbounded.
        if (background instanceof RippleDrawable) {
            ((RippleDrawable) background).setColor(ColorStateList.valueOf(color));
        } else {
            view.setBackground(new RippleDrawable(ColorStateList.valueOf(color), background, null));
        }
    }

    /**
     * Marks a field whose value is missing: its background turns reddish until the text changes.
     */
    public static void markError(EditText field) {
        if (ViewCompat.getBackgroundTintList(field) != null) {
            return; // already marked: its watcher is still waiting for the change
        }
        // MULTIPLY keeps the background's shape and shading and only tints its colour.
        ViewCompat.setBackgroundTintMode(field, PorterDuff.Mode.MULTIPLY);
        ViewCompat.setBackgroundTintList(field, ColorStateList.valueOf(ERROR_TINT));
        field.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The first edit clears the tint, and the watcher removes itself, so a later
                // markError finds no tint and marks the field again.
                ViewCompat.setBackgroundTintList(field, null);
                field.removeTextChangedListener(this);
            }
        });
    }

    /** Keeps a password field masked and its text from being cut or copied. */
    public static void secureInput(EditText field) {
        field.setTransformationMethod(PasswordTransformationMethod.getInstance());
        field.setCustomSelectionActionModeCallback(new ActionMode.Callback() {
            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                // Returning true lets the selection action mode start; only cut and copy are taken
                // out.
                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                // Removed in onPrepareActionMode because it runs again whenever the mode is
                // invalidated and the menu may be refilled.
                menu.removeItem(android.R.id.cut);
                menu.removeItem(android.R.id.copy);
                return true;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                // False leaves every remaining item to the field's own handling.
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
            }
        });
    }

    /** Blinks the view twice to draw the eye to it. */
    public static void highlight(View view) {
        if (view == null) {
            return;
        }
        // Each pass runs 150ms between full and 0.2 alpha; REVERSE with 3 repeats gives 4 passes,
        // fading out and back twice in 600ms.
        AlphaAnimation blink = new AlphaAnimation(1f, 0.2f);
        blink.setDuration(150);
        blink.setRepeatMode(Animation.REVERSE);
        blink.setRepeatCount(3);
        view.startAnimation(blink);
    }

    /** Fades the button in again, so that a new icon set right after it shows as a change. */
    public static void refresh(ImageView view, boolean animate) {
        // Cancels any fade still running, so two animations do not fight over alpha.
        view.animate().cancel();
        if (animate) {
            view.setAlpha(0f);
            view.animate().alpha(1f).setDuration(150).start();
        } else {
            view.setAlpha(1f);
        }
    }

    /** Scrolls every scrolling view inside the group back to its top. */
    public static void scrollToTop(View view) {
        // ScrollView and RecyclerView are checked before ViewGroup because they are ViewGroups
        // too, and their children are not searched further.
        if (view instanceof ScrollView) {
            ((ScrollView) view).smoothScrollTo(0, 0);
        } else if (view instanceof RecyclerView) {
            ((RecyclerView) view).smoothScrollToPosition(0);
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                scrollToTop(group.getChildAt(i));
            }
        }
    }

    /** Animates the group's later child changes (shown, hidden, added) or stops doing so. */
    public static void animateLayout(ViewGroup group, boolean animate) {
        if (!animate) {
            // Null removes the transition; an existing transition is kept rather than replaced.
            group.setLayoutTransition(null);
        } else if (group.getLayoutTransition() == null) {
            group.setLayoutTransition(new LayoutTransition());
        }
    }

    /** True while the list moves its items (adds, removes, moves). */
    public static boolean isAnimating(RecyclerView list) {
        return list.isAnimating();
    }

    public static void setupPager(ViewPager2 pager) {
        View list = pager.getChildAt(0);
        // Turns off the over-scroll effect on the pager's first child, when it has one.
        if (list != null) {
            list.setOverScrollMode(View.OVER_SCROLL_NEVER);
        }
    }

    /**
     * Lays the dialog window out again after its content changed, sliding it in a little from
     * the edge it is attached to (the bottom when gravityDown, else the top).
     */
    public static void updateDecorView(View decorView, boolean gravityDown) {
        // Starts 8dp off toward the attached edge (positive Y is downward) and animates back to 0
        // over 150ms.
        int offset = dp(decorView.getContext(), 8);
        decorView.setTranslationY(gravityDown ? offset : -offset);
        decorView.animate().translationY(0f).setDuration(150).start();
        decorView.requestLayout();
    }

    /**
     * Pads the page root by the system bars that it lies under (top and/or bottom), also when the
     * insets change. Returns the root.
     */
    public static View applyWindowInsets(Fragment fragment, View root, boolean top, boolean bottom) {
        // The original padding is captured once, so each inset pass adds to it instead of stacking
        // on the last pass.
        int startTop = root.getPaddingTop();
        int startBottom = root.getPaddingBottom();
        if (top) {
            // The status bar height is added right away, before any insets arrive; the listener
            // later replaces it with the real top inset.
            root.setPadding(root.getPaddingLeft(), startTop + getStatusBarHeight(fragment.requireContext()),
                root.getPaddingRight(), startBottom);
        }
        ViewCompat.setOnApplyWindowInsetsListener(root, (v, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(v.getPaddingLeft(), startTop + (top ? bars.top : 0),
                v.getPaddingRight(), startBottom + (bottom ? bars.bottom : 0));
            // The insets are returned unconsumed, so the root's children still receive them.
            return insets;
        });
        // Asks for a new dispatch, so the listener runs even if insets were already dispatched
        // before it was set.
        ViewCompat.requestApplyInsets(root);
        return root;
    }
}

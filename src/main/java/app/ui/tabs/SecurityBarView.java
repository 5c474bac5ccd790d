/*
 * Builds a horizontal bar with three icon buttons and a title, and keeps the shield icon in step
 * with a secure, incognito and flashing state. Every child sends clicks and long clicks through
 * one shared callback pair, which looks up the outer listeners on each event, so those listeners
 * can be set or replaced at any time. setSecureConnection redraws the shield for the secure and
 * incognito states. updateSecureState, setIncognitoModeEnabled and setFlashing(false) invert the
 * secure field before calling it, so its unchanged check lets the redraw through.
 * setFlashing(true) swaps in a temporary icon, starts a pulse and posts a task that restores the
 * normal icon after three seconds unless a newer call removes it first.
 */
package app.ui.tabs;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

import androidx.core.view.ViewCompat;

import lib.ui.kit.click.ClickCallback;
import lib.ui.kit.util.ThemeColors;
import lib.ui.kit.util.DimenUtils;
import lib.ui.kit.util.DimensionUtil;
import lib.ui.kit.builder.ViewBuilder;

import app.core.graphics.DrawableUtils;
import app.core.ui.style.AnimUtils;
import app.browser.common.util.AccessibilityUtils;

import java.lang.ref.WeakReference;

import mark.vib.R;

import common.log.Logger;

/**
 * A bar with the connection state icon, a title and mode buttons.
 */
public class SecurityBarView extends LinearLayout {
    /**
     * Static, so every bar shares the same four IDs; applyColors finds the three icons through
     * them rather than through the fields.
     */
    public static final int shieldId = DimensionUtil.generateViewId();
    public static final int lockId = DimensionUtil.generateViewId();
    public static final int modeId = DimensionUtil.generateViewId();
    public static final int titleId = DimensionUtil.generateViewId();


    /**
     * Read by the shared click callback on each click; while null, clicks on any child are
     * dropped.
     */
    @Nullable
    public View.OnClickListener itemClickListener = null;
    /**
     * While null, the shared long-click callback returns false, so the long press is not consumed.
     */
    @Nullable
    public View.OnLongClickListener itemLongClickListener = null;
    /**
     * Runnable posted on the shield icon that ends a flash; it is removed and nulled by
     * setSecureConnection once that call passes its unchanged check.
     */
    @Nullable
    public Runnable revertTask = null;

    public ImageView shieldIcon;
    public ImageView lockIcon;
    public ImageView modeIcon;
    public TextView titleText;

    /**
     * locked and guarded hold the last values given to updateModeIcon and are compared there to
     * skip redundant icon changes.
     */
    public boolean locked;
    public boolean incognito;
    /**
     * Current shield state; callers invert it just before calling setSecureConnection, which
     * writes the real value back.
     */
    public boolean secure;
    public boolean guarded;
    /**
     * While true, setSecureConnection redraws even if secure is unchanged, which is how a flash is
     * replaced by the normal icon.
     */
    public boolean flashing;

    /**
     * Held weakly; if the animator has already been collected, cancelPulse only clears the
     * reference.
     */
    public WeakReference<ValueAnimator> pulseAnimator = null;

    public SecurityBarView(Context context) {
        this(context, null);
    }

    public SecurityBarView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SecurityBarView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Every constructor path ends here, so the icon and title fields are non-null once
        // construction returns, and the setters rely on that.
        initViews();
    }

    public static View.OnClickListener getItemClickListener(SecurityBarView view) {
        // Static accessors read the field at call time, so the callbacks created in initViews
        // always see the latest listener.
        return view.itemClickListener;
    }

    public static View.OnLongClickListener getItemLongClickListener(SecurityBarView view) {
        return view.itemLongClickListener;
    }

    private void setupIconButton(@DrawableRes int drawableRes, @StringRes int description, View.OnClickListener listener, View.OnLongClickListener longClickListener, ImageView v) {
        // The drawable is built together with the description resource, while the label passed to
        // createIconButton becomes the view's content description.
        v.setImageDrawable(
                DrawableUtils.getIcon(getContext(), drawableRes, description));
        v.setOnClickListener(listener);
        v.setOnLongClickListener(longClickListener);
        AccessibilityUtils.styleIconButton(v);
    }

    /**
     * Fixed width from a dimension resource and full height, so the three icon buttons keep their
     * size while the title absorbs the remaining width.
     */
    @NonNull
    public final ImageView createIconButton(int viewId, @DrawableRes int drawableRes, @StringRes int label, @StringRes int description, View.OnClickListener listener, View.OnLongClickListener longClickListener) {
        return new ViewBuilder<>(
                new ImageView(getContext()),
                new LinearLayout.LayoutParams(DimenUtils.getDimensionPixelSize(getContext(), R.dimen.dimen0052), ViewGroup.LayoutParams.MATCH_PARENT))
                .id(viewId)
                .contentDescription(label)
                .paddingHorizontal(DimenUtils.getDimensionPixelSize(getContext(), R.dimen.dimen0051))
                .background(R.drawable.draw0010)
                .apply(v -> setupIconButton(drawableRes, description, listener, longClickListener, v))
                .build();
    }

    private void setupTitle(View.OnClickListener listener, View.OnLongClickListener longClickListener, TextView v) {
        v.setGravity(Gravity.CENTER_VERTICAL);
        v.setTextColor(ThemeColors.resolve(getContext(), R.attr.attr0026));
        v.setTextSize(TypedValue.COMPLEX_UNIT_PX, AnimUtils.getTextSize(getContext()));
        v.setText(R.string.str0194);
        v.setOnClickListener(listener);
        v.setOnLongClickListener(longClickListener);
        AccessibilityUtils.setupTextView(v);
        // The title is announced as a heading in addition to the usual text view accessibility
        // setup.
        AccessibilityUtils.markAsHeading(v);
    }

    /**
     * Zero width with weight 1 lets the title take all horizontal space left after the fixed-width
     * buttons.
     */
    @NonNull
    public final TextView createTitle(View.OnClickListener listener, View.OnLongClickListener longClickListener) {
        return new ViewBuilder<>(
                new TextView(getContext()),
                new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT))
                .id(titleId)
                .weight(1.0f)
                .background(R.drawable.draw0001)
                .apply(v -> setupTitle(listener, longClickListener, v))
                .build();
    }

    private void applyPulseScale(ValueAnimator animation) {
        // The value comes from ofFloat(1f, 1.15f, 1f) and is read through its string form; the
        // same factor goes to both axes so the icon scales evenly.
        float scale = Float.parseFloat(animation.getAnimatedValue().toString());
        shieldIcon.setScaleX(scale);
        shieldIcon.setScaleY(scale);
    }

    private void hideSecondary() {
        // Used as the end action of the hiding animation, so the lock icon leaves the layout only
        // after it has slid out.
        lockIcon.setVisibility(GONE);
    }

    private void showSecondary() {
        // Used as the start action of the showing animation, so the icon takes its place in the
        // layout before it slides in.
        lockIcon.setVisibility(VISIBLE);
    }

    private void clearFlash() {
        // Body of revertTask; going through setFlashing(false) restores the icon that matches the
        // secure state.
        setFlashing(false);
    }

    /**
     * The reference is cleared on every path, so repeated calls return at the first check.
     * Cancelling fires the onAnimationCancel listener added in startPulse, which resets the scale
     * to 1.
     */
    public final void cancelPulse() {
        if (pulseAnimator == null) {
            return;
        }

        ValueAnimator animator = pulseAnimator.get();
        if (animator == null) {
            pulseAnimator = null;
            return;
        }

        animator.cancel();
        pulseAnimator = null;
    }

    /**
     * Creates the four children and the shared forwarding callbacks; called once from the
     * constructors.
     */
    public final void initViews() {
        this.setOrientation(HORIZONTAL);

        View.OnClickListener clickCallback = new ClickCallback() {
            @Override
            public void onClicked(View view) {
                // The listener is looked up on each click, so a listener set after initViews is
                // still reached.
                if (getItemClickListener(SecurityBarView.this) != null) {
                    getItemClickListener(SecurityBarView.this).onClick(view);
                }
            }
        };

        View.OnLongClickListener longClickCallback = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // Returns false when no listener is set, leaving the long press unconsumed.
                return getItemLongClickListener(SecurityBarView.this) != null && getItemLongClickListener(SecurityBarView.this).onLongClick(view);
            }
        };


        //shield icon
        this.shieldIcon = createIconButton(shieldId, R.drawable.draw008a, R.string.str02e4, R.string.str036a, clickCallback, longClickCallback);


        //lock icon
        this.lockIcon = createIconButton(lockId, R.drawable.draw007c, R.string.str0298, R.string.str0368, clickCallback, longClickCallback);
        // The lock icon starts hidden; animateSecondaryVisibility is what shows it.
        this.lockIcon.setVisibility(GONE);


        //mode button
        this.modeIcon = createIconButton(modeId, R.drawable.draw0079, R.string.str0248, R.string.str0367, clickCallback, longClickCallback);

        this.titleText = createTitle(clickCallback, longClickCallback);

        //order: shield, title, lock, mode
        this.addView(this.shieldIcon);
        this.addView(this.titleText);
        this.addView(this.lockIcon);
        this.addView(this.modeIcon);

    }

    /**
     * Updates the connection state.
     */
    public void updateSecureState(boolean secure, boolean incognito) {

        //update states if changed
        boolean needsUpdate = (this.secure != secure || (secure && this.incognito != incognito));
        // incognito is stored even when no redraw follows, so a later setSecureConnection draws
        // the icon for the current mode.
        this.incognito = incognito;
        // Incognito changes count only while secure is true, because the insecure icon is the same
        // in both modes; for example secure false to false with incognito toggled returns here.
        if (!needsUpdate) {
            return;
        }

        // Stores the opposite value so the unchanged check in setSecureConnection cannot return
        // early. That call sets it back and reloads the icon, for example after only incognito
        // changed.
        this.secure = !secure;
        setSecureConnection(secure);

    }

    /**
     * Returns whether the current state is locked.
     */
    public boolean isLocked() {
        return locked;
    }

    /**
     * Returns whether the current state is flashing.
     */
    public boolean isFlashing() {
        return flashing;
    }

    /**
     * Returns whether the current state is guarded mode.
     */
    public boolean isGuarded() {
        return guarded;
    }

    /**
     * Changes whether incognito mode specific UI is needed.
     */
    public void setIncognitoModeEnabled(boolean incognitoModeEnabled) {
        // Returns before the inversion below when nothing changed, so secure is left untouched.
        if (incognitoModeEnabled == incognito) {
            return;
        }

        incognito = incognitoModeEnabled;

        // Same inversion trick: with secure true the field becomes false and
        // setSecureConnection(true) restores it while redrawing the icon for the new incognito
        // value.
        secure = !secure;
        // With secure false, the field becomes true and setSecureConnection(false) passes its
        // check, restores false and redraws the insecure icon.
        setSecureConnection(!secure);
    }

    /**
     * @see {@link View.OnClickListener}
     */
    public void setOnItemClickListener(View.OnClickListener listener) {
        // Replaces any earlier listener; passing null turns click forwarding off.
        this.itemClickListener = listener;
    }

    /**
     * @see {@link View.OnLongClickListener}
     */
    public void setOnItemLongClickListener(View.OnLongClickListener listener) {
        this.itemLongClickListener = listener;
    }

    /**
     * Updates the connection
     */
    public void setSecureConnection(boolean secure) {
        // state is unchanged
        if (!this.flashing && this.secure == secure) {
            // While flashing, the call always continues, so the flash icon is replaced even when
            // secure is unchanged.
            return;
        }

        // Cleared before drawing, so any call that reaches this point ends a flash.
        this.flashing = false;
        this.secure = secure;
        this.shieldIcon.setContentDescription(getContext().getString(R.string.str02e4));
        Logger.log("update sheild icon");


        //sets the icon in state
        if (incognito && this.secure) {
            shieldIcon.setImageDrawable(
                    DrawableUtils.getIcon(getContext(),
                            R.drawable.draw0059,
                            R.string.str0332));

        } else if (this.secure) {
            shieldIcon.setImageDrawable(
                    DrawableUtils.getIcon(getContext(),
                            R.drawable.draw0061,
                            R.string.str0333));

        } else {
            shieldIcon.setImageDrawable(
                    DrawableUtils.getIcon(getContext(), R.drawable.draw008a, R.string.str036a));

        }

        //drop a pending revert task and the pulse
        if (this.revertTask != null) {
            // Pulse and revert task are dropped together here; both are created by
            // setFlashing(true).
            cancelPulse();
            // Removed from the shield icon because that is the view it was posted on.
            this.shieldIcon.removeCallbacks(this.revertTask);
            this.revertTask = null;
        }

    }

    /**
     * Change the text in title.
     */
    public void setTitle(String title) {
        // The text is replaced only when it differs from the current one.
        if (titleText.getText() != null && !titleText.getText().equals(title)) {
            this.titleText.setText(title);
        }
    }

    /**
     * Starts the animation.
     */
    public final void startPulse() {
        // Cancelling the earlier pulse also resets its scale through its cancel listener before
        // the new pulse starts.
        cancelPulse();

        // Scales from 1 up to 1.15 and back to 1 within 1200 ms, one pass with no repeat.
        ValueAnimator animator = ValueAnimator.ofFloat(1f, 1.15f, 1f);
        animator.addUpdateListener(this::applyPulseScale);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationCancel(Animator animation) {
                // Snaps the scale back to 1 on cancel, since the pulse would otherwise stop part
                // way; a normal end already finishes at 1.
                getShieldIcon(SecurityBarView.this).setScaleX(1f);
                getShieldIcon(SecurityBarView.this).setScaleY(1f);
            }
        });

        animator.setInterpolator(AnimUtils.getInterpolator());
        animator.setDuration(1200);
        animator.start();

        // Stored after start so cancelPulse can stop this pulse when a new one begins or the
        // secure icon is redrawn.
        pulseAnimator = new WeakReference<>(animator);
    }

    /**
     * Returns the shield icon of the given bar.
     */
    public static ImageView getShieldIcon(SecurityBarView bar) {
        // Static accessor used by the pulse cancel listener to reach the icon.
        return bar.shieldIcon;
    }

    /**
     * Sets the colours.
     */
    public void applyColors(int iconColor, int textColor) {

        // Tints the lock, mode and shield icons found by their IDs; the title gets its own text
        // colour below.
        DimensionUtil.tintImages(iconColor, ((ImageView) findViewById(lockId)),
                (ImageView) findViewById(modeId),
                (ImageView) findViewById(shieldId));
        titleText.setTextColor(textColor);
    }

    /**
     * Changes the mode icon.
     */
    public void updateModeIcon(boolean isLocked, boolean isGuarded) {
        // The flags are stored even when unchanged, and the drawable is only replaced on a change.
        boolean needsUpdate = (locked != isLocked || guarded != isGuarded);

        this.locked = isLocked;
        this.guarded = isGuarded;

        if (!needsUpdate) {
            return;
        }

        int description = R.string.str0248;
        // Locked is checked first, so locked and guarded together show the locked icon.
        if (isLocked) {
            modeIcon.setImageDrawable(
                    DrawableUtils.getIcon(getContext(),
                            R.drawable.draw002a,
                            R.string.str0322));
            modeIcon.setContentDescription(getContext().getString(description));
            return;
        }

        // Guarded mode gets its own drawable and content description.
        if (isGuarded) {
            modeIcon.setImageDrawable(
                    DrawableUtils.getIcon(getContext(),
                            R.drawable.draw0086,
                            R.string.str0369));
            modeIcon.setContentDescription(getContext().getString(R.string.str02ab));
            return;
        }

        //default
        modeIcon.setImageDrawable(
                DrawableUtils.getIcon(getContext(),
                        R.drawable.draw0079,
                        R.string.str0367));
        modeIcon.setContentDescription(getContext().getString(description));
    }

    /**
     * Hide/Show the lock icon. Possible right to left visibility changes.
     *
     * @param isHidden  are we hiding or showing
     * @param isAnimate should we just set visiblity or transform position
     */
    public void animateSecondaryVisibility(boolean isHidden, boolean isAnimate) {
        // Cancelling first stops an earlier hide; a cancelled end action does not run, so it
        // cannot hide the icon after a show has begun.
        ViewCompat.animate(lockIcon).cancel();

        // Without animation the visibility is switched at once.
        // Place and opacity are reset, as a hiding animation leaves them offset and clear.
        if (!isAnimate) {
            // Without animation the view is put back in place and made opaque before its
            // visibility is set.
            lockIcon.setTranslationX(0f);
            lockIcon.setAlpha(1f);
            lockIcon.setVisibility(isHidden ? GONE : VISIBLE);
            return;
        }

        (isHidden
                ? ViewCompat.animate(lockIcon).translationX(lockIcon.getWidth()).alpha(0f).setDuration(150).setInterpolator(AnimUtils.getInterpolator()).withEndAction(() -> {
                    // Hiding slides the icon right by its own width while fading to 0 in 150 ms,
                    // then removes it from the layout.
                    hideSecondary();
                })
                : ViewCompat.animate(lockIcon).translationX(0f).alpha(1f).setDuration(150).setInterpolator(AnimUtils.getInterpolator()).withStartAction(() -> {
                    // Showing makes the icon visible first, then slides it back to 0 while fading
                    // to 1.
                    showSecondary();
                })).start();
    }

    /**
     * Changes visibility to view flashing.
     */
    public void setFlashing(boolean status) {
        // Turning off while not flashing is a no-op; turning on while already flashing runs again
        // and restarts both the timer and the pulse.
        if (!status && !flashing) {
            return;
        }

        // Set before the redraw so setSecureConnection sees flashing false on the off path.
        this.flashing = status;

        if (!status) {
            // flashing is already false here, so the inversion is what makes setSecureConnection
            // pass its unchanged check. That call restores the original secure value and the
            // matching icon.
            this.secure = !secure;
            setSecureConnection(!secure);
            return;
        }

        //flashing enabled

        shieldIcon.setContentDescription(getContext().getString(R.string.str02db));
        // The flash drawable replaces the shield icon until the revert task or a later
        // setSecureConnection call.
        shieldIcon.setImageDrawable(DrawableUtils.getIcon(getContext(),
                R.drawable.draw0077,
                R.string.str0366));

        // The earlier pending revert is removed, so the flash ends three seconds after the latest
        // call rather than the first.
        if (revertTask != null) {
            shieldIcon.removeCallbacks(revertTask);
        }

        revertTask = () -> {
            clearFlash();
        };

        // Posted on the shield icon, so it runs on the UI thread after 3000 ms and then calls
        // clearFlash.
        shieldIcon.postDelayed(revertTask, 3000);

        // The pulse starts after the icon swap, so the new flash icon is the one that scales.
        startPulse();
    }
}

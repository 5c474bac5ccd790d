/*
 * Holds two horizontal groups of TextView actions; the start group stretches and pushes the end
 * group to the far side. Each Action is a mutable state object. The bar keeps a map from each
 * added Action to its view and restyles that view from the action's state whenever updateAction
 * gets the same object. Clicks go to one shared listener, which is read at click time, and only
 * for actions marked clickable.
 */
package kit.base.ui.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import lib.ui.kit.util.ThemeColors;
import mark.vib.R;

/**
 * The bar at the bottom of a list page: text actions at its start and at its end. An action can
 * be hidden, disabled (dimmed, no clicks), destructive (warning colour) and highlighted (bold).
 * A page changes an action's state and then hands it back to the bar to show the change.
 */
public class ActionBarView extends LinearLayout {

    /**
     * Fixed ARGB colour for destructive actions, used in place of the theme's title colour.
     */
    private static final int WARNING_COLOR = 0xFFE53935;

    /** Hears a click on an action, typed as the action class the page uses. */
    public interface OnActionClickListener<A extends Action> {
        void onActionClick(View view, A action);
    }

    private final LinearLayout startGroup;
    private final LinearLayout endGroup;
    /**
     * Keyed by the Action object. Action does not override equals, so only the very instance
     * passed to add can be updated.
     */
    private final Map<Action, TextView> views = new HashMap<>();
    private OnActionClickListener<Action> listener;

    public ActionBarView(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setBackgroundColor(ThemeColors.resolve(context, R.attr.attr001c));
        setMinimumHeight(dp(48));
        startGroup = new LinearLayout(context);
        endGroup = new LinearLayout(context);
        // Width 0 with weight 1 lets the start group take all the space the end group leaves.
        addView(startGroup, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
        addView(endGroup, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
    }

    private int dp(int value) {
        // Converts dp to pixels with rounding; for example, 48 dp at density 2.75 gives 132 px.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    @SuppressWarnings("unchecked")
    public <A extends Action> void setOnActionClickListener(OnActionClickListener<A> listener) {
        // The cast is unchecked and one listener serves every action. Every action added must
        // therefore be of type A, or the click throws ClassCastException.
        this.listener = (OnActionClickListener<Action>) listener;
    }

    // Adding actions.

    public void addAction(Action action) {
        add(startGroup, action);
    }

    public void addEndAction(Action action) {
        add(endGroup, action);
    }

    private void add(LinearLayout group, Action action) {
        TextView view = new TextView(getContext());
        view.setId(action.id);
        view.setGravity(Gravity.CENTER);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        view.setPadding(dp(16), 0, dp(16), 0);
        TypedValue ripple = new TypedValue();
        // Uses the theme's selectable background for touch feedback, but only when the theme
        // defines one.
        if (getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, ripple, true)) {
            view.setBackgroundResource(ripple.resourceId);
        }
        view.setOnClickListener(v -> {
            // Read at click time, so the listener can be set after actions are added. An
            // ActionItem with clicks turned off swallows its clicks here.
            if (listener != null && action.clickable) {
                listener.onActionClick(v, action);
            }
        });
        group.addView(view, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        views.put(action, view);
        // Shows the action's state at once, without a separate updateAction call.
        updateAction(action);
    }

    // Showing changed actions.

    public void updateAction(Action action) {
        TextView view = views.get(action);
        // Actions that were never added to this bar are ignored.
        if (view == null) {
            return;
        }
        view.setText(action.title);
        view.setContentDescription(action.title);
        view.setVisibility(action.hidden ? GONE : VISIBLE);
        // A disabled view receives no clicks, and the lower alpha dims it.
        view.setEnabled(!action.disabled);
        view.setAlpha(action.disabled ? 0.4f : 1f);
        // The clickable flag is not read here, so turning clicks off leaves the look unchanged.
        view.setTextColor(action.destructive ? WARNING_COLOR : ThemeColors.getTitleColor(getContext()));
        view.setTypeface(null, action.highlighted ? Typeface.BOLD : Typeface.NORMAL);
    }

    public void updateActions(Action... actions) {
        for (Action action : actions) {
            updateAction(action);
        }
    }

    /** An action: its view id and title, and its state. */
    public static class Action {
        /**
         * The fields are package-private so the bar can read them. The setters only change state;
         * a change shows only after updateAction.
         */
        final int id;
        String title;
        boolean hidden;
        boolean disabled;
        boolean destructive;
        boolean highlighted;
        boolean clickable = true;

        public Action(int id, String title) {
            this.id = id;
            this.title = title;
        }

        public int getId() {
            return id;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public void setHidden(boolean hidden) {
            this.hidden = hidden;
        }

        public void setDisabled(boolean disabled) {
            this.disabled = disabled;
        }

        public void setDestructive(boolean destructive) {
            this.destructive = destructive;
        }

        public void setHighlighted(boolean highlighted) {
            this.highlighted = highlighted;
        }
    }

    /** An action whose clicks can be turned off while it keeps its look. */
    public static class ActionItem extends Action {

        public ActionItem(int id, String title) {
            super(id, title);
        }

        public void setClickable(boolean clickable) {
            this.clickable = clickable;
        }
    }
}

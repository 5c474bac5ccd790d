/*
 * The Builder collects an anchor layout and a text, and build makes a styled TextView from them.
 * show adds that view to the anchor at the bottom and schedules its removal through the view's own
 * message queue. Nothing appears until show is called. A bar built without anchorTo has a null
 * anchor, so its show does nothing.
 */
package lib.shared.ui.message;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import lib.ui.kit.util.DimensionUtil;

/**
 * A short message shown at the bottom of a layout for a few seconds, then removed.
 */
public class MessageBar {

    /**
     * Milliseconds between adding the view and removing it, as passed to postDelayed.
     */
    private static final long DURATION = 2500;

    private final ViewGroup anchor;
    private final TextView view;

    private MessageBar(ViewGroup anchor, TextView view) {
        this.anchor = anchor;
        this.view = view;
    }

    public void show() {
        if (anchor == null) {
            return;
        }
        // The FrameLayout params with Gravity.BOTTOM pin the bar to the bottom when the anchor is
        // a FrameLayout; the width spans the whole anchor.
        anchor.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        // The removal is posted on the bar's own view and removes it from the same anchor it was
        // added to.
        view.postDelayed(() -> anchor.removeView(view), DURATION);
    }

    /** Builds a MessageBar: the layout it shows in and its text. */
    public static class Builder {
        private final Context context;
        private ViewGroup anchor;
        private String message;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder anchorTo(ViewGroup anchor) {
            this.anchor = anchor;
            return this;
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public MessageBar build() {
            TextView view = new TextView(context);
            int padding = DimensionUtil.dp(context, 16);
            view.setPadding(padding, padding, padding, padding);
            view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            view.setTextColor(Color.WHITE);
            view.setBackgroundColor(0xE0323232);
            // Without setMessage the text is null, which TextView shows as empty.
            view.setText(message);
            return new MessageBar(anchor, view);
        }
    }
}

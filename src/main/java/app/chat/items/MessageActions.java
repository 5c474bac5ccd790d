/*
 * Holds only the Action value and the Listener type that MessageBinder uses; the private
 * constructor keeps it from being instantiated. An Action carries just an int id, which
 * MessageBinder sets to 1, 2 or 3.
 */
package app.chat.items;

import android.view.View;

/** The actions under a message (copy, open and delete) and who is told when one is tapped. */
public final class MessageActions {

    /** One action of a row. */
    public static class Action {
        private final int id;

        public Action(int id) {
            this.id = id;
        }

        public int getId() {
            return id;
        }
    }

    /** Told when an action of a message is tapped, with the action's label. */
    public interface Listener {
        void onAction(View view, Action action, CharSequence title, ChatMessage message);
    }

    private MessageActions() {
    }
}

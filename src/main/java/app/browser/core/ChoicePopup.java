/*
 * Collects labels and ids in two parallel lists; show() builds a dialog from the labels and maps
 * the clicked position back to its id. Add all items before show(), because items added later do
 * not reach a dialog that is already built.
 */
package app.browser.core;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import app.ui.dialog.DialogBuilder;
import kotlin.jvm.functions.Function1;

/** A popup list of choices, each with an id; a pick hands the chosen id to the listener. */
public class ChoicePopup {

    private final Context context;
    private final List<String> labels = new ArrayList<>();
    /**
     * Kept in step with labels: index i of both lists is one item.
     */
    private final List<Integer> ids = new ArrayList<>();
    private Function1<? super Integer, ?> listener;
    private DialogBuilder dialog;

    public ChoicePopup(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public void add(int id, String label) {
        ids.add(id);
        labels.add(label);
    }

    public void setListener(Function1<? super Integer, ?> listener) {
        this.listener = listener;
    }

    public void show() {
        dialog = DialogBuilder.create(context).setItemsWithClick(labels.toArray(new String[0]),
            (parent, view, which, id) -> {
                if (listener != null) {
                    // which is the clicked row position; after add(7, "A") and add(3, "B"),
                    // picking B passes 3.
                    listener.invoke(ids.get(which));
                }
            });
        dialog.show();
    }

    public void dismiss() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }
}

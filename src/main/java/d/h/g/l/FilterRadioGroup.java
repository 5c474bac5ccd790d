/*
 * Builds a horizontal row of radio buttons from a list of options. Each button carries its
 * option's id, so the group reports the checked choice by that id.
 */
package d.h.g.l;

import android.content.Context;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import java.util.List;

/** A row of choices of which one is checked; each option becomes a radio button with its id. */
public class FilterRadioGroup extends RadioGroup {

    /** One choice: the view id of its button and its label. */
    public static class Option {
        final int id;
        final String label;

        public Option(int id, String label) {
            this.id = id;
            this.label = label;
        }
    }

    public FilterRadioGroup(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
    }

    /**
     * Every earlier button is removed first, so each call replaces the row rather than adding to
     * it, and an empty list leaves the row empty. Ids should be distinct, since the group tells
     * its buttons apart by id.
     */
    public void setFilters(List<Option> options) {
        removeAllViews();
        for (Option option : options) {
            RadioButton button = new RadioButton(getContext());
            button.setId(option.id);
            button.setText(option.label);
            addView(button, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        }
    }
}

/*
 * Checks under Robolectric that CheckableItemAdapter, registered for CheckableItem in a
 * MultiTypeAdapter, binds entity rows in a real RecyclerView and reports checkbox clicks through
 * its listener. It also checks that ItemDiffCallback matches items by entity id and compares their
 * contents by what the row shows. The entity helper builds stub entities with fixed values, so
 * each test sets title, summary, checked and disabled state directly. The first test forces a
 * measure and layout pass, because view holders only exist after one.
 */
package app.checkable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.CheckBox;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import lib.core.data.model.entity.Entity;
import lib.core.ui.list.ListItemView;
import lib.ui.kit.adapter.MultiTypeAdapter;

@RunWith(RobolectricTestRunner.class)
public class CheckableItemAdapterTest {

    /**
     * The five getters return the captured arguments unchanged, so every row's data is fixed by
     * the call site.
     */
    private static Entity entity(long id, String title, String summary, boolean checked,
                                 boolean disabled) {
        return new Entity() {
            public long getId() {
                return id;
            }

            public String getTitle() {
                return title;
            }

            public String getSummary() {
                return summary;
            }

            public boolean isChecked() {
                return checked;
            }

            public boolean isDisabled() {
                return disabled;
            }
        };
    }

    @Test
    public void rowsShowTheEntityAndReportTheirCheckbox() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The first row is checked and enabled with an empty summary. The second is unchecked and
        // disabled, with the summary "more".
        CheckableItem first = new CheckableItem(entity(1, "One", "", true, false), true);
        CheckableItem second = new CheckableItem(entity(2, "Two", "more", false, true), true);
        CheckableItemAdapter binder = new CheckableItemAdapter();
        List<Object> calls = new ArrayList<>();
        // Position, new checked state and item go into one flat list, so a single click must leave
        // exactly these three values in this order.
        binder.setListener((view, position, checked, item) -> calls.addAll(
                Arrays.asList(position, checked, item)));
        MultiTypeAdapter adapter = new MultiTypeAdapter(Arrays.asList(first, second));
        adapter.register(CheckableItem.class, binder);
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(adapter);
        activity.setContentView(list);
        // Without a measure and layout, findViewHolderForAdapterPosition returns null because no
        // holders have been created or bound yet.
        list.measure(0, 0);
        list.layout(0, 0, 500, 1000);

        View row = list.findViewHolderForAdapterPosition(0).itemView;
        // An empty summary hides the summary view with GONE instead of showing blank text.
        assertEquals(View.GONE, row.findViewById(ListItemView.SUMMARY_ID).getVisibility());
        CheckBox box = row.findViewById(ListItemView.CHECK_ID);
        assertTrue(box.isChecked());
        // The box starts checked, so the click toggles it off and the listener reports 0, false
        // and the first item.
        box.performClick();
        assertEquals(Arrays.asList(0, false, first), calls);

        View disabled = list.findViewHolderForAdapterPosition(1).itemView;
        // A disabled row dims its title to alpha 0.5. The zero delta demands that exact value.
        assertEquals(0.5f, disabled.findViewById(ListItemView.TITLE_ID).getAlpha(), 0f);
        assertFalse(((CheckBox) disabled.findViewById(ListItemView.CHECK_ID)).isChecked());
    }

    @Test
    public void diffComparesEntityIdsAndWhatTheRowShows() {
        // Every entity in the diff checks uses a null summary, so only the id and title differ
        // between cases.
        CheckableItem item = new CheckableItem(entity(1, "One", null, false, false), true);
        List<CheckableItem> old = Arrays.asList(item);
        // Same id 1 with the title changed from "One" to "Uno": the two are the same item but have
        // different contents.
        ItemDiffCallback renamed = new ItemDiffCallback(old,
                Arrays.asList(new CheckableItem(entity(1, "Uno", null, false, false), true)));
        assertTrue(renamed.areItemsTheSame(0, 0));
        assertFalse(renamed.areContentsTheSame(0, 0));
        ItemDiffCallback same = new ItemDiffCallback(old,
                Arrays.asList(new CheckableItem(entity(1, "One", null, false, false), true)));
        assertTrue(same.areContentsTheSame(0, 0));
        // Id 2 with an identical title is a different item, so identity depends on the id and not
        // on the text.
        ItemDiffCallback other = new ItemDiffCallback(old,
                Arrays.asList(new CheckableItem(entity(2, "One", null, false, false), true)));
        assertFalse(other.areItemsTheSame(0, 0));
    }
}

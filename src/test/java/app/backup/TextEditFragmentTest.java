/*
 * Checks how the text editor page ends on back press. open registers a fragment-result listener
 * under "edit_text_result" that copies any result into result[0], then opens the editor with the
 * text "old". With no change, back closes the page silently; after a change, back raises a dialog
 * whose str002e button sends the new text and closes.
 */
package app.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import mark.via.Shell;
import mark.vib.R;

@RunWith(RobolectricTestRunner.class)
public class TextEditFragmentTest {

    private final Shell shell = Pages.start();
    /**
     * A one-slot array so the lambda can write to it; it stays null when no result is sent.
     */
    private final Bundle[] result = new Bundle[1];

    private TextEditFragment open() {
        shell.getSupportFragmentManager().setFragmentResultListener("edit_text_result", shell,
                (key, bundle) -> result[0] = bundle);
        return Pages.open(shell, TextEditFragment.class,
                TextEditFragment.createArguments("Title", "old", "hint", false));
    }

    @Test
    public void backWithoutChangesClosesWithoutResult() {
        open();
        shell.getOnBackPressedDispatcher().onBackPressed();
        // With the text unchanged, one back press is enough to leave the editor.
        assertFalse(Pages.top(shell) instanceof TextEditFragment);
        assertEquals(null, result[0]);
    }

    @Test
    public void backAfterChangesAsksAndSaves() {
        TextEditFragment editor = open();
        editor.editText.setText("new");
        shell.getOnBackPressedDispatcher().onBackPressed();
        // After an edit, the first back press keeps the editor and shows a dialog instead.
        assertTrue(Pages.top(shell) instanceof TextEditFragment);
        Pages.click(Pages.dialog().getWindow().getDecorView(), shell.getString(R.string.str002e));
        // The result carries the edited text under the key "text".
        assertEquals("new", result[0].getString("text"));
        assertFalse(Pages.top(shell) instanceof TextEditFragment);
    }
}

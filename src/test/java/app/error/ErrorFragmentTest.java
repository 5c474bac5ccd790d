/*
 * Attaches ErrorFragment with a code argument to a plain FragmentActivity and checks its message,
 * its primary button label and what that button starts. Code 1 opens the system app-details screen
 * for the WebView package. Other codes, 0 here, launch the Shell entry activity and finish the
 * current one. show() uses commitNow so the fragment's views exist before the test reads them.
 */
package app.error;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;

import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import mark.vib.R;

@RunWith(RobolectricTestRunner.class)
public class ErrorFragmentTest {

    private ErrorFragment show(FragmentActivity activity, int code) {
        ErrorFragment fragment = new ErrorFragment();
        fragment.setArguments(ErrorFragment.newArgs(code));
        // commitNow runs the transaction synchronously, so messageView and the buttons are set
        // when show returns.
        activity.getSupportFragmentManager().beginTransaction()
            .add(android.R.id.content, fragment).commitNow();
        return fragment;
    }

    @Test
    public void codeOneOpensTheWebViewAppDetails() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        ErrorFragment fragment = show(activity, 1);
        assertEquals(activity.getString(R.string.str0205), fragment.messageView.getText().toString());
        assertEquals(activity.getString(R.string.str01b7), fragment.primaryButton.getText().toString());
        fragment.primaryButton.performClick();
        // getNextStartedActivity returns the intent the click started, without actually launching
        // it.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started.getAction());
        assertEquals("package:com.google.android.webview", started.getDataString());
        // For code 1, the secondary button is only checked to have a click listener.
        assertTrue(fragment.secondaryButton.hasOnClickListeners());
    }

    @Test
    public void otherCodesRestartTheApp() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        ErrorFragment fragment = show(activity, 0);
        assertEquals(activity.getString(R.string.error_message), fragment.messageView.getText().toString());
        fragment.primaryButton.performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, started.getAction());
        assertEquals("mark.via.Shell", started.getComponent().getClassName());
        // The restart both starts Shell with ACTION_MAIN and finishes the current activity.
        assertTrue(activity.isFinishing());
    }
}

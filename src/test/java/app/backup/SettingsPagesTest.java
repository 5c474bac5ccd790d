/*
 * Opens single settings pages in a fresh Shell and checks that input made on them is stored in the
 * settings and shown. The proxy test types into the dialog field and confirms with its id00c4
 * view; the media test clicks the page's first checkbox.
 */
package app.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.browser.checkable.MediaSettingsFragment;
import app.browser.inject.FileRepositoryProvider;
import lib.core.ui.list.ListItemView;
import mark.via.Shell;
import mark.vib.R;

@RunWith(RobolectricTestRunner.class)
public class SettingsPagesTest {

    private final Shell shell = Pages.start();

    @Test
    public void proxyIsTypedAndShown() {
        ProxySettingsFragment page = Pages.open(shell, ProxySettingsFragment.class, null);
        Pages.click(page.requireView(), shell.getString(R.string.str007f));
        Pages.field(Pages.dialog().findViewById(R.id.id004a)).setText("proxy.lan:3128");
        Pages.dialog().findViewById(R.id.id00c4).performClick();
        // The summary is stored exactly as typed, port included.
        assertEquals("proxy.lan:3128", FileRepositoryProvider.getSettings().getProxySummary());
        // After the dialog closes, the page on top shows the new value as a row text.
        assertTrue(Pages.find(Pages.top(shell).requireView(), "proxy.lan:3128") != null);
    }

    @Test
    public void mediaCheckBoxSetsOpenWithApp() {
        MediaSettingsFragment page = Pages.open(shell, MediaSettingsFragment.class, null);
        Pages.find(page.requireView(), shell.getString(R.string.open_with_app));
        ((CheckBox) page.requireView().findViewById(ListItemView.CHECK_ID)).performClick();
        // A single click on the checkbox is enough to turn the setting on.
        assertTrue(FileRepositoryProvider.getSettings().getSettings().isOpenWithAppEnabled());
    }
}

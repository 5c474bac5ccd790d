package app.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import mark.via.Shell;
import mark.vib.R;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")
public class AboutFragmentTest {

    @Test
    public void checksForUpdatesAndOpensLicencesAndSupport() {
        Shell shell = Pages.start();
        AboutFragment about = Pages.open(shell, AboutFragment.class, null);
        Pages.click(about.requireView(), shell.getString(R.string.str009a));
        assertEquals(shell.getString(R.string.update_none), ShadowToast.getTextOfLatestToast());
        Pages.click(about.requireView(), shell.getString(R.string.str0237));
        LicenseFragment licences = (LicenseFragment) Pages.top(shell);
        assertTrue(Pages.find(licences.requireView(), "RxJava") != null);
        shell.getOnBackPressedDispatcher().onBackPressed();
        Pages.click(about.requireView(), shell.getString(R.string.str006c) + " 6.7.1");
        assertTrue(Pages.top(shell) instanceof SupportFragment);
    }

    @Test
    public void opensLinksMailAndTheEngineNotice() {
        Shell shell = Pages.start();
        AboutFragment about = Pages.open(shell, AboutFragment.class, null);
        Pages.click(about.requireView(), shell.getString(R.string.str0187));
        assertTrue(shadowOf(shell).getNextStartedActivity().getDataString().startsWith("https://github.com/"));
        Pages.click(about.requireView(), shell.getString(R.string.str0124));
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(shell).getNextStartedActivity().getAction());
        Pages.click(about.requireView(), shell.getString(R.string.str0104));
        assertTrue(Pages.find(Pages.dialog().getWindow().getDecorView(), shell.getString(R.string.str0105)) != null);
    }
}

/*
 * Builds each search widget in Robolectric's shadow AppWidgetManager, taps its bar and checks that
 * the tap starts Shell with the mark.via.SEARCH action.
 */
package mark.via.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

import mark.via.Shell;
import mark.vib.R;

@RunWith(RobolectricTestRunner.class)
public class SearchWidgetTest {

    private void assertTapStartsSearch(Class<? extends AppWidgetProvider> provider) {
        Application app = RuntimeEnvironment.getApplication();
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        // Each provider gets its own layout, layout001f or layout0020, and both must contain the
        // bar id0048.
        int id = widgets.createWidget(provider, provider == SearchWidgetProvider.class
            ? R.layout.layout001f : R.layout.layout0020);
        View bar = widgets.getViewFor(id).findViewById(R.id.id0048);
        assertNotNull(bar);
        bar.performClick();
        // Takes the intent the click fired from the application's shadow.
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(Shell.class.getName(), started.getComponent().getClassName());
        assertEquals("mark.via.SEARCH", started.getAction());
    }

    @Test
    public void tapOnEitherWidgetStartsShellWithSearch() {
        assertTapStartsSearch(SearchWidgetProvider.class);
        // The transparent widget must behave just as the plain one.
        assertTapStartsSearch(TransparentSearchWidgetProvider.class);
    }
}

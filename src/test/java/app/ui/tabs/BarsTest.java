/*
 * Exercises the tab bar, the security bar and the drag touch listener inside a Robolectric
 * activity. Each test drives a view through its public calls and checks the resulting text, icons,
 * visibility, layout weights or listener callbacks. Each test builds a fresh view on the activity
 * made in setUp. Tests that depend on delayed work first attach the view with setContentView, then
 * advance the main looper by a fixed number of milliseconds. The drag tests share the calls list,
 * which JUnit recreates for each test. One assertion on that list checks both which callbacks
 * fired and their order.
 */
package app.ui.tabs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import mark.vib.R;

@RunWith(RobolectricTestRunner.class)
public class BarsTest {

    private Activity activity;

    @Before
    public void setUp() {
        // setup() runs the activity through its start-up lifecycle, so views built on it have a
        // live context and the content frame used by dragged() exists.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void tabBarShowsTheCount() {
        TabBarView bar = new TabBarView(activity);
        bar.setTabSize(3);
        // The count text is the bare number and its content description adds the word, so 3 tabs
        // reads "3" and "3 tabs".
        assertEquals("3", bar.countText.getText().toString());
        assertEquals("3 tabs", bar.countText.getContentDescription().toString());
        bar.setTabSize(120);
        // At 120 tabs the count no longer shows digits; the test expects the ":)" text instead.
        assertEquals(":)", bar.countText.getText().toString());
        // setCount(2, 5) shows position over total and dims the count icon to exactly 0.15 alpha,
        // compared with zero tolerance.
        bar.setCount(2, 5);
        assertEquals("2/5", bar.countText.getText().toString());
        assertEquals(0.15f, bar.countIcon.getAlpha(), 0f);
    }

    @Test
    public void tabBarHidesTwoButtonsOnANarrowBar() {
        TabBarView bar = new TabBarView(activity);
        float density = activity.getResources().getDisplayMetrics().density;
        bar.setTabContent(new View(activity));
        // updateLayoutWeights takes pixels, so dp widths are scaled by density; at 360 dp the
        // first button is GONE and the tab container's weight is 4.
        bar.updateLayoutWeights((int) (360 * density));
        assertEquals(View.GONE, bar.findViewById(TabBarView.firstButtonId).getVisibility());
        assertEquals(4f, ((LinearLayout.LayoutParams) bar.tabContainer.getLayoutParams()).weight, 0f);
        // At 600 dp the second button is visible and the container's weight becomes 5, so widening
        // the bar both restores buttons and enlarges the container.
        bar.updateLayoutWeights((int) (600 * density));
        assertEquals(View.VISIBLE, bar.findViewById(TabBarView.secondButtonId).getVisibility());
        assertEquals(5f, ((LinearLayout.LayoutParams) bar.tabContainer.getLayoutParams()).weight, 0f);
        // collapseContent removes the content view that setTabContent placed in the container,
        // leaving it with no children.
        bar.collapseContent();
        assertEquals(0, bar.tabContainer.getChildCount());
    }

    /** The view shows this drawable's picture (same pixels; the cached bitmap may be a new one). */
    private void assertIcon(int drawable, ImageView view) {
        // Both drawables are cast to BitmapDrawable, so this helper only works for resources that
        // load as bitmaps; any other drawable type throws ClassCastException here.
        assertTrue(((BitmapDrawable) activity.getDrawable(drawable)).getBitmap()
                .sameAs(((BitmapDrawable) view.getDrawable()).getBitmap()));
    }

    @Test
    public void securityBarShowsTheConnectionState() {
        SecurityBarView bar = new SecurityBarView(activity);
        // The shield icon is checked after each call because the secure state and incognito mode
        // each select a different icon.
        bar.updateSecureState(true, false);
        assertIcon(R.drawable.draw0061, bar.shieldIcon);
        bar.setIncognitoModeEnabled(true);
        assertIcon(R.drawable.draw0059, bar.shieldIcon);
        bar.updateSecureState(false, true);
        assertIcon(R.drawable.draw008a, bar.shieldIcon);
        // setTitle copies the text unchanged into titleText.
        bar.setTitle("example.com");
        assertEquals("example.com", bar.titleText.getText().toString());
    }

    @Test
    public void securityBarFlashesForThreeSeconds() {
        SecurityBarView bar = new SecurityBarView(activity);
        // Attaching the bar gives it a window, so delayed work it schedules can run when the main
        // looper is advanced.
        activity.setContentView(bar);
        bar.updateSecureState(true, false);
        bar.setFlashing(true);
        assertIcon(R.drawable.draw0077, bar.shieldIcon);
        // While flashing, the shield shows its own icon and takes its content description from a
        // string resource.
        assertEquals(activity.getString(R.string.str02db), bar.shieldIcon.getContentDescription());
        // After 3000 ms of looper time the flash ends: the icon returns to the one chosen by the
        // earlier updateSecureState call, and isFlashing reports false.
        ShadowLooper.idleMainLooper(3000, TimeUnit.MILLISECONDS);
        assertIcon(R.drawable.draw0061, bar.shieldIcon);
        assertEquals(false, bar.isFlashing());
    }

    @Test
    public void securityBarShowsTheMode() {
        SecurityBarView bar = new SecurityBarView(activity);
        // The two flags of updateModeIcon select among three icons, and only the second case is
        // checked for a content description.
        bar.updateModeIcon(true, false);
        assertIcon(R.drawable.draw002a, bar.modeIcon);
        bar.updateModeIcon(false, true);
        assertIcon(R.drawable.draw0086, bar.modeIcon);
        assertEquals(activity.getString(R.string.str02ab), bar.modeIcon.getContentDescription());
        bar.updateModeIcon(false, false);
        assertIcon(R.drawable.draw0079, bar.modeIcon);
        // animateSecondaryVisibility(false, false) leaves the lock icon VISIBLE.
        bar.animateSecondaryVisibility(false, false);
        assertEquals(View.VISIBLE, bar.lockIcon.getVisibility());
    }

    @Test
    public void lockIconHiddenWithAnimationShowsAgainWithout() {
        SecurityBarView bar = new SecurityBarView(activity);
        activity.setContentView(bar);
        // The first call puts the lock icon in its shown state. (true, true) then animates it out
        // and leaves it GONE after 300 ms. A later (false, false) shows it at once, with alpha
        // reset to 1 and translation to 0 rather than kept at the animation's end values.
        bar.animateSecondaryVisibility(false, false);
        bar.animateSecondaryVisibility(true, true);
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        assertEquals(View.GONE, bar.lockIcon.getVisibility());
        bar.animateSecondaryVisibility(false, false);
        assertEquals(View.VISIBLE, bar.lockIcon.getVisibility());
        assertEquals(1f, bar.lockIcon.getAlpha(), 0f);
        assertEquals(0f, bar.lockIcon.getTranslationX(), 0f);
    }

    /** Records the drag listener's calls. */
    private final List<String> calls = new ArrayList<>();

    /**
     * Adds a 100 by 100 view to the content frame so it is laid out and attached, hooks a
     * DragTouchListener to it, and records every callback in calls. getDropTarget returns the
     * view's own left and top, so a drop aims back at where the view started.
     */
    private View dragged() {
        View view = new View(activity);
        ((FrameLayout) activity.findViewById(android.R.id.content)).addView(view, 100, 100);
        new DragTouchListener(view).setCallback(new DragTouchListener.DragCallback() {
            public void onDragEnd() {
                calls.add("drop");
            }

            public void onDirectionChanged(int direction) {
                calls.add("direction " + direction);
            }

            public void onSwipe(int direction) {
                calls.add("swipe " + direction);
            }

            public void onTap() {
                calls.add("tap");
            }

            public int[] getDropTarget(View v, int x, int y) {
                calls.add("target");
                return new int[]{v.getLeft(), v.getTop()};
            }
        });
        return view;
    }

    private void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // dispatchTouchEvent is called on the view itself, so x and y are in the view's
        // coordinates.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    @Test
    public void dragListenerReportsASwipe() {
        View view = dragged();
        touch(view, MotionEvent.ACTION_DOWN, 10, 10);
        // A move of 80 px right with 2 px of drift counts as a swipe. The listener reports
        // direction 2 while moving, then swipe 2, then direction 0 as it resets. The 500 ms of
        // idling lets the translation return to 0.
        touch(view, MotionEvent.ACTION_MOVE, 90, 12);
        touch(view, MotionEvent.ACTION_UP, 90, 12);
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertEquals(Arrays.asList("direction 2", "swipe 2", "direction 0"), calls);
        assertEquals(0f, view.getTranslationX(), 0f);
    }

    @Test
    public void dragListenerReportsATap() {
        View view = dragged();
        touch(view, MotionEvent.ACTION_DOWN, 10, 10);
        // Down and up at the same point with no wait count as a tap, and no direction or drop
        // callback fires.
        touch(view, MotionEvent.ACTION_UP, 10, 10);
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        assertEquals(Arrays.asList("tap"), calls);
    }

    @Test
    public void dragListenerDropsAfterALongPress() {
        View view = dragged();
        touch(view, MotionEvent.ACTION_DOWN, 10, 10);
        // Holding still for 300 ms starts a drag, shown by alpha 0.5, and the move from (10,10) to
        // (60,80) shifts the view 50 px in x. On release the listener first asks getDropTarget,
        // then reports the drop. Because the target is the view's own position, the view ends back
        // at alpha 1 and zero translation.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        assertEquals(0.5f, view.getAlpha(), 0f);
        touch(view, MotionEvent.ACTION_MOVE, 60, 80);
        assertEquals(50f, view.getTranslationX(), 0f);
        touch(view, MotionEvent.ACTION_UP, 60, 80);
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertEquals(Arrays.asList("target", "drop"), calls);
        assertEquals(1f, view.getAlpha(), 0f);
        assertEquals(0f, view.getTranslationY(), 0f);
    }
}

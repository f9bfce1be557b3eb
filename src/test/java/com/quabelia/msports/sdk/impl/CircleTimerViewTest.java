/*
 * Checks how updateTimer treats a running countdown by reading CircleTimerView's private fields
 * through ReflectionHelpers after each call. One view, inflated from the overlay button layout,
 * goes through a sequence of calls whose third argument is the time left in ms. The second test
 * builds the view with only an image attribute and draws it.
 */
package com.quabelia.msports.sdk.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.quabelia.msports.sdk.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** The overlay button's timer: when updateTimer restarts, keeps or drops its countdown. */
@RunWith(RobolectricTestRunner.class)
public class CircleTimerViewTest {

    private static Object field(CircleTimerView view, String name) {
        return ReflectionHelpers.getField(view, name);
    }

    private static int color(CircleTimerView view) {
        return ((Paint) field(view, "mTimerPaint")).getColor();
    }

    @Test
    public void updateTimerFollowsTheServerOnlyWhenItDrifts() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CircleTimerView view = (CircleTimerView) activity.getLayoutInflater().inflate(R.layout.overlay_button, null);

        // Nothing is left, so no countdown starts, and the paint is 0xff00ff00 although the level
        // is CRITICAL.
        view.updateTimer(CircleTimerView.Level.CRITICAL, 30000, 0);
        assertNull(field(view, "mCountDownTimer"));
        assertEquals(0xff00ff00, color(view));

        // 20000 ms left starts a countdown, paints 0xffffff00 for WARNING and shows 20, the whole
        // seconds.
        view.updateTimer(CircleTimerView.Level.WARNING, 30000, 20000);
        Object timer = field(view, "mCountDownTimer");
        assertEquals(0xffffff00, color(view));
        assertEquals("20", field(view, "mText"));

        // Less than 2 s off: the running countdown is kept; the seconds show at CRITICAL.
        view.updateTimer(CircleTimerView.Level.CRITICAL, 30000, 18500);
        // 18500 is 1.5 s from the 20000 the countdown began at, so the same timer object remains.
        assertSame(timer, field(view, "mCountDownTimer"));
        assertTrue((Boolean) field(view, "mDrawText"));
        assertEquals(0xffff0000, color(view));

        // More than 2 s off: a new countdown from the server's value.
        view.updateTimer(CircleTimerView.Level.WARNING, 30000, 15000);
        // 15000 is 5 s from 20000, so the old timer is replaced and the time left is 15000 as a
        // long.
        assertNotSame(timer, field(view, "mCountDownTimer"));
        assertEquals(15000L, field(view, "mTimeLeft"));

        // A full timer stops the countdown and starts none.
        view.updateTimer(CircleTimerView.Level.NORMAL, 30000, 30000);
        assertNull(field(view, "mCountDownTimer"));

        // A countdown started at CRITICAL shows its seconds.
        view.updateTimer(CircleTimerView.Level.CRITICAL, 30000, 5000);
        assertTrue((Boolean) field(view, "mDrawText"));
    }

    @Test
    public void aTimerWithoutATextBackgroundIsBuiltAndDrawn() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The attribute set names only the image, so no text background is loaded.
        CircleTimerView view = new CircleTimerView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.image, "@drawable/overlay_button_image").build());

        view.layout(0, 0, 56, 56);
        // Drawing at 56 by 56 must work with the background left null.
        view.draw(new Canvas(Bitmap.createBitmap(56, 56, Bitmap.Config.ARGB_8888)));
        assertNull(field(view, "mBackground"));
    }
}

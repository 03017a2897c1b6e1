/*
 * Walks TutorialView's steps by pressing its Next and Skip buttons on a 1600 × 900 view and counts
 * how often its finish callback runs.
 */
package org.brivatix.android;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TutorialViewTest {
    private int done;

    /** Draws the tutorial, which places its buttons, then taps the centre of one of them. */
    static void tap(TutorialView tutorial, String button) {
        // The button rectangles are set while drawing, so each tap first draws into a bitmap the
        // size of the view, which must already be laid out.
        tutorial.draw(new Canvas(Bitmap.createBitmap(tutorial.getWidth(), tutorial.getHeight(), Bitmap.Config.ARGB_8888)));
        RectF rect = Screens.field(tutorial, button);
        Screens.touch(tutorial, MotionEvent.ACTION_UP, rect.centerX(), rect.centerY());
    }

    private TutorialView tutorial() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The spot lookup answers only for stick; the finish callback counts into done, which both
        // tutorials in a test share.
        TutorialView tutorial = new TutorialView(activity, id -> "stick".equals(id) ? new float[]{100, 300, 40} : null,
                () -> done++);
        activity.setContentView(tutorial, new FrameLayout.LayoutParams(1600, 900));
        // Measured and laid out by hand so getWidth and getHeight are set before the first draw.
        tutorial.measure(View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(900, View.MeasureSpec.EXACTLY));
        tutorial.layout(0, 0, 1600, 900);
        return tutorial;
    }

    @Test
    public void nextWalksEveryStepAndSkipEndsEarly() {
        TutorialView tutorial = tutorial();
        // Steps run from 0 to 12, so twelve Next taps reach the last step.
        for (int step = 1; step < 13; step++) {
            tap(tutorial, "nextButton");
            assertEquals(step, (int) Screens.field(tutorial, "index"));
        }
        // The last step has no Skip: its place does nothing.
        tap(tutorial, "skipButton");
        assertEquals(0, done);
        // Next on the last step finishes: the callback runs once and the view hides.
        tap(tutorial, "nextButton");
        assertEquals(1, done);
        assertEquals(View.GONE, tutorial.getVisibility());

        TutorialView other = tutorial();
        tap(other, "nextButton");
        // Skip on step 1 finishes at once and leaves index at 1; done reaches 2 because it counts
        // both tutorials.
        tap(other, "skipButton");
        assertEquals(2, done);
        assertEquals(1, (int) Screens.field(other, "index"));
    }
}

/*
 * Checks that ColumnGridLayoutManager fits its span count to the RecyclerView's width, measured
 * against LayoutHelper's reference width. Before the first layout the count stays at the value
 * given to the constructor, and after a layout it follows the width. computeSpanCount is expected
 * never to go below the base it is given, nor more than eight above it, and to return the base
 * unchanged once the view is no longer laid out.
 */
package app.teldarel.a1324445;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {
    private Activity activity;
    private int reference;
    private RecyclerView view;
    private ColumnGridLayoutManager manager;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Widths in these tests are multiples of the reference width, so the expected counts
        // follow from it.
        reference = LayoutHelper.getReferenceWidth(activity);
        view = new RecyclerView(activity);
        manager = new ColumnGridLayoutManager(activity, 3);
        view.setLayoutManager(manager);
    }

    private void layOut(int width) {
        // Setting new layout params alone does not lay out again. Idling the main looper runs the
        // pending layout pass.
        view.setLayoutParams(new FrameLayout.LayoutParams(width, 400));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void spanCountIsFittedToTheWidthAfterTheFirstLayout() {
        activity.setContentView(view, new ViewGroup.LayoutParams(reference * 3 / 2, 400));
        // The count is still the constructor's 3 until a layout pass has run.
        assertEquals(3, manager.getSpanCount());
        shadowOf(Looper.getMainLooper()).idle();
        // At one and a half reference widths, the count after layout is 5.
        assertEquals(5, manager.getSpanCount());

        activity.setContentView(new android.view.View(activity));
        // Detaching the view and attaching it again at the same width must land on 5 again.
        activity.setContentView(view, new ViewGroup.LayoutParams(reference * 3 / 2, 400));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(5, manager.getSpanCount());
    }

    @Test
    public void theWidthRuleKeepsWithinItsBounds() {
        activity.setContentView(view);
        layOut(reference * 100);
        // A very wide view stops at eight above the base of 3.
        assertEquals(3 + 8, manager.computeSpanCount(3));
        layOut(reference / 2);
        // A view half the reference width still gets the base of 3.
        assertEquals(3, manager.computeSpanCount(3));
        activity.setContentView(new android.view.View(activity));
        // Once the view has been replaced in the content, the base is returned as it is.
        assertEquals(4, manager.computeSpanCount(4));
    }
}

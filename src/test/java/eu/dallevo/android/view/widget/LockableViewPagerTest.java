/*
 * Checks that LockableViewPager takes touches normally while unlocked and, after
 * setPagingLocked(true), consumes neither onTouchEvent nor onInterceptTouchEvent, leaving the
 * touch to other views.
 */
package eu.dallevo.android.view.widget;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.robolectric.RuntimeEnvironment;
import androidx.viewpager.widget.PagerAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LockableViewPagerTest {

    @Test
    public void lockedPagerLetsTouchesThrough() {
        LockableViewPager pager = new LockableViewPager(RuntimeEnvironment.getApplication());
        // Two plain pages are added to the container so the pager has somewhere to scroll.
        pager.setAdapter(new PagerAdapter() {
            @Override public int getCount() { return 2; }
            @Override public boolean isViewFromObject(View view, Object object) { return view == object; }
            @Override public Object instantiateItem(ViewGroup container, int position) {
                View v = new View(container.getContext());
                container.addView(v);
                return v;
            }
        });
        // Measure and layout at 400 by 400 give the pager a size before it gets touches.
        pager.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        pager.layout(0, 0, 400, 400);
        long t = SystemClock.uptimeMillis();
        // One down event at the centre is reused for all three calls.
        MotionEvent down = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 200, 200, 0);

        assertTrue(pager.onTouchEvent(down));
        pager.setPagingLocked(true);
        assertFalse(pager.onTouchEvent(down));
        assertFalse(pager.onInterceptTouchEvent(down));
    }
}

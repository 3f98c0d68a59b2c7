/*
 * ViewPager whose swiping can be switched off at runtime. While setPagingLocked(true) is in
 * effect, both touch handling and touch interception return false without reaching the pager, so
 * the gesture is left unhandled. An exception thrown by the pager's own touch code is printed and
 * also ends in false.
 */
package eu.dallevo.android.view.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class LockableViewPager extends ViewPager {



    /**
     * Starts unlocked, so a new pager swipes normally until setPagingLocked(true) is called.
     */
    private boolean pagingLocked = false;

    public LockableViewPager(Context context) {

        super(context);

    }



    public LockableViewPager(Context context, AttributeSet attrs) {

        super(context, attrs);

    }



    @Override

    public boolean onTouchEvent(MotionEvent event) {

        if (!pagingLocked) {

            // An exception from the superclass is printed and swallowed, and control falls through
            // to return false.
            try {

                return super.onTouchEvent(event);

            } catch (Exception e) {

                e.printStackTrace();

            }

        }

        return false;

    }



    @Override

    public boolean onInterceptTouchEvent(MotionEvent event) {

        if (!pagingLocked) {

            // Same guard as onTouchEvent, so a locked pager never takes the gesture away from its
            // children.
            try {

                return super.onInterceptTouchEvent(event);

            } catch (Exception e) {

                e.printStackTrace();

            }

        }

        return false;

    }



    public void setPagingLocked(boolean lock) {

        this.pagingLocked = lock;

    }

}

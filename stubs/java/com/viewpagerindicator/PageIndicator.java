/*
 * Stand-in for the PageIndicator interface of the ViewPagerIndicator library (com.viewpagerindicator),
 * which registries serve only as an Android library project (apklib), not as a class library. An
 * indicator is the page change listener of the ViewPager it shows. Called members only.
 */
package com.viewpagerindicator;

import androidx.viewpager.widget.ViewPager;

public interface PageIndicator extends ViewPager.OnPageChangeListener {

    void setViewPager(ViewPager view);

    void setCurrentItem(int item);

    void setOnPageChangeListener(ViewPager.OnPageChangeListener listener);
}

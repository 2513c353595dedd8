package com.igaworks.adbrix.cpe.common;

import androidx.viewpager.widget.ViewPager;

/** A view that shows which page of a ViewPager is current, and passes the pager's page changes on. */
public interface PageIndicator {
    void setViewPager(ViewPager pager);

    /**
     * The indicator passes every page change of its pager on to this listener.
     */
    void setOnPageChangeListener(ViewPager.OnPageChangeListener listener);
}

/*
 * Draws the page dots for a ViewPager and forwards the pager's page events. setViewPager registers
 * this view as the pager's listener and copies the current item. The page callbacks then update
 * currentPage and pageOffset and invalidate the view. onDraw lays the dots out again from the
 * adapter's count on each draw. A listener set through setOnPageChangeListener receives every
 * event after the indicator has handled it.
 */
package com.igaworks.adbrix.cpe.common;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

/**
 * A row of dots, one per page, centred; the current page's dot is filled. With snap the filled dot jumps when a page
 * is selected, without it the dot follows the pager's scroll.
 */
public class CirclePageIndicator extends View implements PageIndicator, ViewPager.OnPageChangeListener {
    private final float radius;
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ViewPager pager;
    private ViewPager.OnPageChangeListener listener;
    private boolean snap;
    private int currentPage;
    private float pageOffset;

    public CirclePageIndicator(Context context) {
        super(context);
        // The radius is three density units, so 3 px at density 1 and 9 px at density 3; onDraw
        // spaces the dot centres three radii apart.
        radius = 3 * context.getResources().getDisplayMetrics().density;
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setColor(Color.LTGRAY);
        fillPaint.setColor(Color.WHITE);
    }

    public void setSnap(boolean snap) {
        this.snap = snap;
        invalidate();
    }

    @Override
    public void setViewPager(ViewPager pager) {
        this.pager = pager;
        // Once registered, the pager drives currentPage through the callbacks below; the current
        // item is copied so that the first draw is right before any event arrives.
        pager.addOnPageChangeListener(this);
        currentPage = pager.getCurrentItem();
        invalidate();
    }

    @Override
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        this.listener = listener;
    }

    private int count() {
        // Zero when there is no pager or no adapter, which makes onDraw draw nothing.
        return pager == null || pager.getAdapter() == null ? 0 : pager.getAdapter().getCount();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Height is the dot's diameter plus one pixel, rounded up, plus vertical padding; width
        // takes what the parent offers. With radius 9 that is ceil(19) = 19 px plus padding.
        int height = (int) Math.ceil(2 * radius + 1) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = count();
        if (count == 0) return;
        float spacing = 3 * radius;
        // Centres the row in the padded width. With 3 dots, radius 9, width 300 and no padding,
        // spacing is 27 and the row spans 54, so left = (300 − 54) / 2 = 123 and the centres are
        // 123, 150 and 177.
        float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - spacing * (count - 1)) / 2f;
        float y = getPaddingTop() + radius;
        for (int i = 0; i < count; i++) {
            canvas.drawCircle(left + i * spacing, y, radius, strokePaint);
        }
        // Without snap the filled dot can sit between two dots: page 1 with offset 0.5 puts it
        // halfway from the second centre to the third.
        float current = snap ? currentPage : currentPage + pageOffset;
        canvas.drawCircle(left + current * spacing, y, radius, fillPaint);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // Without snap the scroll position moves the dot continuously; with snap only
        // onPageSelected moves it, so the dot jumps.
        if (!snap) {
            currentPage = position;
            pageOffset = positionOffset;
            invalidate();
        }
        if (listener != null) listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
    }

    @Override
    public void onPageSelected(int position) {
        if (snap) {
            currentPage = position;
            invalidate();
        }
        if (listener != null) listener.onPageSelected(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (listener != null) listener.onPageScrollStateChanged(state);
    }
}

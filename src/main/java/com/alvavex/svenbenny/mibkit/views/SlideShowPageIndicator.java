package com.alvavex.svenbenny.mibkit.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

import com.alvavex.svenbenny.mibkit.adapters.SlideShowAdapter;
import com.viewpagerindicator.CirclePageIndicator;

/**
 * The dots under a slideshow: one circle per slide, the current one filled. A looping slideshow
 * reports Integer.MAX_VALUE pages, so its dots are its slides, and the pager's position modulo
 * their count is the filled one; other pagers are drawn as CirclePageIndicator draws them.
 */
public class SlideShowPageIndicator extends CirclePageIndicator {
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private ViewPager pager;

	public SlideShowPageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setViewPager(ViewPager view) {
		pager = view;
		super.setViewPager(view);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (pager == null || !(pager.getAdapter() instanceof SlideShowAdapter) || pager.getAdapter().getCount() != Integer.MAX_VALUE) {
			super.onDraw(canvas);
			return;
		}
		int count = ((SlideShowAdapter) pager.getAdapter()).getBlockCount();
		if (count == 0) {
			return;
		}
		float radius = getRadius();
		float step = radius * 3;
		float x = getPaddingLeft() + radius;
		if (isCentered()) {
			x += (getWidth() - getPaddingLeft() - getPaddingRight() - count * step + radius) / 2f;
		}
		float y = getPaddingTop() + radius;
		int current = pager.getCurrentItem() % count;
		for (int i = 0; i < count; i++, x += step) {
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(i == current ? getFillColor() : getPageColor());
			canvas.drawCircle(x, y, radius, paint);
			if (getStrokeWidth() > 0 && i != current) {
				paint.setStyle(Paint.Style.STROKE);
				paint.setStrokeWidth(getStrokeWidth());
				paint.setColor(getStrokeColor());
				canvas.drawCircle(x, y, radius - getStrokeWidth() / 2f, paint);
			}
		}
	}
}

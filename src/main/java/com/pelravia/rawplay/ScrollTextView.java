/*
 * Runs a marquee by driving the TextView's own Scroller: startScroll sets up one linear pass,
 * computeScroll restarts it whenever it finishes, and mPaused gates that restart so pauseScroll
 * can stop the loop.
 */
package com.pelravia.rawplay;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.LinearInterpolator;
import android.widget.Scroller;
import android.widget.TextView;

/**
 * A one-line TextView that scrolls its text sideways, in a loop, when the text is wider than the
 * view.
 */
public class ScrollTextView extends TextView {
	private static final int PIXELS_PER_SECOND = 50;

	private Scroller mScroller;
	private boolean mPaused = true;

	public ScrollTextView(Context context) {
		this(context, null);
	}

	public ScrollTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setSingleLine();
		setHorizontallyScrolling(true);
		mScroller = new Scroller(context, new LinearInterpolator());
		setScroller(mScroller);
	}

	private int getTextWidth() {
		return (int) getPaint().measureText(getText().toString());
	}

	private int getViewWidth() {
		return getWidth() - getTotalPaddingLeft() - getTotalPaddingRight();
	}

	/**
	 * Before layout getWidth() is 0, so the comparison is only meaningful once the view has been
	 * measured.
	 */
	public boolean isNeedScrolling() {
		return getTextWidth() > getViewWidth();
	}

	/** Scrolls from the right edge until the text has left on the left, then starts again. */
	public void startScroll() {
		mPaused = false;
		// For example, text 300 px wide in a 200 px view scrolls from x -200 to 300, a distance of
		// 500 over 10000 ms.
		int distance = getTextWidth() + getViewWidth();
		mScroller.startScroll(-getViewWidth(), 0, distance, 0, distance * 1000 / PIXELS_PER_SECOND);
		invalidate();
	}

	public void pauseScroll() {
		mPaused = true;
		mScroller.abortAnimation();
		scrollTo(0, 0);
	}

	@Override
	public void computeScroll() {
		super.computeScroll();
		// super.computeScroll advances the scroller during drawing; once a pass finishes, the next
		// one starts here.
		if (!mPaused && mScroller.isFinished())
			startScroll();
	}
}

/*
 * Checks ScrollTextView's marquee: a title that fits a 50-pixel view needs no scrolling, a longer
 * one does. Once started, its scroll offset grows as Robolectric's clock moves on, and pausing
 * returns it to 0.
 */
package com.pelravia.rawplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ScrollTextViewTest {
	@Test
	public void scrollsOnlyATitleWiderThanTheViewAndStopsOnPause() {
		ScrollTextView title = new ScrollTextView(Host.app());
		title.setLayoutParams(new ViewGroup.LayoutParams(50, 50));
		title.setText("ab");
		// Exactly 50 pixels wide and laid out, so the width test has a real measure to compare the
		// text with.
		title.measure(View.MeasureSpec.makeMeasureSpec(50, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
		title.layout(0, 0, 50, 50);
		assertFalse(title.isNeedScrolling());

		title.setText("A very long title of a track that does not fit on the screen at all");
		assertTrue(title.isNeedScrolling());
		title.startScroll();
		title.computeScroll();
		int start = title.getScrollX();
		// computeScroll reads the clock, so moving it on by 2 s must move the text.
		ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
		title.computeScroll();
		assertTrue(title.getScrollX() > start);
		title.pauseScroll();
		title.computeScroll();
		assertEquals(0, title.getScrollX());
	}
}

/*
 * Wires a ViewPager to a horizontally scrolling row of tab titles. setViewPager clears the strip,
 * installs InternalViewPagerListener on the pager and builds one TextView per adapter page. While
 * the pager moves, the listener passes the position and fraction to SlidingTabStrip, which stores
 * them and redraws the underline, and also scrolls this view to keep the tab visible. The pager's
 * adapter must be set before setViewPager, and setDistributeEvenly before setViewPager or
 * rePopulateTabStrip, since both are only read while the tabs are built.
 */
package com.elronix.softphonelib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * The tab strip over the main ViewPager. One tab per page, titled from the adapter's
 * getPageTitle; a tap selects the page, and a line under the tabs follows the pager while it
 * scrolls.
 */
public class SlidingTabLayout extends HorizontalScrollView {
	private static final int TAB_VIEW_PADDING_DIPS = 16;
	private static final int TAB_VIEW_TEXT_SIZE_SP = 12;
	private static final int TITLE_OFFSET_DIPS = 24;

	private final int titleOffset;
	private boolean distributeEvenly = false;
	private ViewPager viewPager;
	private final SlidingTabStrip tabStrip;

	public SlidingTabLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The tab strip is never scrolled beyond its content.
		setHorizontalScrollBarEnabled(false);
		setFillViewport(true);
		// Converted from dips to pixels once, e.g. 24 dips at density 2.0 gives 48 px.
		titleOffset = (int) (TITLE_OFFSET_DIPS * getResources().getDisplayMetrics().density);
		tabStrip = new SlidingTabStrip(context);
		addView(tabStrip, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
	}

	/**
	 * true gives every tab the same share of the width.
	 */
	public void setDistributeEvenly(boolean distributeEvenly) {
		this.distributeEvenly = distributeEvenly;
	}

	public void setViewPager(ViewPager viewPager) {
		tabStrip.removeAllViews();
		this.viewPager = viewPager;
		if (viewPager != null) {
			// setOnPageChangeListener replaces any listener set earlier through the same call on
			// this pager.
			viewPager.setOnPageChangeListener(new InternalViewPagerListener());
			populateTabStrip();
		}
	}

	/**
	 * Builds the tabs again from the adapter's titles; the pager and its position stay.
	 */
	public void rePopulateTabStrip() {
		tabStrip.removeAllViews();
		if (viewPager != null)
			populateTabStrip();
	}

	private void populateTabStrip() {
		final PagerAdapter adapter = viewPager.getAdapter();
		// With no adapter the strip stays empty, and nothing rebuilds it until setViewPager or
		// rePopulateTabStrip runs again.
		if (adapter == null)
			return;
		for (int i = 0; i < adapter.getCount(); i++) {
			TextView tabView = createDefaultTabView(getContext());
			// Zero width with weight 1 makes LinearLayout split the strip's width equally among
			// the tabs.
			if (distributeEvenly) {
				LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) tabView.getLayoutParams();
				lp.width = 0;
				lp.weight = 1;
			}
			tabView.setText(adapter.getPageTitle(i));
			// A final copy is needed so each click listener keeps its own page index.
			final int position = i;
			tabView.setOnClickListener(v -> viewPager.setCurrentItem(position));
			tabStrip.addView(tabView);
			if (i == viewPager.getCurrentItem())
				tabView.setSelected(true);
		}
		// Puts the underline under the current page with no slide, since a rebuild may follow a
		// page change.
		tabStrip.onViewPagerPageChanged(viewPager.getCurrentItem(), 0f);
	}

	private TextView createDefaultTabView(Context context) {
		TextView textView = new TextView(context);
		textView.setGravity(Gravity.CENTER);
		textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, TAB_VIEW_TEXT_SIZE_SP);
		textView.setTypeface(Typeface.DEFAULT_BOLD);
		textView.setAllCaps(true);
		textView.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		int padding = (int) (TAB_VIEW_PADDING_DIPS * getResources().getDisplayMetrics().density);
		textView.setPadding(padding, padding, padding, padding);
		return textView;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (viewPager != null)
			scrollToTab(viewPager.getCurrentItem(), 0);
	}

	private void scrollToTab(int tabIndex, int positionOffset) {
		if (tabIndex < 0 || tabIndex >= tabStrip.getChildCount())
			return;
		View selectedChild = tabStrip.getChildAt(tabIndex);
		// E.g. a tab whose left is 300 px, with no offset and a 48 px titleOffset, scrolls to 252;
		// the first tab at rest scrolls to its own left with nothing subtracted.
		int targetScrollX = selectedChild.getLeft() + positionOffset;
		if (tabIndex > 0 || positionOffset > 0)
			// Keeps part of the previous tab in sight.
			targetScrollX -= titleOffset;
		scrollTo(targetScrollX, 0);
	}

	private class InternalViewPagerListener implements ViewPager.OnPageChangeListener {
		private int scrollState;

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			// The pager can report a page that has no tab yet, e.g. before the strip is rebuilt
			// after the adapter grows.
			if (position < 0 || position >= tabStrip.getChildCount())
				return;
			tabStrip.onViewPagerPageChanged(position, positionOffset);
			View selectedTitle = tabStrip.getChildAt(position);
			// The scroll follows the swipe: an offset of 0.5 on a 200 px tab moves 100 px past
			// that tab's left edge.
			int extraOffset = (selectedTitle != null) ? (int) (positionOffset * selectedTitle.getWidth()) : 0;
			scrollToTab(position, extraOffset);
		}

		@Override
		public void onPageScrollStateChanged(int state) {
			// Kept so onPageSelected can tell whether onPageScrolled is already moving the
			// underline.
			scrollState = state;
		}

		@Override
		public void onPageSelected(int position) {
			// A page chosen without scrolling (a tab tap or setCurrentItem) moves the line here.
			if (scrollState == ViewPager.SCROLL_STATE_IDLE) {
				tabStrip.onViewPagerPageChanged(position, 0f);
				scrollToTab(position, 0);
			}
			// Each tab's selected state is reset, so only the chosen tab shows as selected.
			for (int i = 0; i < tabStrip.getChildCount(); i++)
				tabStrip.getChildAt(i).setSelected(position == i);
		}
	}

	/**
	 * The row of tab views, drawing the line under the selected tab, slid part way to the next
	 * tab while the pager scrolls.
	 */
	private static class SlidingTabStrip extends LinearLayout {
		private static final int SELECTED_INDICATOR_THICKNESS_DIPS = 3;
		private static final int SELECTED_INDICATOR_COLOR = 0xFF33B5E5;

		private final int selectedIndicatorThickness;
		private final Paint selectedIndicatorPaint;
		private int selectedPosition;
		private float selectionOffset;

		SlidingTabStrip(Context context) {
			super(context);
			// A LinearLayout skips onDraw by default; without this the underline would never be
			// drawn.
			setWillNotDraw(false);
			selectedIndicatorThickness = (int) (SELECTED_INDICATOR_THICKNESS_DIPS
					* getResources().getDisplayMetrics().density);
			selectedIndicatorPaint = new Paint();
			selectedIndicatorPaint.setColor(SELECTED_INDICATOR_COLOR);
		}

		void onViewPagerPageChanged(int position, float positionOffset) {
			selectedPosition = position;
			selectionOffset = positionOffset;
			invalidate();
		}

		@Override
		protected void onDraw(Canvas canvas) {
			int height = getHeight();
			int childCount = getChildCount();
			// selectedPosition can exceed the child count after the tabs are rebuilt with fewer
			// pages, so drawing is skipped then.
			if (childCount > 0 && selectedPosition < childCount) {
				View selectedTitle = getChildAt(selectedPosition);
				int left = selectedTitle.getLeft();
				int right = selectedTitle.getRight();
				if (selectionOffset > 0f && selectedPosition < (childCount - 1)) {
					View nextTitle = getChildAt(selectedPosition + 1);
					// Blends the edges linearly, e.g. offset 0.25 with this left at 0 and the next
					// at 200 gives 50.
					left = (int) (selectionOffset * nextTitle.getLeft() + (1.0f - selectionOffset) * left);
					right = (int) (selectionOffset * nextTitle.getRight() + (1.0f - selectionOffset) * right);
				}
				// The underline sits along the bottom edge, selectedIndicatorThickness pixels
				// high.
				canvas.drawRect(left, height - selectedIndicatorThickness, right, height, selectedIndicatorPaint);
			}
		}
	}
}

/*
 * Keeps a horizontal row of equal-width tabs in step with a ViewPager: setViewPager builds one tab
 * per adapter page and registers the strip as the pager's page listener. Page callbacks update
 * currentPosition and currentPositionOffset, which onDraw reads to slide the indicator, and
 * selectedPosition, which picks the highlighted title colour. Callbacks are forwarded to the
 * listener given to setOnPageChangeListener. Each tab also carries a hidden red dot that showIcon
 * and hideIcon toggle by position.
 */
package com.velvivo.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Row of tabs, one per page of a ViewPager, titled by the adapter's page titles. The current page
 * is underlined by an indicator that follows the swipe; a tap on a tab opens its page. Each tab
 * has a small dot that showIcon/hideIcon turn on and off (unread mark).
 */
public class PagerSlidingTabStrip extends HorizontalScrollView implements OnPageChangeListener {

	/**
	 * Holds one RelativeLayout per tab, in page order, so child i is the tab of page i.
	 */
	protected LinearLayout tabsContainer;
	private ViewPager pager;
	private OnPageChangeListener delegatePageListener;

	private int tabCount;
	/**
	 * Page the indicator starts from during a swipe; with currentPositionOffset (0 to 1) it places
	 * the indicator between this tab and the next.
	 */
	private int currentPosition = 0;
	private float currentPositionOffset = 0f;
	/**
	 * Page whose title gets indicatorColor; changes only on selection, not mid-swipe.
	 */
	private int selectedPosition = 0;

	/**
	 * Filled in tab order by newTabText and addTab, and cleared whenever the tabs are rebuilt.
	 */
	private List<TextView> titleViews = new ArrayList<TextView>();
	private List<View> iconViews = new ArrayList<View>();

	private Paint rectPaint;
	private Paint dividerPaint;

	/**
	 * ARGB values; the indicator colour also colours the selected title.
	 */
	private int indicatorColor = 0xFF3DAE4A;
	private int underlineColor = 0x1A000000;
	private int dividerColor = 0x1A000000;
	private int textColor = 0xFF888888;

	private int indicatorHeight;
	private int underlineHeight;
	private int dividerPadding;
	private int dividerWidth;
	/**
	 * Last scroll position set, so scrollToTab skips repeated scrollTo calls with the same value.
	 */
	private int lastScrollX = 0;

	public PagerSlidingTabStrip(Context context) {
		this(context, null);
	}

	public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public PagerSlidingTabStrip(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// Stretches the tab row to the strip's width when the tabs are narrower than it.
		setFillViewport(true);
		// Makes sure onDraw runs, since it paints the indicator, underline and dividers.
		setWillNotDraw(false);
		setHorizontalScrollBarEnabled(false);

		tabsContainer = new LinearLayout(context);
		tabsContainer.setOrientation(LinearLayout.HORIZONTAL);
		tabsContainer.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		addView(tabsContainer);

		indicatorHeight = dp(3);
		underlineHeight = dp(1);
		dividerPadding = dp(12);
		dividerWidth = dp(1);

		rectPaint = new Paint();
		rectPaint.setAntiAlias(true);
		rectPaint.setStyle(Paint.Style.FILL);
		dividerPaint = new Paint();
		dividerPaint.setAntiAlias(true);
		dividerPaint.setStrokeWidth(dividerWidth);
	}

	protected int dp(int value) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
				getResources().getDisplayMetrics());
	}

	/**
	 * The pager's adapter must already be set, since the tabs are built from its count and titles.
	 */
	public void setViewPager(ViewPager pager) {
		this.pager = pager;
		// Takes the pager's single listener slot; other code listens through this strip's
		// setOnPageChangeListener instead.
		pager.setOnPageChangeListener(this);
		notifyDataSetChanged();
	}

	public void setOnPageChangeListener(OnPageChangeListener listener) {
		this.delegatePageListener = listener;
	}

	/**
	 * Rebuilds every tab and resets the indicator to the pager's current page with no swipe
	 * offset.
	 */
	private void notifyDataSetChanged() {
		tabsContainer.removeAllViews();
		titleViews.clear();
		iconViews.clear();
		tabCount = pager.getAdapter().getCount();
		for (int i = 0; i < tabCount; i++) {
			CharSequence title = pager.getAdapter().getPageTitle(i);
			addTab(i, title == null ? "" : title);
		}
		selectedPosition = pager.getCurrentItem();
		currentPosition = selectedPosition;
		currentPositionOffset = 0f;
		updateTabStyles();
		invalidate();
	}

	private void addTab(final int position, CharSequence title) {
		RelativeLayout tab = new RelativeLayout(getContext());
		tab.setGravity(Gravity.CENTER);
		tab.setFocusable(true);
		tab.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				pager.setCurrentItem(position);
			}
		});

		View titleView = createTabTitle(position, title);
		// The dot is positioned by rules that refer to the title's id, so the title needs a unique
		// one.
		titleView.setId(View.generateViewId());
		RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		titleParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		tab.addView(titleView, titleParams);

		ImageView icon = new ImageView(getContext());
		ShapeDrawable dot = new ShapeDrawable(new OvalShape());
		dot.getPaint().setColor(Color.RED);
		icon.setImageDrawable(dot);
		RelativeLayout.LayoutParams iconParams = new RelativeLayout.LayoutParams(dp(7), dp(7));
		iconParams.addRule(RelativeLayout.RIGHT_OF, titleView.getId());
		iconParams.addRule(RelativeLayout.ALIGN_TOP, titleView.getId());
		icon.setVisibility(View.GONE);
		tab.addView(icon, iconParams);
		iconViews.add(icon);

		// Zero width with weight 1 shares the row equally among the tabs.
		tabsContainer.addView(tab, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1.0f));
	}

	/**
	 * The title part of a tab; every TextView made here is recoloured when the page changes.
	 */
	protected View createTabTitle(int position, CharSequence title) {
		return newTabText(position, title, 16);
	}

	protected TextView newTabText(int position, CharSequence text, int sizeSp) {
		TextView tv = new TextView(getContext());
		tv.setText(text);
		tv.setGravity(Gravity.CENTER);
		tv.setSingleLine();
		tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
		tv.setPadding(dp(8), dp(10), dp(8), dp(10));
		titleViews.add(tv);
		// updateTabStyles reads this tag to tell which title belongs to the selected page.
		tv.setTag(Integer.valueOf(position));
		return tv;
	}

	private void updateTabStyles() {
		for (TextView tv : titleViews) {
			int position = ((Integer) tv.getTag()).intValue();
			tv.setTextColor(position == selectedPosition ? indicatorColor : textColor);
		}
	}

	private void scrollToTab(int position, int offset) {
		// Guards calls that arrive before the tabs exist or for a page without a tab.
		if (tabCount == 0 || position >= tabsContainer.getChildCount()) {
			return;
		}
		int newScrollX = tabsContainer.getChildAt(position).getLeft() + offset;
		// Centres the tab in the strip, e.g. width 720, tab left 480, tab width 240, offset 0: 480
		// − (360 − 120) = 240; the first tab at offset 0 stays at 0.
		if (position > 0 || offset > 0) {
			newScrollX -= getWidth() / 2 - tabsContainer.getChildAt(position).getWidth() / 2;
		}
		if (newScrollX != lastScrollX) {
			lastScrollX = newScrollX;
			scrollTo(newScrollX, 0);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (isInEditMode() || tabCount == 0 || currentPosition >= tabsContainer.getChildCount()) {
			return;
		}
		final int height = getHeight();

		// indicator under the current tab, moved towards the next one while swiping
		View currentTab = tabsContainer.getChildAt(currentPosition);
		float lineLeft = currentTab.getLeft();
		float lineRight = currentTab.getRight();
		// Blends the two tabs' edges by the swipe fraction, e.g. offset 0.25 from a tab at 0–240
		// to one at 240–480 gives 60–300.
		if (currentPositionOffset > 0f && currentPosition < tabCount - 1) {
			View nextTab = tabsContainer.getChildAt(currentPosition + 1);
			lineLeft = currentPositionOffset * nextTab.getLeft() + (1f - currentPositionOffset) * lineLeft;
			lineRight = currentPositionOffset * nextTab.getRight() + (1f - currentPositionOffset) * lineRight;
		}
		rectPaint.setColor(indicatorColor);
		canvas.drawRect(lineLeft, height - indicatorHeight, lineRight, height, rectPaint);

		// underline across the whole strip
		rectPaint.setColor(underlineColor);
		canvas.drawRect(0, height - underlineHeight, tabsContainer.getWidth(), height, rectPaint);

		// dividers between tabs
		dividerPaint.setColor(dividerColor);
		// A divider sits on the right edge of each tab but the last, inset by dividerPadding at
		// top and bottom.
		for (int i = 0; i < tabCount - 1; i++) {
			View tab = tabsContainer.getChildAt(i);
			canvas.drawLine(tab.getRight(), dividerPadding, tab.getRight(), height - dividerPadding, dividerPaint);
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		currentPosition = position;
		currentPositionOffset = positionOffset;
		if (position < tabsContainer.getChildCount()) {
			// Turns the swipe fraction into pixels of the current tab's width so the row scrolls
			// in step with the swipe.
			scrollToTab(position, (int) (positionOffset * tabsContainer.getChildAt(position).getWidth()));
		}
		invalidate();
		if (delegatePageListener != null) {
			delegatePageListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		if (state == ViewPager.SCROLL_STATE_IDLE) {
			// When the swipe settles, snaps the row to centre the page the pager ended on.
			scrollToTab(pager.getCurrentItem(), 0);
		}
		if (delegatePageListener != null) {
			delegatePageListener.onPageScrollStateChanged(state);
		}
	}

	@Override
	public void onPageSelected(int position) {
		selectedPosition = position;
		currentPosition = position;
		// Clears the swipe offset so the indicator sits squarely under the selected tab.
		currentPositionOffset = 0f;
		updateTabStyles();
		invalidate();
		if (delegatePageListener != null) {
			delegatePageListener.onPageSelected(position);
		}
	}

	/**
	 * The page now selected.
	 */
	public int getCurrentPosition() {
		return selectedPosition;
	}

	/**
	 * Opens the page at position and brings its tab into view.
	 */
	public void scrollToChild(int position) {
		pager.setCurrentItem(position);
		// Reads the pager's current item back because the pager may settle on another index than
		// the one passed.
		scrollToTab(pager.getCurrentItem(), 0);
	}

	public void showIcon(int position) {
		// Positions without a tab are ignored.
		if (position >= 0 && position < iconViews.size()) {
			iconViews.get(position).setVisibility(View.VISIBLE);
		}
	}

	public void hideIcon(int position) {
		if (position >= 0 && position < iconViews.size()) {
			iconViews.get(position).setVisibility(View.GONE);
		}
	}

	public void setIndicatorColor(int indicatorColor) {
		this.indicatorColor = indicatorColor;
		// The selected title shares this colour, so the titles are recoloured too.
		updateTabStyles();
		invalidate();
	}

	/**
	 * The height is in pixels; the default is 3dp.
	 */
	public void setIndicatorHeight(int indicatorLineHeightPx) {
		this.indicatorHeight = indicatorLineHeightPx;
		invalidate();
	}

	public void setUnderlineColor(int underlineColor) {
		this.underlineColor = underlineColor;
		invalidate();
	}

	public void setDividerColor(int dividerColor) {
		this.dividerColor = dividerColor;
		invalidate();
	}
}

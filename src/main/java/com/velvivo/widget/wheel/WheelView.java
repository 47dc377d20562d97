/*
 * Draws the item views the adapter returns, measured at one cached item height, at positions
 * shifted by scrollingOffset around the middle row. The gesture detector and a Scroller feed pixel
 * deltas into doScroll, which moves currentItem one step each time a full item height has passed.
 * After a drag or fling, justify animates the leftover offset to zero or to the next item, and
 * finishScrolling ends the scroll and notifies the listeners. One Runnable, animator, drives both
 * the fling and the settling, frame by frame.
 */
package com.velvivo.widget.wheel;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Scroller;

import com.velvivo.widget.wheel.adapters.AbstractWheelTextAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * A vertical wheel of items. The item in the middle is the current one; dragging or flinging
 * turns the wheel, which then settles on the nearest item and tells the scrolling listeners.
 * A cyclic wheel goes round past its last item to the first.
 */
public class WheelView extends View {

	/**
	 * The measured height is this many item heights plus the vertical padding.
	 */
	private static final int VISIBLE_ITEMS = 5;
	private static final int DEFAULT_ITEM_HEIGHT_DP = 40;
	private static final int SHADOW_COLOR = 0xCCFFFFFF;
	private static final int LINE_COLOR = 0xFF3DAE4A;
	/** Time between two steps of a fling or of settling (ms). */
	private static final long FRAME_DELAY = 16;

	private AbstractWheelTextAdapter viewAdapter;
	/**
	 * Kept within 0..count-1 by setCurrentItem, setViewAdapter and doScroll.
	 */
	private int currentItem = 0;
	private boolean isCyclic = false;

	/**
	 * 0 means not yet measured. getItemHeight caches the value, and setViewAdapter and onMeasure
	 * reset it.
	 */
	private int itemHeight = 0;
	/** How far (px) the items are drawn below the place of the current item. */
	private int scrollingOffset = 0;
	/**
	 * True from the first drag or fling until finishScrolling, and gates the listener calls and
	 * justify.
	 */
	private boolean isScrollingPerformed = false;
	/**
	 * True while a settling animation runs, so that when the scroller stops the animator calls
	 * finishScrolling and does not call justify again.
	 */
	private boolean justifying = false;
	/**
	 * The scroller's last Y as read by the animator. It is reset to 0 before every fling or settle
	 * because each one starts at 0.
	 */
	private int lastScrollY;

	/**
	 * Item views by drawing position, with slot 0 at the top. Each is handed back to the adapter
	 * to be refilled.
	 */
	private final List<View> itemSlots = new ArrayList<View>();
	/**
	 * Passed to the adapter as the parent for inflating items; it is not itself drawn.
	 */
	private final LinearLayout itemsParent;
	private final List<OnWheelScrollListener> scrollingListeners = new ArrayList<OnWheelScrollListener>();

	private final GestureDetector gestureDetector;
	private final Scroller scroller;
	private final Paint linePaint = new Paint();
	private GradientDrawable topShadow;
	private GradientDrawable bottomShadow;

	public WheelView(Context context) {
		this(context, null);
	}

	public WheelView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public WheelView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		itemsParent = new LinearLayout(context);
		itemsParent.setOrientation(LinearLayout.VERTICAL);
		scroller = new Scroller(context);
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				// A touch during a fling or settle stops it, so the finger catches the wheel where
				// it is.
				if (isScrollingPerformed) {
					scroller.forceFinished(true);
					removeCallbacks(animator);
				}
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				startScrolling();
				// distanceY is the previous Y minus the current Y, so it is negated. Moving the
				// finger down gives a positive delta and moves the items down.
				doScroll((int) -distanceY);
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				startScrolling();
				lastScrollY = 0;
				justifying = false;
				// The fling starts at 0 with effectively unbounded limits. doScroll stops it at
				// either end of a non-cyclic wheel.
				scroller.fling(0, 0, 0, (int) velocityY, 0, 0, -0x7FFFFFFF, 0x7FFFFFFF);
				postDelayed(animator, FRAME_DELAY);
				return true;
			}
		});
		// With long press enabled, holding still would stop the scroll events.
		gestureDetector.setIsLongpressEnabled(false);
		linePaint.setColor(LINE_COLOR);
		// At least 1 px wide, and about 1 dp on denser screens.
		linePaint.setStrokeWidth(Math.max(1, getResources().getDisplayMetrics().density));
		topShadow = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
				new int[] { SHADOW_COLOR, 0x00FFFFFF });
		bottomShadow = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP,
				new int[] { SHADOW_COLOR, 0x00FFFFFF });
	}

	public void setViewAdapter(AbstractWheelTextAdapter viewAdapter) {
		this.viewAdapter = viewAdapter;
		// Old slot views were made by the previous adapter, so they are dropped.
		itemSlots.clear();
		itemHeight = 0;
		scrollingOffset = 0;
		// Example: an item 12 with a new 5-item adapter becomes 4, and with an empty adapter it
		// becomes 0.
		if (currentItem >= getItemsCount()) {
			currentItem = Math.max(0, getItemsCount() - 1);
		}
		requestLayout();
		invalidate();
	}

	public void setCyclic(boolean isCyclic) {
		this.isCyclic = isCyclic;
		invalidate();
	}

	public int getCurrentItem() {
		return currentItem;
	}

	public void setCurrentItem(int index) {
		int count = getItemsCount();
		if (count == 0) {
			return;
		}
		if (index < 0 || index >= count) {
			if (!isCyclic) {
				return;
			}
			// Wraps either way. Example with count 10: index -3 gives (-3 + 10) % 10 = 7, and
			// index 12 gives 2.
			index = ((index % count) + count) % count;
		}
		currentItem = index;
		// Clearing the offset draws the new item exactly in the middle row.
		scrollingOffset = 0;
		invalidate();
	}

	public void addScrollingListener(OnWheelScrollListener listener) {
		scrollingListeners.add(listener);
	}

	private int getItemsCount() {
		return viewAdapter == null ? 0 : viewAdapter.getItemsCount();
	}

	// ---- measuring and drawing

	private View getItemView(int slot, int index) {
		int count = getItemsCount();
		if (count == 0) {
			return null;
		}
		if (index < 0 || index >= count) {
			if (!isCyclic) {
				return null;
			}
			index = ((index % count) + count) % count;
		}
		// The slot list grows with nulls, so the adapter gets null as convertView the first time a
		// slot is used.
		while (itemSlots.size() <= slot) {
			itemSlots.add(null);
		}
		View view = viewAdapter.getItem(index, itemSlots.get(slot), itemsParent);
		itemSlots.set(slot, view);
		return view;
	}

	/**
	 * Measures item 0 once at the given content width, and uses DEFAULT_ITEM_HEIGHT_DP when there
	 * is no item or it measures 0.
	 */
	private int getItemHeight(int width) {
		if (itemHeight != 0) {
			return itemHeight;
		}
		View item = getItemView(0, 0);
		if (item != null) {
			int widthSpec = width > 0 ? MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY)
					: MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
			ViewGroup.LayoutParams lp = item.getLayoutParams();
			// A fixed layout height on the item is kept exactly; otherwise the item takes its
			// natural height.
			int heightSpec = lp != null && lp.height > 0 ? MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY)
					: MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
			item.measure(widthSpec, heightSpec);
			itemHeight = item.getMeasuredHeight();
		}
		if (itemHeight <= 0) {
			itemHeight = (int) (DEFAULT_ITEM_HEIGHT_DP * getResources().getDisplayMetrics().density);
		}
		return itemHeight;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int width = widthSize;
		// When the width is not exact, it is item 0's natural width plus padding, at least the
		// minimum width and capped by the AT_MOST size.
		if (widthMode != MeasureSpec.EXACTLY) {
			View item = getItemView(0, 0);
			int w = 0;
			if (item != null) {
				item.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
						MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
				w = item.getMeasuredWidth();
			}
			w = Math.max(w + getPaddingLeft() + getPaddingRight(), getSuggestedMinimumWidth());
			width = widthMode == MeasureSpec.AT_MOST ? Math.min(w, widthSize) : w;
		}
		// The cache is cleared so the height is measured again at the width just found.
		itemHeight = 0;
		int contentWidth = width - getPaddingLeft() - getPaddingRight();
		// Example: 48 px items and no padding give 48 × 5 = 240 px, which resolveSize then fits to
		// the parent's spec.
		int height = getItemHeight(contentWidth) * VISIBLE_ITEMS + getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int count = getItemsCount();
		int width = getWidth() - getPaddingLeft() - getPaddingRight();
		if (count == 0 || width <= 0) {
			return;
		}
		int h = getItemHeight(width);
		// Top of the middle row. Example: a height of 240 with 48 px items and no padding gives
		// 96.
		int centerTop = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - h) / 2;
		// half is 3, so seven items from currentItem-3 to +3 are drawn. That is one more on each
		// side than the five visible rows, covering the items that slide in during a scroll.
		int half = VISIBLE_ITEMS / 2 + 1;
		int slot = 0;
		for (int k = -half; k <= half; k++) {
			View item = getItemView(slot++, currentItem + k);
			if (item == null) {
				continue;
			}
			item.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
			item.layout(0, 0, width, h);
			int save = canvas.save();
			// Item k is drawn k rows from the middle, shifted by scrollingOffset.
			canvas.translate(getPaddingLeft(), centerTop + k * h + scrollingOffset);
			item.draw(canvas);
			canvas.restoreToCount(save);
		}

		// fading at the ends and two lines around the current item
		int shadowHeight = (getHeight() - h) / 2;
		// The shadows cover everything above and below the middle row. Example: (240 - 48) / 2 =
		// 96 px each.
		topShadow.setBounds(0, 0, getWidth(), shadowHeight);
		topShadow.draw(canvas);
		bottomShadow.setBounds(0, getHeight() - shadowHeight, getWidth(), getHeight());
		bottomShadow.draw(canvas);
		canvas.drawLine(0, centerTop, getWidth(), centerTop, linePaint);
		canvas.drawLine(0, centerTop + h, getWidth(), centerTop + h, linePaint);
	}

	// ---- scrolling

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// A disabled or empty wheel still consumes the touches but does not move.
		if (!isEnabled() || getItemsCount() == 0) {
			return true;
		}
		if (event.getAction() == MotionEvent.ACTION_DOWN && getParent() != null) {
			// This keeps a scrolling parent from taking over the drag.
			getParent().requestDisallowInterceptTouchEvent(true);
		}
		gestureDetector.onTouchEvent(event);
		int action = event.getActionMasked();
		// a fling settles by itself when it ends
		if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && scroller.isFinished()) {
			// After a plain drag the wheel settles now. If a fling is running, the animator
			// settles when the fling ends.
			justify();
		}
		return true;
	}

	private void startScrolling() {
		if (!isScrollingPerformed) {
			isScrollingPerformed = true;
			for (OnWheelScrollListener listener : scrollingListeners) {
				listener.onScrollingStarted(this);
			}
		}
	}

	/**
	 * Moves the items down by delta px (up when negative), changing the current item each time
	 * a whole item height has passed.
	 */
	private void doScroll(int delta) {
		int count = getItemsCount();
		int h = itemHeight > 0 ? itemHeight : getItemHeight(getWidth());
		scrollingOffset += delta;
		// Integer division truncates toward zero. Example with h = 48 and currentItem 5: an offset
		// of 100 gives passed 2, pos 3 and offset 4, and an offset of -100 gives passed -2, pos 7
		// and offset -4.
		int passed = scrollingOffset / h;
		int pos = currentItem - passed;
		int offset = scrollingOffset - passed * h;
		if (isCyclic) {
			// A cyclic wheel only wraps pos, so the offset is not clamped.
			pos = ((pos % count) + count) % count;
		} else if (pos < 0 || (pos == 0 && offset > 0)) {
			// nothing above the first item
			pos = 0;
			offset = 0;
			// Stops a fling that reached the end, and the animator then moves on to settling.
			scroller.forceFinished(true);
		} else if (pos > count - 1 || (pos == count - 1 && offset < 0)) {
			// nothing below the last item
			pos = count - 1;
			offset = 0;
			scroller.forceFinished(true);
		}
		currentItem = pos;
		scrollingOffset = offset;
		invalidate();
	}

	/**
	 * Settles on the nearest item.
	 */
	private void justify() {
		if (!isScrollingPerformed) {
			return;
		}
		int h = itemHeight;
		int offset = scrollingOffset;
		int delta = -offset;
		if (h > 0) {
			// Past half an item, the wheel moves on to the neighbour. Example with h = 48: offset
			// 30 gives delta 18, so doScroll reaches 48 and steps back one item; offset 10 gives
			// delta -10.
			if (offset > h / 2 && (isCyclic || currentItem > 0)) {
				delta = h - offset;
			} else if (offset < -h / 2 && (isCyclic || currentItem < getItemsCount() - 1)) {
				delta = -h - offset;
			}
		}
		// The wheel is already aligned, so the scroll ends at once and no animation runs.
		if (delta == 0) {
			finishScrolling();
			return;
		}
		justifying = true;
		lastScrollY = 0;
		// The settle takes 200 ms and is driven by the same animator as a fling.
		scroller.startScroll(0, 0, 0, delta, 200);
		postDelayed(animator, FRAME_DELAY);
	}

	private void finishScrolling() {
		justifying = false;
		if (isScrollingPerformed) {
			isScrollingPerformed = false;
			for (OnWheelScrollListener listener : scrollingListeners) {
				listener.onScrollingFinished(this);
			}
		}
		invalidate();
	}

	private final Runnable animator = new Runnable() {
		@Override
		public void run() {
			// Each frame turns the scroller's absolute Y into a delta from the previous frame for
			// doScroll.
			boolean more = scroller.computeScrollOffset();
			int currY = scroller.getCurrY();
			int delta = currY - lastScrollY;
			lastScrollY = currY;
			if (delta != 0) {
				doScroll(delta);
			}
			// When the scroller stops, a finished settle ends the scroll, and a finished fling
			// starts settling.
			if (more && !scroller.isFinished()) {
				postDelayed(this, FRAME_DELAY);
			} else if (justifying) {
				finishScrolling();
			} else {
				justify();
			}
		}
	};
}

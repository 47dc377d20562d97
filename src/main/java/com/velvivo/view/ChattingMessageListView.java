/*
 * A ListView that adds a loading header above its rows and fires a refresh callback when the user
 * drags downward while the first row is at the top. The header is hidden by a negative top padding
 * equal to its layout's own top padding. The REFRESHING state shows an indeterminate progress bar,
 * and onRefreshComplete returns to DONE, which slides the bar up and hides it. The scroll listener
 * only records the first visible index, which onTouchEvent reads. isRecored limits each gesture to
 * one refresh, and noMoreItems() turns the drag check off.
 */
package com.velvivo.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.velvivo.R;

public class ChattingMessageListView extends ListView implements AbsListView.OnScrollListener {

	/**
	 * state is 0 until the first refresh, which matches neither case in changeHeaderViewByState.
	 */
	private static final int DONE = 3;
	private static final int REFRESHING = 2;
	private float endY;
	private float startY;
	private TranslateAnimation translateAnimation;
	/**
	 * Set on the first qualifying move of a gesture and cleared on ACTION_UP, so one drag fires
	 * one refresh.
	 */
	private boolean isRecored = false;

	private ProgressBar progressBar;
	private LayoutInflater inflater;
	private LinearLayout loaddingView;
	/**
	 * The header layout's original top padding, not its measured height. Negating it pulls the
	 * header up: a padding of 40 gives a top padding of -40.
	 */
	private int headContentHeight;
	private int state;
	private int firstItemIndex;
	private boolean noMoreItems = false;

	public OnRefreshListener refreshListener;
	private OnClickListener onClickListener;


	public ChattingMessageListView(Context context) {
		super(context);
		this.init(context);
	}

	public ChattingMessageListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.init(context);
	}

	public ChattingMessageListView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		this.init(context);
	}

	/**
	 * 初始化
	 * 
	 * @param context
	 */
	public void init(Context context) {
		inflater = LayoutInflater.from(context);
		loaddingView = (LinearLayout) inflater.inflate(
				R.layout.chatting_message_refresh_loadding, null);
		progressBar = (ProgressBar) loaddingView
				.findViewById(R.id.chatting_msg_refresh_loadding);
		headContentHeight = loaddingView.getPaddingTop();
		loaddingView.setPadding(loaddingView.getPaddingLeft(),
				headContentHeight * -1,
				loaddingView.getPaddingRight(),
				loaddingView.getPaddingBottom());
		loaddingView.invalidate();
		addHeaderView(loaddingView);
		setOnScrollListener(this);
		translateAnimation = new TranslateAnimation(
				TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
				TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
				TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
				TranslateAnimation.RELATIVE_TO_SELF, -1.0f);
		translateAnimation.setDuration(1000);
	}

	/**
	 * 回调， 判断滚动的状态
	 */
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	/**
	 * 回调， 可以查看当前view的状态
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// 0 means the header row is the first visible row, which is the condition for a refresh.
		firstItemIndex = firstVisibleItem;
	}

	/**
	 * 滚动状态
	 */
	@SuppressLint("Recycle")
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			startY = ev.getY();
			break;
		case MotionEvent.ACTION_UP:
			isRecored = false;
			break;
		// Every move notifies the custom click listener. A move upward, or less than 10 px
		// downward from ACTION_DOWN, goes straight to normal scrolling. If the finger went down at
		// y=100, a move to 105 returns early, while a move to 115 triggers the refresh when the
		// first row is at the top.
		case MotionEvent.ACTION_MOVE:
			if(onClickListener!=null){
				onClickListener.onClick();
			}
			if(!noMoreItems){
				endY = ev.getY();
				if (endY - startY < 0) {
					// 当是下拉刷新的时候就会以为这里拉上去，所以点击的时候这里会中断不往下执行
					return super.onTouchEvent(ev);
				}
				if (endY - startY < 10) {
					// 当是下拉刷新的时候就会以为这里拉上去，所以点击的时候这里会中断不往下执行
					return super.onTouchEvent(ev);
				}
				if (firstItemIndex == 0 && !isRecored) {
					isRecored = true;
					state = REFRESHING;
					this.changeHeaderViewByState();
					if (refreshListener != null) {
						refreshListener.onRefresh();
					}
				}
			}
			break;
		default:
			break;
		}
		return super.onTouchEvent(ev);
	}

	public void setOnRefreshListener(OnRefreshListener refreshListener) {
		this.refreshListener = refreshListener;
	}

	/**
	 * The parameter is the nested OnClickListener, which hides View.OnClickListener here. This
	 * method is therefore an overload, and View's own click handling is left unchanged.
	 */
	public void setOnClickListener(OnClickListener listener) {
		this.onClickListener = listener;
	}
	
	public interface OnRefreshListener {
		void onRefresh();
	}

	public interface OnClickListener{
		void onClick();
	}


	/**
	 * Returns to DONE: the top padding goes back to -headContentHeight, and the progress bar plays
	 * the slide-up animation and is set GONE.
	 */
	public void onRefreshComplete() {
		state = DONE;
		this.changeHeaderViewByState();
	}

	/**
	 * No method clears this flag. Afterwards, move events never trigger a refresh but still notify
	 * the click listener.
	 */
	public void noMoreItems(){
		noMoreItems = true;
	}
	
	/**
	 * REFRESHING keeps the current padding values and only changes the progress bar.
	 */
	private void changeHeaderViewByState() {
		switch (state) {
		case REFRESHING:
			loaddingView.setPadding(loaddingView.getPaddingLeft(),
					loaddingView.getPaddingTop(),
					loaddingView.getPaddingRight(),
					loaddingView.getPaddingBottom());
			progressBar.setVisibility(View.VISIBLE);
			progressBar.setIndeterminate(true);
			loaddingView.invalidate();
			break;
		case DONE:
			loaddingView.setPadding(loaddingView.getPaddingLeft(),
					headContentHeight * -1, loaddingView.getPaddingRight(),
					loaddingView.getPaddingBottom());
			progressBar.clearAnimation();
			progressBar.startAnimation(translateAnimation);
			progressBar.setVisibility(View.GONE);
			break;
		}
	}

}

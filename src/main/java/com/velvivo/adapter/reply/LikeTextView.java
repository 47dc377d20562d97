/*
 * Shows a list of likes as one comma-separated line of user names, each name a tappable span that
 * opens that user's profile. setHtmlText builds the text through setClickableSpan. onTouchEvent
 * then tracks the span under the finger in mStart and mEnd, shading it gray while pressed and
 * clearing it on release, on cancel, or on a touch outside any span. MyClickSpan carries each user
 * id and launches the profile screen from the view's context, which must be an Activity.
 */
package com.velvivo.adapter.reply;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.BackgroundColorSpan;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.velvivo.R;
import com.velvivo.VelvivoApp;
import com.velvivo.activity.UserInfoActivity;
import com.velvivo.dao.Likes;

import java.util.List;

public class LikeTextView extends TextView{

	private Context context;
	/**
	 * Bounds of the span shaded by the current press, or -1 when nothing is shaded; set on
	 * ACTION_DOWN and reset once the shade is cleared.
	 */
	private int mStart = -1;
	private int mEnd  = -1;
	
	@SuppressLint("NewApi")
	public LikeTextView(Context context) {
		super(context);
		this.context = context;
		
	}

	public LikeTextView(Context context, AttributeSet attrs) {
        super(context, attrs); 
        this.context = context;
    } 
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean res = super.onTouchEvent(event);
		int action = event.getAction();
		int x = (int) event.getX();
		int y = (int) event.getY();

		// Removes padding and adds scroll so the point is in layout coordinates and the character
		// offset found below matches the text under the finger.
		x -= getTotalPaddingLeft();
		y -= getTotalPaddingTop();
		
		x += getScrollX();
		y += getScrollY();
		
		Layout layout = getLayout();
		int line = layout.getLineForVertical(y);
		int off = layout.getOffsetForHorizontal(line, x);
		CharSequence text = getText();
		if (!TextUtils.isEmpty(text) && text instanceof Spannable) {
			Spannable buffer = (Spannable) text;
			ClickableSpan[] clickables = buffer.getSpans(off, off, ClickableSpan.class);
			if(clickables.length != 0){
			    
				if(action == MotionEvent.ACTION_DOWN){
					mStart = buffer.getSpanStart(clickables[0]);
					mEnd = buffer.getSpanEnd(clickables[0]);
					if(mStart >= 0 && mEnd >= mStart){
						buffer.setSpan(new BackgroundColorSpan(Color.GRAY), mStart, mEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					}
				}else if(action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL){
					if(mStart >= 0 && mEnd >= mStart){
						buffer.setSpan(new BackgroundColorSpan(Color.TRANSPARENT), mStart, mEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						mStart = mEnd = -1;
					}
				}
				// A touch that lands on a span is reported as consumed, whatever super returned.
				res = true;
			}else{
				if(mStart >= 0 && mEnd >= mStart){
					buffer.setSpan(new BackgroundColorSpan(Color.TRANSPARENT), mStart, mEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					mStart = mEnd = -1;
				}
				Selection.removeSelection(buffer);
				// Outside every span the stale shade and selection are cleared and false is
				// returned, so the touch goes on to the parent views.
				return false;
			}

		}
		
		return res;
	}
	
	/**
	 * Reports no focusable content, so the movement method set below does not stop a containing
	 * row from taking its own clicks.
	 */
	public boolean hasFocusable() { 
		return false; 
	}
	
	public void setHtmlText(List<Likes> likes){
    	Spannable spannable = setClickableSpan(likes);
    	if(spannable != null){
    		setMovementMethod(LinkMovementMethod.getInstance());
    		setText(spannable);
    	}else{
    		this.setText("");
    	}
    }
	
	private Spannable setClickableSpan(List<Likes> likes){
		Spannable span = null;
		// A null or empty list yields null, which setHtmlText turns into empty text.
		if(likes == null || likes.size() == 0){
			return span;
		}
		
		StringBuilder sb = new StringBuilder();
		for(int i = 0; i < likes.size(); i++){
			sb.append(likes.get(i).getLikeUsername());
			if(i < likes.size() - 1){
				sb.append(" , ");
			}
		}

		span = new SpannableStringBuilder(sb.toString());
		
		// Running offset into the joined text, where each separator adds 3. For the names Ann and
		// Bo the text is "Ann , Bo", giving spans [0,3) and [6,8).
		int start = 0;
		for(int i = 0; i < likes.size(); i++){
			if(likes.get(i).getLikeUsername() == null){
				// StringBuilder wrote a null name as the four characters "null", so the offset
				// still advances by that length and the separator, but that entry gets no span.
				start += "null".length();
				if(i < likes.size() - 1){
					start += " , ".length();
				}
				continue;
			}
			MyClickSpan replySapn = new MyClickSpan(likes.get(i).getLikeUserid().intValue());
			((SpannableStringBuilder) span).setSpan(replySapn,
					start, start + likes.get(i).getLikeUsername().length(),
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			start += likes.get(i).getLikeUsername().length();
			if(i < likes.size() - 1){
				start += " , ".length();
			}
		}
		
		return span;
	}
	
	public class MyClickSpan extends ClickableSpan {
		
		private long replyUserId;
		
		public MyClickSpan(long replyUserId) {
			this.replyUserId = replyUserId;
		}

		@Override
		public void onClick(View arg0) {
			startUserInfoActivity(replyUserId);
			
			//为了清除被点击的背景
			Spannable sp = (Spannable) ((TextView) arg0).getText();
			Selection.removeSelection(sp);
		}

		@Override
		public void updateDrawState(TextPaint ds) {
			// Replaces the default link style with no underline and the green_text color, without
			// calling super.
			ds.setUnderlineText(false);
			ds.setColor(VelvivoApp.getInstance().getResources()
					.getColor(R.color.green_text));
		}
		
		private void startUserInfoActivity(long authId) {
			// Passes the id as a long under the userid extra; the casts require the view to have
			// been created with an Activity context.
			Intent i = new Intent(context, UserInfoActivity.class);
			i.putExtra("userid", authId);
			((Activity) context).startActivity(i);
			// 打开新页面动画
			((Activity) context).overridePendingTransition(R.anim.zoomin,
					R.anim.fade_out);
		}
	}
	
	
}

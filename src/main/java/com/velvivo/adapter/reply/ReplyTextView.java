/*
 * Renders a reply as the replier's name, a full-width colon and the content, with FaceUtil
 * expressions. When an addressee is set, the reply marker and the addressee's name go between the
 * replier's name and the colon. Both names are tappable spans that open the matching user's
 * profile. onTouchEvent shades the pressed span gray through mStart and mEnd and clears the shade
 * on release, on cancel, or on a touch off every span. setHtmlText is the entry point and shows
 * empty text when there is no content.
 */
package com.velvivo.adapter.reply;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.SpannableString;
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
import com.velvivo.dao.Reply;
import com.velvivo.util.FaceUtil;
import com.velvivo.util.StringUtil;

public class ReplyTextView extends TextView {

	private static final String TAG = ReplyTextView.class.getSimpleName();
	private Context context;
	/**
	 * Bounds of the span shaded by the current press, or -1 when none is shaded; set on
	 * ACTION_DOWN and reset when the shade is removed.
	 */
	private int mStart = -1;
	private int mEnd  = -1;
	
	
	public ReplyTextView(Context context) {
		super(context);
		this.context = context;
	}

	public ReplyTextView(Context context, AttributeSet attrs) {
        super(context, attrs); 
        this.context = context;
    } 
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean res = super.onTouchEvent(event);
		int action = event.getAction();
		int x = (int) event.getX();
		int y = (int) event.getY();

		// Removes padding and adds scroll so the character offset below matches the glyph under
		// the finger.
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
				// Touches on a span are always reported as handled, so the movement method's click
				// reaches the span.
				res = true;
			}else{
				if(mStart >= 0 && mEnd >= mStart){
					buffer.setSpan(new BackgroundColorSpan(Color.TRANSPARENT), mStart, mEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					mStart = mEnd = -1;
				}
				Selection.removeSelection(buffer);
				// Off every span the stale shade and selection are cleared and false is returned,
				// letting the parent views handle the touch.
				return false;
			}

		}
		
		return res;
	}
	
	/**
	 * Reports no focusable content so a containing row still gets its own clicks despite the
	 * movement method.
	 */
	public boolean hasFocusable() { 
		return false; 
	}
	
	public void setHtmlText(Reply reply){
    	Spannable spannable = setClickableSpan(reply);
    	if(spannable != null){
    		setMovementMethod(LinkMovementMethod.getInstance());
    		setText(spannable);
    	}else{
    		this.setText("");
    	}
    }
	
	private Spannable setClickableSpan(Reply reply){
		Spannable spannable = null;
		// Empty content means nothing is shown, even when the names are present.
		if(TextUtils.isEmpty(reply.getContent())){
			return spannable;
		}
		
		StringBuilder sb = new StringBuilder();
		
		if(!StringUtil.isEmpty(reply.getAtUsername())){
			sb.append(reply.getReplyUsername()).
			append("回复").append(reply.getAtUsername()).append("：");
		}else{
			sb.append(reply.getReplyUsername()).append("：");
		}
		
		// String.valueOf yields "null" for a missing name, the same four characters StringBuilder
		// appended, so the offsets below still match the built text.
		int replyUserNameLen = String.valueOf(reply.getReplyUsername()).length();
		int atUserNameLen = (reply.getAtUsername() == null)  ? 0 : reply.getAtUsername().length();
		spannable = new SpannableStringBuilder(sb.toString());
		
		// For replier Ann and addressee Bob, the prefix is Ann, the two-character marker, Bob and
		// the colon, so the addressee span covers [5,8) and the replier span [0,3).
		if(!StringUtil.isEmpty(reply.getAtUsername())){
			MyClickSpan atSapn = new MyClickSpan(reply.getAtUserid().intValue());
			((SpannableStringBuilder) spannable).setSpan(atSapn,
					replyUserNameLen + "回复".length(), replyUserNameLen + "回复".length() + atUserNameLen, 
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		MyClickSpan replySapn = new MyClickSpan(reply.getReplyUserid().intValue());
		((SpannableStringBuilder) spannable).setSpan(replySapn,
				0, replyUserNameLen,
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		
		// The colon closes the prefix outside every span, so the appended content never becomes
		// part of a name span.
		SpannableString expressionString = FaceUtil.getInstance().getExpressionString(context, reply.getContent());
		spannable = ((SpannableStringBuilder) spannable).append(expressionString);
		
		return spannable;
	}
	
	
	public class MyClickSpan extends ClickableSpan {
		
		private long replyUserId;
		
		public MyClickSpan(long replyUserId) {
			this.replyUserId = replyUserId;
		}

		@Override
		public void onClick(View arg0) {
			// Clearing the selection after launching removes the highlight the click leaves
			// behind.
			startUserInfoActivity(replyUserId);
			Spannable sp = (Spannable) ((TextView) arg0).getText();
			Selection.removeSelection(sp);
		}

		@Override
		public void updateDrawState(TextPaint ds) {
			// No underline and the green_text color, without calling super, so the names do not
			// get the default link style.
			ds.setUnderlineText(false);
			ds.setColor(VelvivoApp.getInstance().getResources()
					.getColor(R.color.green_text));
		}
		
		private void startUserInfoActivity(long authId) {
			// Sends the id as a long under the userid extra; the casts require an Activity
			// context.
			Intent i = new Intent(context, UserInfoActivity.class);
			i.putExtra("userid", authId);
			((Activity) context).startActivity(i);
			// 打开新页面动画
			((Activity) context).overridePendingTransition(R.anim.zoomin,
					R.anim.fade_out);
		}
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
	}

}

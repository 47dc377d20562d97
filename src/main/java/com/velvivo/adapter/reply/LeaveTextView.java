/*
 * Renders one attendance record as a green prefix and a note. The prefix is the student's name
 * plus a label chosen from the record's type, and the note is run through FaceUtil so its
 * expression markup becomes styled text. setAttendance is the entry point: it builds the text
 * through setSpan and installs LinkMovementMethod before showing it.
 */
package com.velvivo.adapter.reply;

import android.content.Context;
import android.graphics.Canvas;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.widget.TextView;

import com.velvivo.R;
import com.velvivo.dao.Attendance;
import com.velvivo.util.FaceUtil;
import com.velvivo.util.db.StudentDBHelper;

public class LeaveTextView extends TextView {

	private static final String TAG = LeaveTextView.class.getSimpleName();
	private Context context;
	
	
	public LeaveTextView(Context context) {
		super(context);
		this.context = context;
	}

	public LeaveTextView(Context context, AttributeSet attrs) {
        super(context, attrs); 
        this.context = context;
    } 
	
	/**
	 * Reports no focusable content, so a containing row is not blocked from taking its own clicks
	 * even though a movement method is set.
	 */
	public boolean hasFocusable() { 
		return false; 
	}
	
	public void setAttendance(Attendance attendance){
    	Spannable spannable = setSpan(attendance);
    	if(spannable != null){
    		setMovementMethod(LinkMovementMethod.getInstance());
    		setText(spannable);
    	}else{
    		this.setText("");
    	}
    }
	
	private Spannable setSpan(Attendance attendance) {
		Spannable spannable = null;
		StringBuilder sb = new StringBuilder();
		// Type 0 picks the first label, type 2 the second, and every other value falls to the
		// third.
		String typeName = (attendance.getType().intValue() == 0 ? "缺勤"
				: (attendance.getType().intValue() == 2 ? "事假"
						: "病假"));
		// The student is looked up by id through StudentDBHelper, and the prefix ends with the
		// label in parentheses and a colon.
		sb.append(StudentDBHelper.getStudent(attendance.getStudentId().longValue())
				.getUserName()).append("(").append(typeName).append("):");
		
		// The green span covers only the prefix; with INCLUSIVE_EXCLUSIVE, text appended at its
		// end stays outside it, so the note keeps the view's own color.
		spannable = new SpannableStringBuilder(sb.toString());
		((SpannableStringBuilder) spannable).setSpan(new ForegroundColorSpan(getResources()
				.getColor(R.color.green_text)), 0, sb.toString().length(),
				Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

		SpannableString expressionString = FaceUtil.getInstance().getExpressionString(context, attendance.getNote());
		spannable = ((SpannableStringBuilder) spannable).append(expressionString);
		return spannable;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
	}

}

/*
 * Builds a leave request for the student passed in the intent and posts it to the "leave"
 * endpoint. One shared Leave object collects the absence type, start and end times, remark and
 * teacher relations, and each listener writes into it directly. getBabysTeacher loads teachers as
 * Groups; setSelectedGroup turns the chosen Groups into LeaveRels on that Leave. commit checks
 * teachers, then start time, then end time, and opens the matching picker for the first one
 * missing. On success it saves the server's reply locally, notifies the history screen if it is
 * open, and closes.
 */
package com.velvivo.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.avos.avoscloud.AVAnalytics;
import com.loopj.android.http.highversion.JsonHttpResponseHandler;
import com.loopj.android.http.highversion.RequestParams;
import com.velvivo.R;
import com.velvivo.VelvivoApp;
import com.velvivo.dao.Contacts;
import com.velvivo.dao.Groups;
import com.velvivo.dao.Leave;
import com.velvivo.dao.LeaveRels;
import com.velvivo.dao.Student;
import com.velvivo.dao.StudentClass;
import com.velvivo.net.RestClient;
import com.velvivo.util.DateUtils;
import com.velvivo.util.ProgressDialogUtil;
import com.velvivo.util.db.LeaveDBHelper;
import com.velvivo.util.db.LessonDBHelper;
import com.velvivo.util.db.StudentClassDBHelper;
import com.velvivo.util.db.StudentDBHelper;
import com.velvivo.view.ActionBarView;
import com.velvivo.view.CustomToast;
import com.velvivo.view.dialog.ChoiceGroupsDialog;
import com.velvivo.view.dialog.WheelDatePickerDialog;
import com.velvivo.view.dialog.WheelDatePickerDialog.OnWheelDone;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONObject;

public class LeaveApplyActivity extends Activity {


    ProgressDialogUtil progressDialogUtil;
    private ActionBarView titleBar;
    private TextView teacherDisplay;
    private View selectGroupView;
    private List<Groups> selectedGroups = new ArrayList<>();
    private EditText remark;
    private TextView asker;
    private String remarkString;
    private View startTimeRl;
    private View endTimeRl;
    private TextView startTimeTV;
    private TextView endTimeTV;
    /**
     * Single Leave filled in place by onCreate, the reason toggles, the date pickers and
     * setSelectedGroup; commit sends exactly what it holds.
     */
    private Leave leave = new Leave();
    private Student student;
    /**
     * Set when commit had to open the teacher picker first, so DialogDone resubmits after a
     * choice; nothing resets it.
     */
    private boolean postFlag = false;
    private Date startDate;
    private Date endDate;
    /**
     * Zero means no lesson was given; any other value fixes the teacher list to that lesson's
     * teachers and locks the picker.
     */
    private long lessonId;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.leave_apply);
        student = (Student) getIntent().getSerializableExtra("student");
        // Times are locked only when both startDate and endDate arrive as extras; if either is
        // absent, both pickers are enabled.
        startDate = (Date) getIntent().getSerializableExtra("startDate");
        endDate = (Date) getIntent().getSerializableExtra("endDate");
        lessonId = getIntent().getLongExtra("lessonId", 0);
        leave.setOwner(VelvivoApp.getCurrentUser());
        leave.setCreateTime(new Date());
        // A new request always starts with status 0, the same value each LeaveRels gets in
        // setSelectedGroup.
        leave.setStatus(0);
        progressDialogUtil = new ProgressDialogUtil(this);
        initTitle();
        // Any exception thrown while wiring the views is only reported to analytics, so the screen
        // can stay open with some listeners never attached.
        try {
        initView();
        } catch (Exception e) {
        	AVAnalytics.onError(this, e.getMessage());
        }
    }

    private void initTitle() {
        titleBar = (ActionBarView) findViewById(R.id.title_bar);
        titleBar.setTitleText(R.string.ask_leave);
        titleBar.setLeft(R.drawable.back, R.string.leave_history);
        titleBar.setRightText(R.string.post);
        titleBar.setRightOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The remark is copied from the field only when Post is tapped, so the Leave
                // always carries the text as it stands at submit time.
                remarkString = remark.getText().toString();
                leave.setRemark(remarkString);
                commit();
            }
        });
        titleBar.setLeftOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });
    }
    
	@Override
	protected void onResume() {
		super.onResume();
		AVAnalytics.onResume(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		AVAnalytics.onPause(this);
	}

    private void initView() {
    	// Absence type starts at 1, the value the case option sets; the two listeners switch
    	// between 1 and 0 and restyle only when the value actually changes.
    	leave.setAbsentType(1);
        //请假原因
        final View caseReason = findViewById(R.id.case_reason);
        final View sickReason = findViewById(R.id.sick_reason);
        final ImageView caseIcon = (ImageView) findViewById(R.id.case_icon);
        final ImageView sickIcon = (ImageView) findViewById(R.id.sick_icon);
        final TextView caseText = (TextView) findViewById(R.id.case_text);
        final TextView sickText = (TextView) findViewById(R.id.sick_text);
        caseReason.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	if (leave.getAbsentType() != 1) {
            		leave.setAbsentType(1);
            		caseReason.setBackgroundResource(R.drawable.leave_reason_orange_bg);
            		caseIcon.setImageResource(R.drawable.leave_for_case_icon_white);
            		caseText.setTextColor(getResources().getColor(R.color.whites));
            		sickReason.setBackgroundResource(R.drawable.leave_reason_white_bg);
            		sickIcon.setImageResource(R.drawable.leave_for_sick_icon_gray);
            		sickText.setTextColor(getResources().getColor(R.color.title_text));
            	}
            }
        });
        sickReason.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	if (leave.getAbsentType() != 0) {
            		leave.setAbsentType(0);
            		caseReason.setBackgroundResource(R.drawable.leave_reason_white_bg);
            		caseIcon.setImageResource(R.drawable.leave_for_case_icon_gray);
            		caseText.setTextColor(getResources().getColor(R.color.title_text));
            		sickReason.setBackgroundResource(R.drawable.leave_reason_orange_bg);
            		sickIcon.setImageResource(R.drawable.leave_for_sick_icon_white);
            		sickText.setTextColor(getResources().getColor(R.color.whites));
            	}
            }
        });
		startTimeTV = (TextView) findViewById(R.id.start_time);
		endTimeTV = (TextView) findViewById(R.id.end_time);
		// When no dates were passed, the current time is only displayed; the Leave's times stay
		// null until a picker confirms, and commit checks for that.
		startTimeTV.setText(DateUtils.format(format, startDate == null ? new Date() : startDate));
		endTimeTV.setText(DateUtils.format(format, endDate == null ? new Date() : endDate));
    	if (startDate == null || endDate == null) {
			startTimeRl = findViewById(R.id.start_time_rl);
	    	startTimeRl.setOnClickListener(new View.OnClickListener() {
	    		@Override
	    		public void onClick(View v) {
	    			WheelDatePickerDialog d = new WheelDatePickerDialog(LeaveApplyActivity.this, R.style.listview_AlertDialog_style);
	    			d.setWheelDoneListener(new OnWheelDone() {
	    				@Override
	    				public void onConfirm(String date) {
	    					Date start = DateUtils.stringToDate(date, format);
	    					// A start later than an already chosen end is rejected with a toast;
	    					// an equal time is accepted.
	    					if (leave.getEndTime() != null && start.getTime() > leave.getEndTime().getTime()) {
	    						CustomToast.showToast(getApplicationContext(), "开始时间不能大于结束时间");
	    						return;
	    					}
	    					leave.setStartTime(start);
	    					startTimeTV.setText(DateUtils.format(format, start));
	    					startTimeTV.setTextColor(getResources().getColor(R.color.green_text));
	    				}
	    				@Override
	    				public void onCancel() {
	    				}
	    			});
	    			// The earliest selectable start is the moment the dialog opens, so past times
	    			// cannot be picked.
	    			d.setMinDate(new Date().getTime());
	    			d.setMinStep(15);
	    			d.setMinMins(0);
	    			d.setMaxMins(3);
	    			d.show();
	    		}
	    	});
			endTimeRl = findViewById(R.id.end_time_rl);
			endTimeRl.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
	    			WheelDatePickerDialog d = new WheelDatePickerDialog(LeaveApplyActivity.this, R.style.listview_AlertDialog_style);
	    			// The end picker's minimum follows the chosen start, or now if no start is set
	    			// yet.
	    			d.setMinDate(leave.getStartTime() == null ? new Date().getTime() : leave.getStartTime().getTime());
	    			d.setMinStep(15);
	    			d.setMinMins(0);
	    			d.setMaxMins(3);
	    			d.setWheelDoneListener(new OnWheelDone() {
	    				@Override
	    				public void onConfirm(String date) {
	    					Date start = DateUtils.stringToDate(date, format);
	    					// An end earlier than the chosen start is rejected; equal start and
	    					// end pass this check.
	    					if (leave.getStartTime() != null && start.getTime() < leave.getStartTime().getTime()) {
	    						CustomToast.showToast(getApplicationContext(), "结束时间不能小于开始时间");
	    						return;
	    					}
	    					leave.setEndTime(start);
	    					endTimeTV.setText(DateUtils.format(format, start));
	    					endTimeTV.setTextColor(getResources().getColor(R.color.green_text));
	    				}
	    				@Override
	    				public void onCancel() {
	    				}
	    			});
	    			d.show();
				}
	    	});
    	} else {
			startTimeTV.setTextColor(getResources().getColor(R.color.green_text));
			endTimeTV.setTextColor(getResources().getColor(R.color.green_text));
			leave.setStartTime(startDate);
			leave.setEndTime(endDate);
    	}
        remark = (EditText) findViewById(R.id.remark);
        asker = (TextView) findViewById(R.id.asker);
        asker.setText(student.getUserName());

        teacherDisplay = (TextView) findViewById(R.id.teacher_display);
        selectGroupView = findViewById(R.id.rl_select_group);
        selectGroupView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	// With a lesson the teachers were already preselected in initView, so the picker
            	// is refused.
            	if (lessonId != 0) {
            		CustomToast.showToast(getApplicationContext(), "已选定老师");
            		return;
            	} else {
	        		// The list is fetched only to test for emptiness; the dialog gets a fresh list
	        		// from a second call.
	        		List<Groups> groups= getBabysTeacher();
	        		if (groups == null || groups.size() <= 0) {
	        			CustomToast.showToast(getApplicationContext(), "抱歉未查询到老师，无法请假！");
	        			return;
	        		}
	                ChoiceGroupsDialog dialog = new ChoiceGroupsDialog(LeaveApplyActivity.this, R.style.listview_AlertDialog_style, new DialogDone(), selectedGroups, getBabysTeacher());
	                dialog.setTitle("选择老师");
	                dialog.show();
            	}
            }
        });
        // With a lesson, every teacher of that lesson is selected at once and written into the
        // Leave's relations.
        if (lessonId != 0) {
        	selectedGroups = getBabysTeacher();
        	setSelectedGroup();
        }
    }
    
    /**
     * Chooses the source by lessonId, then maps each Contacts to a Groups. The name gets the sort
     * letters in parentheses, e.g. user "Wang" with letters "W" becomes "Wang(W)". The id is the
     * unique id, and relationId is the age field, which holds the class id. An empty contact list
     * gives an empty result.
     */
    private List<Groups> getBabysTeacher() {
    	List<Contacts> contactses;
    	if (lessonId != 0) {
    		contactses = LessonDBHelper.getLessonTeachers(lessonId);
    	} else {
    		contactses = StudentDBHelper.getStudentTeachers(student.getUniqueId());
    	}
		List<Groups> gs = new ArrayList<Groups>();
		for (Contacts c : contactses) {
			Groups g = new Groups();
			g.setName(c.getUserName() + "(" + c.getSortLetters() + ")");
			g.setId(c.getUniqueId());
			g.setRelationId(String.valueOf(c.getAge())); // class id
			gs.add(g);
    	}
    	return gs;
    }
    
    /**
     * Rebuilds the relation list from scratch on every call, one LeaveRels per selected group, so
     * a new choice replaces the old relations rather than adding to them.
     */
    private void setSelectedGroup()
    {

        StringBuffer selectedNames = new StringBuffer();
        List<LeaveRels> status = new ArrayList<LeaveRels>();
        for (Groups g : selectedGroups) {
            selectedNames.append(g.getName()).append(",");
            LeaveRels as = new LeaveRels();
            // relationId must parse as an integer here, and again as a long below; a non-numeric
            // value throws NumberFormatException.
            as.setClassId(Integer.parseInt(g.getRelationId()));
            as.setTeacherId(g.getId().intValue());
            StudentClass sc = StudentClassDBHelper.getClass(Long.parseLong(g.getRelationId()));
            // If the class is not in the local database, schoolId is sent as 0.
            as.setSchoolId(sc == null ? 0 : sc.getSchoolId().intValue());
            as.setStatus(0);
            as.setOperateAuthId((int)VelvivoApp.getCurrentUserId());
            as.setStudentId(student.getUniqueId().intValue());
            as.setStudentName(student.getUserName());
            status.add(as);
        }
        // Trims the trailing separator, e.g. "A,B," becomes "A,B"; an empty selection leaves an
        // empty string.
        if (selectedNames.toString().endsWith(",")) {
            selectedNames.setLength(selectedNames.length() - 1);
        }

        teacherDisplay.setText(selectedNames.toString());
        teacherDisplay.setTextColor(getResources().getColor(R.color.green_text));
        leave.setRels(status);
    }

    /**
     * Used both to display times and to parse the picker's confirmed string, so the picker's
     * output must match this pattern or stringToDate will not read it.
     */
    private static final String format = "yyyy年MM月dd日 HH:mm";

    private void commit() {
        // Missing teachers open the picker instead of a toast; postFlag makes DialogDone call
        // commit again once a choice is confirmed.
        if (selectedGroups == null || selectedGroups.size() == 0) {
            selectGroupView.performClick();
            postFlag = true;
            return;
        }
        if (leave.getStartTime() == null) {
        	CustomToast.showToast(getApplicationContext(), "请选择请假开始时间");
        	startTimeRl.performClick();
        	return;
        }
        if (leave.getEndTime() == null) {
        	CustomToast.showToast(getApplicationContext(), "请选择请假结束时间");
        	endTimeRl.performClick();
        	return;
        }
        // Every server callback below stops this dialog, so it cannot stay on screen after a
        // reply.
        progressDialogUtil.startProgressDialog("正在发送");
        RequestParams p = new RequestParams();
        p.put("absentType", leave.getAbsentType());
        p.put("remark", leave.getRemark());
        p.put("startTimeLong", leave.getStartTime().getTime());
        p.put("endTimeLong", leave.getEndTime().getTime());
        // The index advances only in the schoolId key, so the four keys of one relation share an
        // index. For example, two relations give rels[0].studentId through rels[0].schoolId and
        // then rels[1].studentId through rels[1].schoolId.
        int i = 0;
        for (LeaveRels r : leave.getRels()) {
        	p.put("rels["+i+"].studentId", r.getStudentId());
        	p.put("rels["+i+"].teacherId", r.getTeacherId());
        	p.put("rels["+i+"].classId", r.getClassId());
        	p.put("rels["+i++ +"].schoolId", r.getSchoolId());
        }
        RestClient.post("leave", p, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
            	// The server's JSON reply, not the local Leave, is what gets stored and passed to
            	// the history screen.
            	Leave l = JSON.parseObject(response.toString(), Leave.class);
            	LeaveDBHelper.save(l);
            	// The history screen is notified only if a live instance exists; otherwise it
            	// relies on the saved row.
            	if (LeaveHistoryActivity.getInstance() != null) {
            		LeaveHistoryActivity.getInstance().notifyDataChange(l);
            	}
                CustomToast.showToast(getApplicationContext(), "请求已发出，请等待老师审批", 1);
                progressDialogUtil.stopProgressDialog();
				close();
            }
            
    		// Both failure overloads behave the same; the activity stays open with its data
    		// intact, so the user can tap Post again.
    		@Override
    		public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
    			CustomToast.showToast(getApplicationContext(), "发送失败，请检查网络或稍后再试", 1);
    			progressDialogUtil.stopProgressDialog();
    		}

    		@Override
    		public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
    			CustomToast.showToast(getApplicationContext(), "发送失败，请检查网络或稍后再试", 1);
    			progressDialogUtil.stopProgressDialog();
    		}
        });
    }

    /**
     * Receives the teacher picker's result; a confirmed non-empty choice updates the display and
     * relations and, if pending, resumes the submit.
     */
    class DialogDone implements ChoiceGroupsDialog.DialogDoneListener {
        @Override
        public void onDone(Object param) {
            // The dialog must hand back a List<Groups>; selectedGroups is replaced even when the
            // result turns out empty or null.
            selectedGroups = (List<Groups>) param;
            // An empty or null choice returns before setSelectedGroup, so the displayed names and
            // the Leave's relations stay as they were.
            if (selectedGroups == null || selectedGroups.size() <= 0) {
                return;
            }
            setSelectedGroup();
            if (postFlag) commit();
        }
        @Override
        public void onCancle() {
        }
    }

    @Override
    public void onBackPressed() {
        // Back is routed through close so it plays the same exit animation as the title bar
        // button.
        close();
    }

    private void close() {
        finish();
        // Called right after finish, so the fade and zoom transition is applied to leaving this
        // screen.
        overridePendingTransition(R.anim.fade_in, R.anim.zoomout);
    }
    
}

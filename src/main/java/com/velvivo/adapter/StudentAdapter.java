/*
 * Renders each student as a row with avatar, name, a focus button or a focused tip, and, for
 * focused students, one sub-row per class with a join button or a joined tip. Focus state and
 * class-join state are read from StudentDBHelper on each bind, so rows reflect the local database
 * at the time getView runs. Tapping focus posts to the server, records a Focus row locally,
 * rebinds the list and asks AboutMeFragment to reload its baby list. Tapping join posts the class
 * id and, on success, flips that sub-row and reloads group contacts.
 */
package com.velvivo.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.loopj.android.http.highversion.JsonHttpResponseHandler;
import com.loopj.android.http.highversion.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.velvivo.R;
import com.velvivo.cache.ContactsCache;
import com.velvivo.dao.Focus;
import com.velvivo.dao.Student;
import com.velvivo.dao.StudentClass;
import com.velvivo.fragment.AboutMeFragment;
import com.velvivo.net.RestClient;
import com.velvivo.task.CreateAVDefaultChatGroupTask;
import com.velvivo.task.InitUserInfo;
import com.velvivo.util.StringUtil;
import com.velvivo.util.db.FocusDBHelper;
import com.velvivo.util.db.StudentDBHelper;
import com.velvivo.view.CustomToast;
import com.velvivo.view.RoundImageView;

import java.util.Date;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 关注孩子adapter
 */
public class StudentAdapter extends BaseAdapter {
    private Context context;

    /**
     * The adapter holds the caller's list by reference, so both see the same entries; call
     * notifyDataSetChanged after changing it.
     */
    private List<Student> students;

    public StudentAdapter(Context context, List<Student> students) {
        this.students = students;
        this.context = context;
    }

    @Override
    public int getCount() {
        return students.size();
    }

    @Override
    public Object getItem(int position) {
        return students.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Student s = students.get(position);
        ViewHolder holder = null;
        // Row views are inflated once, and their children are cached in a ViewHolder stored as the
        // tag. Recycled rows reuse it, which is why each bind below sets the visibility of every
        // part again.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.dialog_focus_student_item, null);
            holder.avatar = (RoundImageView) convertView.findViewById(R.id.avatar);
            holder.name = (TextView) convertView.findViewById(R.id.name);
            holder.attention = (Button) convertView.findViewById(R.id.attention);
            holder.attentionTips = (TextView) convertView.findViewById(R.id.attention_tips);
            holder.schools = (LinearLayout) convertView.findViewById(R.id.schools);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // A picture name that StringUtil.isEmptyOrCharNull rejects falls back to the bundled
        // default avatar. Otherwise ImageLoader fetches the image asynchronously from a URL built
        // from that name.
        if (StringUtil.isEmptyOrCharNull(s.getPicture()))
            holder.avatar.setImageResource(R.drawable.default_login_avatar);
        else
            ImageLoader.getInstance().displayImage("http://image.example/" + s.getPicture(), holder.avatar);

        holder.name.setText(s.getUserName());
        //判断学生是否关注
        if (StudentDBHelper.isFocusStudent(s.getUniqueId())) {
            holder.attention.setVisibility(View.GONE);
            holder.attentionTips.setVisibility(View.VISIBLE);
        } else {
            holder.attention.setVisibility(View.VISIBLE);
            holder.attentionTips.setVisibility(View.GONE);
            // Copied to a final local holding the row's views.
            final ViewHolder focusHolder = holder;
            holder.attention.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    RestClient.post("/baby/focus/" + s.getUniqueId(), new JsonHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                            // The Focus row records that the current user, from
                            // ContactsCache.getSelf, follows this student, with type 0 and the
                            // current time. It is written before the rebind below so that the
                            // rebind reads the updated database.
                            Focus f = new Focus();
                            f.setFocusUserId(s.getUniqueId());
                            f.setFocusUserName(s.getUserName());
                            f.setTimestamp(new Date());
                            f.setType(0);
                            f.setUserId(ContactsCache.getSelf().getUniqueId());
                            f.setUserName(ContactsCache.getSelf().getUserName());
                            FocusDBHelper.insertOrUpdateFocus(f);
                            // Rebinding lets getView show the button state and class rows for
                            // whichever student each visible row now holds.
                            StudentAdapter.this.notifyDataSetChanged();
                            // The list refresh is skipped when AboutMeFragment.getInstance()
                            // returns null.
                            if (AboutMeFragment.getInstance() != null)
                                AboutMeFragment.getInstance().initBabyList();
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                            // Nothing is written locally on failure, so the row keeps its focus
                            // button.
                            CustomToast.showToast(context, "出错了，请稍后再试");
                        }
                    });
                }
            });
        }

        //判断学生是否加入班级
        if (s.getStudentClass() == null || s.getStudentClass().size() == 0 || !StudentDBHelper.isFocusStudent(s.getUniqueId())) {
            // Class rows are hidden when the student has no classes or isn't focused, so joining
            // is offered only after focusing.
            holder.schools.setVisibility(View.GONE);
        } else {
            holder.schools.setVisibility(View.VISIBLE);
            // Clears the class rows added for whichever student this recycled row showed before;
            // without this, rows would pile up on every bind.
            holder.schools.removeAllViews();
            for (int i = 0; i < s.getStudentClass().size(); i++) {
                final StudentClass sc = s.getStudentClass().get(i);
                View v = LayoutInflater.from(context).inflate(R.layout.dialog_focus_student_school_item, null);
                TextView schoolName = (TextView) v.findViewById(R.id.school_name);
                final TextView joinTips = (TextView) v.findViewById(R.id.join_tips);
                final Button join = (Button) v.findViewById(R.id.join);
                View line = v.findViewById(R.id.line);
                // The label joins the school's short name and the class name with no separator.
                schoolName.setText(sc.getSchool().getSimpleName() + sc.getClassName());
                if (StudentDBHelper.isJoinClass(sc.getClassId())) {
                    joinTips.setVisibility(View.VISIBLE);
                    join.setVisibility(View.GONE);
                } else {
                    joinTips.setVisibility(View.GONE);
                    join.setVisibility(View.VISIBLE);
                    join.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            RequestParams p = new RequestParams();
                            // The class id goes in the clazzIds form field of the join request.
                            p.put("clazzIds", sc.getClassId());
                            RestClient.post("baby/enter/clazz", p, new JsonHttpResponseHandler() {
                                @Override
                                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                                    CustomToast.showToast(context, "成功加入班级");
                                    join.setVisibility(View.GONE);
                                    joinTips.setVisibility(View.VISIBLE);
                                    new InitUserInfo().initGroupContacts();
                                }

                                @Override
                                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                                    // A 200 status that still reaches onFailure counts as a
                                    // successful join. The sub-row flips and group contacts
                                    // reload, and this path also runs
                                    // CreateAVDefaultChatGroupTask, which onSuccess does not. Any
                                    // other status only shows the error toast.
                                    if (statusCode == 200) {
                                        join.setVisibility(View.GONE);
                                        joinTips.setVisibility(View.VISIBLE);
                                        new InitUserInfo().initGroupContacts();
                                        new CreateAVDefaultChatGroupTask().execute();
                                    } else {
                                        CustomToast.showToast(context, "出错了，请稍后再试");
                                    }
                                }
                            });
                        }
                    });
                }
                // The divider under a class sub-row is hidden only on the last one. With three
                // classes, rows 0 and 1 show it and row 2 does not.
                if (i == s.getStudentClass().size() - 1) {
                    line.setVisibility(View.GONE);
                } else {
                    line.setVisibility(View.VISIBLE);
                }
                holder.schools.addView(v);
            }
        }

        return convertView;
    }

    /**
     * Caches a row's child views so findViewById runs once per inflated row.
     */
    class ViewHolder {
        RoundImageView avatar;
        TextView name;
        Button attention;
        LinearLayout schools;
        TextView attentionTips;
    }

}

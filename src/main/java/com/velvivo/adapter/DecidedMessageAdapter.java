/*
 * Displays DecidedMessage records as list rows and sends a tap on a row's action button to a
 * confirm or merge screen. getView reuses rows through a ViewHolder kept as the view's tag. It
 * then sets the background, text and button style from the message's read flag and integer status.
 * Status 0 and 1 get a green button wired to handleClick, while -1 and any other value get a gray
 * label with no listener. handleClick marks the message read, persists it, updates the
 * NotificationsActivity instance if one exists, and starts the next activity.
 */
package com.velvivo.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.velvivo.R;
import com.velvivo.activity.DecidedMessageConfirmActivity;
import com.velvivo.activity.MergeStudentActivity;
import com.velvivo.activity.NotificationsActivity;
import com.velvivo.dao.DecidedMessage;
import com.velvivo.util.db.DecidedMessageDBHelper;
import com.velvivo.view.RoundImageView;

import java.util.List;

public class DecidedMessageAdapter extends BaseAdapter {
    private List<DecidedMessage> messages;
    private Context context;
    /**
     * The three placeholders are filled in order with the undecided student's user name, the
     * school name and the class name; a null argument is rendered by %s as the text "null".
     */
    private static final String DECIDED_MESSAGE_FORMAT = "您和学生%s的信息在%s机构%s登记，请确认";

    /**
     * The list is kept by reference, not copied, so getData returns the same list the caller
     * passed in.
     */
    public DecidedMessageAdapter(List<DecidedMessage> notifications, Context context) {
        this.messages = notifications;
        this.context = context;

    }

    public List<DecidedMessage> getData() {
        return this.messages;
    }

    @Override
    public int getCount() {
        return this.messages.size();
    }

    @Override
    public Object getItem(int position) {
        return this.messages.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so it does not follow a message if the list is reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final DecidedMessage message = messages.get(position);
        ViewHolder viewHolder = null;
        if (convertView == null) {
            viewHolder = new ViewHolder();
            // Inflating with a null parent means layout params declared on the layout's root
            // element are not applied.
            convertView = LayoutInflater.from(context).inflate(R.layout.decided_message_item, null);
            viewHolder.join = (TextView) convertView.findViewById(R.id.join);
            viewHolder.avatar = (RoundImageView) convertView.findViewById(R.id.avatar);

            viewHolder.name = (TextView) convertView.findViewById(R.id.name);
            viewHolder.content = (TextView) convertView.findViewById(R.id.content);
            viewHolder.parent = convertView.findViewById(R.id.parent);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        // Unread messages are highlighted green unless their status is 2, so a status-2 message
        // stays white even when unread. Both branches set a background because a recycled row
        // still carries the previous row's background.
        if (!message.getRead() && message.getStatus() != 2) {
            viewHolder.parent.setBackgroundResource(R.drawable.selector_green_to_green);
        } else {
            viewHolder.parent.setBackgroundResource(R.drawable.selector_white_to_gray);
        }
        viewHolder.name.setText("示例应用");
        ImageLoader.getInstance().displayImage("drawable://2130837706", viewHolder.avatar);
        // Without an undecided student the text is cleared, so a recycled row does not keep
        // another message's text.
        if (message.getUndecidedStudent() != null) {
            viewHolder.content.setText(String.format(DECIDED_MESSAGE_FORMAT, message.getUndecidedStudent().getUserName(), message.getSchoolName(),
                    message.getClassName()));
        } else {
            viewHolder.content.setText("");
        }

        // The listener is cleared first so that a row reused from a status 0 or 1 message keeps no
        // click handler in the -1 and other branches.
        viewHolder.join.setOnClickListener(null);
        // Status mapping: 0 shows the accept string, 1 shows the merge label, -1 shows the refused
        // label, and any other value shows the confirmed label. Only 0 and 1 are clickable.
        if (message.getStatus() == 0) {
            viewHolder.join.setText(R.string.accept);
            viewHolder.join.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            viewHolder.join.setTextColor(context.getResources().getColor(R.color.whites));
            viewHolder.join.setBackgroundResource(R.drawable.btn_selector_green);
            viewHolder.join.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    handleClick(message);
                }
            });
        } else if (message.getStatus() == 1) {
            viewHolder.join.setText("合并");
            viewHolder.join.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            viewHolder.join.setTextColor(context.getResources().getColor(R.color.whites));
            viewHolder.join.setBackgroundResource(R.drawable.btn_selector_green);
            viewHolder.join.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    handleClick(message);
                }
            });
        } else if (message.getStatus() == -1) {
            viewHolder.join.setText("已拒绝");
            viewHolder.join.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
            viewHolder.join.setTextColor(context.getResources().getColor(R.color.gray_font));
            // setBackgroundColor replaces the green drawable that a recycled row may still have
            // from a clickable status.
            viewHolder.join.setBackgroundColor(context.getResources().getColor(R.color.transparent));
        } else {
            viewHolder.join.setText("已确认");
            viewHolder.join.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
            viewHolder.join.setTextColor(context.getResources().getColor(R.color.gray_font));
            viewHolder.join.setBackgroundColor(context.getResources().getColor(R.color.transparent));
        }

        return convertView;
    }

    class ViewHolder {

        TextView join;
        TextView name;
        TextView content;
        RoundImageView avatar;
        TextView time;
        View parent;
    }

    /**
     * The read flag is written to the database only when it changes from unread to read, so
     * repeated taps cause no further writes.
     */
    public void handleClick(DecidedMessage message) {
        if (!message.getRead()) {
            message.setRead(true);
            DecidedMessageDBHelper.insertOrUpdate(message);
        }

        // getInstance can return null, so the notifications screen is updated only when an
        // instance is available.
        if (NotificationsActivity.getInstance() != null) {
            NotificationsActivity.getInstance().updateDecidedMessage(message);
        }

        // The merge screen opens only for status 1 with at least one same-name student. Status 0,
        // and status 1 with a null or empty list, open the confirm screen. Both paths pass the
        // message as the "message" extra, and context must be an Activity because it is cast to
        // start the transition animation.
        if (message.getStatus() == 1 && message.getSameNameStudents() != null && message.getSameNameStudents().size() > 0) {
            Intent i = new Intent(context, MergeStudentActivity.class);
            i.putExtra("message", message);
            context.startActivity(i);
            ((Activity) context).overridePendingTransition(R.anim.zoomin, R.anim.fade_out);

        } else {
            Intent i = new Intent(context, DecidedMessageConfirmActivity.class);
            i.putExtra("message", message);
            context.startActivity(i);
            ((Activity) context).overridePendingTransition(R.anim.zoomin, R.anim.fade_out);
        }
    }

}

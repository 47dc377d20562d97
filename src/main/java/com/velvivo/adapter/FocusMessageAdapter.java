/*
 * Shows like and reply notifications for the current user. The constructor loads the user's
 * FocusMessage rows with status 0 from the local database, newest reply first. It then starts a
 * server request and marks the loaded rows as status 1 in a single transaction. The request
 * callback inserts server items not already stored, keyed by user, reply id and like flag, and
 * saves the current time as the next postTime. It never changes data or calls
 * notifyDataSetChanged. getView builds each row with blue name spans and either the content text
 * or a like icon.
 */
package com.velvivo.adapter;

import android.content.Context;
import android.database.DataSetObserver;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.loopj.android.http.highversion.JsonHttpResponseHandler;
import com.loopj.android.http.highversion.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.velvivo.R;
import com.velvivo.VelvivoApp;
import com.velvivo.dao.FocusMessage;
import com.velvivo.dao.FocusMessageDao;
import com.velvivo.net.RestClient;
import com.velvivo.util.DateUtils;
import com.velvivo.util.PreferencesUtil;
import com.velvivo.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 点赞，回复适配器
 *
 */
public class FocusMessageAdapter extends BaseAdapter {

    /**
     * Replaced in the constructor by the query result, and later possibly by setData.
     */
    private List<FocusMessage> data = new ArrayList<>();
    private Context context;
    private FocusMessageDao fmDao = null;

    public FocusMessageAdapter(Context context) {
        this.context = context;
        fmDao = VelvivoApp.getInstance().getDaoSession().getFocusMessageDao();

        //获取数据库中现有的数据
        data = fmDao.queryBuilder().
                where(FocusMessageDao.Properties.MemberOf.eq(VelvivoApp.getCurrentUser()), FocusMessageDao.Properties.Status.eq(0)).
                orderDesc(FocusMessageDao.Properties.ReplyTime).list();


        // Started before the rows are marked read. Its results go only to the database, not into
        // data.
        getServerData();
        FocusMessageDao dao = VelvivoApp.getInstance().getDaoSession().getFocusMessageDao();
        // These are the same objects held in data, so the shown rows also carry status 1 in
        // memory. updateInTx writes them all in one transaction, and they will not match the
        // status-0 query next time.
        for (FocusMessage m : data) {
            m.setStatus(1);//将已阅读状态设置为已读
        }
        dao.updateInTx(data);
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return data.get(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        final FocusMessage focusMessage = data.get(position);
        ViewHolder viewHolder = null;

        if (convertView == null) {
            viewHolder = new ViewHolder();
            // Passing parent with false applies the parent's layout params without attaching the
            // row, which the adapter's caller does itself.
            convertView = LayoutInflater.from(context).inflate(R.layout.activity_focus_message_item, parent, false);

            // 头像
            viewHolder.userIcon = (ImageView) convertView.findViewById(R.id.post_usericon);
            // 昵称
            viewHolder.username = (TextView) convertView.findViewById(R.id.post_username);
            //帖子正文
            viewHolder.content = (TextView) convertView.findViewById(R.id.post_content);
            viewHolder.fromTime = (TextView) convertView.findViewById(R.id.post_time);
            // 关系
            viewHolder.relationText = (TextView) convertView.findViewById(R.id.relation_text);

            viewHolder.relationImage = (ImageView) convertView.findViewById(R.id.relation_image);

            viewHolder.contentLike = (ImageView) convertView.findViewById(R.id.content_like);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // An empty icon value falls back to the default avatar; otherwise the stored value is
        // treated as a path under the image host.
        if (StringUtil.isEmpty(focusMessage.getReplyUserIcon())) {
            viewHolder.userIcon.setImageResource(R.drawable.avatar_default);
        } else {
            String fromUserIcon = "http://image.example/" + focusMessage.getReplyUserIcon();
            ImageLoader.getInstance().displayImage(fromUserIcon, viewHolder.userIcon);
        }


        // Builds "A回复B" when there is an at-user, or just "A" otherwise. Lengths stay 0 for null
        // names. Example: reply user "Tom" and at-user "Amy" give "Tom回复Amy", with spans 0–3 and
        // 5–8. The +2 skips the two characters of "回复".
        StringBuilder userNames = new StringBuilder();
        int fromUserNameLength = 0;
        int atUserNameLength = 0;

        if (!StringUtil.isEmpty(focusMessage.getAtUsername())) {
            userNames.append(focusMessage.getReplyUsername()).append("回复").append(focusMessage.getAtUsername());
        } else {
            userNames.append(focusMessage.getReplyUsername());
        }
        if (focusMessage.getReplyUsername() != null) {
            fromUserNameLength = focusMessage.getReplyUsername().length();
        }
        if (focusMessage.getAtUsername() != null) {
            atUserNameLength = focusMessage.getAtUsername().length();
        }
        SpannableStringBuilder spannable = new SpannableStringBuilder(userNames.toString());

        // Two separate span objects are needed because setting the same span instance a second
        // time moves it instead of adding a second range.
        ForegroundColorSpan span = new ForegroundColorSpan(context.getResources().getColor(R.color.blue_font));
        if (!StringUtil.isEmpty(focusMessage.getAtUsername())) {
            ForegroundColorSpan span2 = new ForegroundColorSpan(context.getResources().getColor(R.color.blue_font));
            spannable.setSpan(span2, fromUserNameLength + 2, fromUserNameLength + 2 + atUserNameLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        spannable.setSpan(span, 0, fromUserNameLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        viewHolder.username.setText(spannable);

        // getReplyTime must be non-null here, since getTime is called on it directly.
        viewHolder.fromTime.setText(DateUtils.toDisplayTime24(focusMessage.getReplyTime().getTime()));

        viewHolder.content.setText(focusMessage.getContent());

        // Like rows hide the text and show the like icon. Both visibilities are set in each branch
        // because a recycled row may hold the opposite state.
        if (focusMessage.getIsLike()) {
            viewHolder.content.setVisibility(View.GONE);
            viewHolder.contentLike.setVisibility(View.VISIBLE);
        } else {
            viewHolder.content.setVisibility(View.VISIBLE);
            viewHolder.contentLike.setVisibility(View.GONE);
            viewHolder.content.setText(focusMessage.getContent());
        }

        return convertView;
    }

    class ViewHolder {

        ImageView userIcon;
        TextView fromTime;
        TextView username;
        TextView content;
        TextView relationText;
        ImageView relationImage;
        ImageView contentLike;
    }

    public List<FocusMessage> getData() {
        return this.data;
    }

    /**
     * Only swaps the reference; the caller must call notifyDataSetChanged for the list to redraw.
     */
    public void setData(List<FocusMessage> data) {
        this.data = data;
    }

    private void getServerData() {
        // postTime is the fetch time saved by the last successful response, so the server is asked
        // for messages after that moment.
        String postTime = PreferencesUtil.getString(context, "focus_message_posttime");
        RequestParams params = new RequestParams("postTime", postTime);
        RestClient.get("/focus/message", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                // Only a 200 status is processed; any other success code leaves the database and
                // timestamp unchanged.
                switch (statusCode) {
                    case 200:
                        // After the loop, the current device time is saved as the next postTime
                        // even if some elements failed to parse.
                        for (int n = 0; n < response.length(); n++) {
                            try {
                                JSONObject jo = response.getJSONObject(n);
                                FocusMessage fm = JSON.parseObject(jo.toString(), FocusMessage.class);
                                // An item counts as already stored when user, reply id and like
                                // flag all match. Matching items are skipped, so local status
                                // changes are not overwritten.
                                FocusMessage t = fmDao.queryBuilder().
                                        where(FocusMessageDao.Properties.MemberOf.eq(VelvivoApp.getCurrentUser()),
                                                FocusMessageDao.Properties.ReplyId.eq(fm.getReplyId()),
                                                FocusMessageDao.Properties.IsLike.eq(fm.getIsLike())).unique();
                                if (t == null) {
                                    fmDao.insertOrReplace(fm);
                                }

                            } catch (JSONException e) {
                                // A malformed element is skipped and the loop continues with the
                                // next one.
                                e.printStackTrace();
                            }
                        }
                        // 更新时间戳
                        PreferencesUtil.putString(context, "focus_message_posttime", String.valueOf(System.currentTimeMillis()));
                        break;
                    default:
                        break;
                }
            }

            // Failures are ignored and the timestamp is not advanced, so the next fetch repeats
            // the same postTime.
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
            }
        });
    }
    
    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        // A null observer is ignored instead of passed on, because the base observable rejects
        // null with an IllegalArgumentException.
        if (observer != null) {
            super.unregisterDataSetObserver(observer);
        }
    }
}

/*
 * Fills list rows for activity posts (IndexShow) from an in-memory list, binding each row's
 * widgets through a ViewHolder stored as the row's tag. getView inflates or reuses a row and hands
 * it, with its item, to displayView. displayView prefers names and avatars from ContactsCache and
 * falls back to the post's own fields, sizes the image grid by attachment count, and builds a
 * participant avatar grid from a JSON field. refreshOneItem reuses displayView to redraw one
 * visible row of the ListView given at construction. Content taps go to the ItemClick callback;
 * participant taps open UserInfoActivity.
 */
package com.velvivo.adapter.show;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.avos.avoscloud.AVAnalytics;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.velvivo.R;
import com.velvivo.VelvivoApp;
import com.velvivo.activity.UserInfoActivity;
import com.velvivo.adapter.photoview.ImageGridAdapter;
import com.velvivo.bean.IndexUserInfo;
import com.velvivo.cache.ContactsCache;
import com.velvivo.dao.Contacts;
import com.velvivo.dao.DaoSession;
import com.velvivo.dao.Groups;
import com.velvivo.dao.IndexShow;
import com.velvivo.dao.IndexShowAttachment;
import com.velvivo.util.DateUtils;
import com.velvivo.util.DensityUtil;
import com.velvivo.util.GroupQueryUtil;
import com.velvivo.util.StringUtil;
import com.velvivo.util.db.IndexShowDBHelper;
import com.velvivo.view.NoScrollGridView;
import com.velvivo.view.TouchInterceptGridView;
import com.velvivo.view.dialog.NoTitleDialog;

import java.util.ArrayList;
import java.util.List;

public class ShowListTopAdapter extends BaseAdapter {

    /**
     * Filled with the initiator's display name and the initiation time formatted by
     * DateUtils.toDisplayTime24.
     */
    private static final String WORK_INVITIATE_FORMAT = "发起人:%s    %s";
    /**
     * Filled with the number of parsed participants.
     */
    private static final String WORK_PARTICIPANTS_FORMAT = "共有%s个人在活动中发布了内容";
    private DaoSession daoSession;
    private Context context;
    /**
     * Used only by refreshOneItem to find the on-screen child for a position.
     */
    private ListView listView;
    /**
     * Read once at construction, so a later account switch is not seen; compared with each post's
     * author to decide the unread marker.
     */
    private int userid;
    private List<Groups> myGroups;
    /**
     * Starts empty so getCount returns 0 before setData is called.
     */
    private List<IndexShow> data = new ArrayList<IndexShow>();
    /**
     * May stay null; the content click handler checks before calling it.
     */
    ItemClick click;

    public void setItemClick(ItemClick click) {
        this.click = click;
    }

    /**
     * The context must be an Activity, because it is cast to Activity here and again when starting
     * UserInfoActivity; any other Context throws ClassCastException.
     */
    public ShowListTopAdapter(Context context, ListView listView, View baseView) {
        super();
        this.context = context;
        this.listView = listView;
        daoSession = VelvivoApp.getInstance().getDaoSession();
        userid = (int) VelvivoApp.getCurrentUserId();
        myGroups = GroupQueryUtil.getMyGroups();

        DisplayMetrics metric = new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(metric);
    }

    /**
     * @return the data
     */
    public List<IndexShow> getData() {
        return data;
    }

    /**
     * @param data the data to set
     */
    public void setData(List<IndexShow> data) {
        // Stores the caller's list reference as given, so later changes to that list show up here;
        // it must not be null because getCount calls size on it, and the caller must still notify
        // the adapter.
        this.data = data;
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
        // Row ids are the posts' own ids, not their positions.
        return data.get(position).getId();
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        final IndexShow show = data.get(position);
        ViewHolder vh;

        if (convertView == null) {
            vh = new ViewHolder();
            // Inflating against the parent without attaching lets the row take its layout params
            // from the ListView.
            convertView = LayoutInflater.from(context).inflate(R.layout.show_top_list_item, parent, false);
            vh.userIcon = (ImageView) convertView.findViewById(R.id.post_usericon);
            vh.title = (TextView) convertView.findViewById(R.id.post_title);
            vh.postUsername = (TextView) convertView.findViewById(R.id.post_username);
            vh.content = (TextView) convertView.findViewById(R.id.post_content);
            vh.postTime = (TextView) convertView.findViewById(R.id.post_time);
            vh.likeCount = (TextView) convertView.findViewById(R.id.tv_like_count);
            vh.replyCount = (TextView) convertView.findViewById(R.id.tv_reply_count);
            vh.gridView = (TouchInterceptGridView) convertView.findViewById(R.id.image_grid_view);
            vh.postGroupNames = (TextView) convertView.findViewById(R.id.post_groups);
            vh.rlLink = convertView.findViewById(R.id.rl_link);
            vh.linkTitleTv = (TextView) convertView.findViewById(R.id.link_title);
            vh.initiateUserName = (TextView) convertView.findViewById(R.id.initiate_username);
            vh.participantsCount = (TextView) convertView.findViewById(R.id.participants_tv);
            vh.participantsGridView = (NoScrollGridView) convertView.findViewById(R.id.participants_gv);
            vh.IvUnread = (ImageView) convertView.findViewById(R.id.show_new);
            vh.repost = convertView.findViewById(R.id.repost_rl);
            // The tag is how both the reuse branch below and refreshOneItem recover the holder.
            convertView.setTag(vh);
        } else {
            vh = (ViewHolder) convertView.getTag();
        }
        // Any exception while binding is reported to AVAnalytics with its message and then
        // swallowed, so the row is still returned with whatever fields were set before the
        // failure.
        try {
            displayView(vh, show);
        } catch (Exception e) {
            AVAnalytics.onError(context, e.getMessage());
        }

        return convertView;
    }

    public void displayView(ViewHolder vh, final IndexShow show) {

        String relationShow;
        // Initiator label: the relation name from the contacts cache, keyed by the initiator's
        // auth id, or the name stored on the post when the contact is not cached.
        Contacts c = ContactsCache.get(show.getInitiatorAuthId().intValue());
        if (c != null) {
            relationShow = c.getRelationShow();
        } else {
            relationShow = show.getInitiatorName();
        }
        //是否有发送失败
        if (show.getStatus() == 2
                || IndexShowDBHelper.getSendFailedShow(show.getMainBabyshowId()).size() > 0) {
            // Visibility is set on both branches because recycled rows keep the previous item's
            // state.
            vh.repost.setVisibility(View.VISIBLE);
        } else {
            vh.repost.setVisibility(View.GONE);
        }


        String text = String.format(WORK_INVITIATE_FORMAT, relationShow,
                DateUtils.toDisplayTime24(show.getInitiateTime().getTime()));
        vh.initiateUserName.setText(text);
        String imageUrl;
        // The avatar chosen here is replaced further down by the contact-based choice, which
        // decides what finally shows.
        if (!StringUtil.isEmpty(show.getPostUsericon())) {
            imageUrl = "http://images.example/" + show.getPostUsericon();
            ImageLoader.getInstance().displayImage(imageUrl, vh.userIcon);
        } else {
            vh.userIcon.setImageResource(R.drawable.avatar_default);
        }
        vh.title.setText("主题:" + show.getTitle());

        if (StringUtil.isEmptyOrCharNull(show.getContent())) {
            vh.content.setVisibility(View.GONE);
        } else {
            vh.content.setVisibility(View.VISIBLE);
            vh.content.setText(show.getContent());
        }

        if (StringUtil.isEmptyOrCharNull(show.getContent())) {
            vh.content.setVisibility(View.GONE);
        } else {
            vh.content.setVisibility(View.VISIBLE);

            String content = show.getContent();
            // Long text is cut to its first 200 characters plus "...", so 250 characters display
            // as 203.
            if (content.length() > 200) {
                content = content.substring(0, 200) + "...";
            }
            vh.content.setText(content);
        }
        vh.content.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View view) {
                //复制
                NoTitleDialog dialog = new NoTitleDialog(context, R.style.listview_AlertDialog_style);
                dialog.setDialogCopyStr("复制活动内容");
                dialog.setContent(show.getContent());
                dialog.show();
                // Returning false leaves the long press unconsumed.
                return false;
            }
        });

        vh.content.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (click != null) {
                    // Passes the post's id, not the row position, so the callback does not depend
                    // on list order.
                    click.onItemClick(show.getId());
                }
            }
        });

        // Author name and avatar: the cached contact's relation name and picture win, otherwise
        // the post's stored name and icon; the image host prefix is added to either.
        Contacts newest = ContactsCache.get(show.getPostUserid().intValue());
        if (newest != null) {
            vh.postUsername.setText(newest.getRelationShow());
            imageUrl = newest.getPicture();
        } else {
            vh.postUsername.setText(show.getPostUsername());
            imageUrl = show.getPostUsericon();
        }

        if (!StringUtil.isEmptyOrCharNull(imageUrl)) {
            ImageLoader.getInstance().displayImage("http://images.example/" + imageUrl, vh.userIcon);
        } else {
            vh.userIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.avatar_default));
        }

        vh.postTime.setText(DateUtils.toDisplayTime24(show.getPostTime().getTime()));
        vh.likeCount.setText(String.valueOf(show.getLikeCount()));

        if (!StringUtil.isEmptyOrCharNull(show.getInitiateGroupNames())) {
            StringBuilder sb = new StringBuilder();
            sb.append("来自").append(show.getInitiateGroupNames());
            vh.postGroupNames.setText(sb.toString());
        } else {
            // Cleared explicitly so a recycled row does not show another post's group names.
            vh.postGroupNames.setText("");
        }

        if (show.getIndexShowAttachmentList() != null
                && show.getIndexShowAttachmentList().size() > 0) {
            int imageSize = show.getIndexShowAttachmentList().size();
            // Columns by count: 1, 2 or 3 images use that many columns, exactly 4 uses 2 (a 2×2
            // block), and 5 or more use 3.
            int columnNum = (imageSize < 4 ? imageSize : (imageSize == 4 ? 2 : 3));
            vh.gridView.setNumColumns(columnNum);
            if (columnNum == 2) {
                // Integer division first: a 1080-pixel screen gives 1080 / 3 = 360, times 2 = 720
                // pixels.
                int gridviewWidth = DensityUtil.getWidthPixels(context) / 3 * 2;
                vh.gridView.setLayoutParams(new LinearLayout.LayoutParams(gridviewWidth, LinearLayout.LayoutParams.WRAP_CONTENT));
            } else {
                vh.gridView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            }

            List<IndexShowAttachment> attachments = show.getIndexShowAttachmentList();
            String[] previewUrls = new String[attachments.size()];

            // Status 0 posts get the image host prefix on each preview path; for any other status
            // the preview URLs are used exactly as stored.
            if (show.getStatus() == 0) {
                for (int i = 0; i < attachments.size(); i++) {
                    previewUrls[i] = "http://images.example/" + attachments.get(i).getPreviewUrl();
                }
            } else {
                for (int i = 0; i < attachments.size(); i++) {
                    previewUrls[i] = attachments.get(i).getPreviewUrl();
                }
            }

            vh.gridView.setVisibility(View.VISIBLE);
            // A new ImageGridAdapter is built on every bind, so the grid always matches the
            // current item.
            vh.gridView.setAdapter(new ImageGridAdapter(previewUrls, context));

        } else {
            vh.gridView.setVisibility(View.GONE);
        }

        if (show.getIndexShare() != null) {
            vh.rlLink.setVisibility(View.VISIBLE);
            vh.linkTitleTv.setText(show.getIndexShare().getTitle());
        } else {
            vh.rlLink.setVisibility(View.GONE);
        }

        vh.likeCount.setText(String.valueOf(show.getLikeCount()));
        vh.replyCount.setText(String.valueOf(show.getReplyCount()));
        // The unread marker is hidden for the current user's own posts, and when the unread time
        // is at or after the post time; with unread time 1000 and post time 900 it is hidden, and
        // with no unread time it shows.
        if (show.getPostUserid().intValue() == userid) {
            vh.IvUnread.setVisibility(View.GONE);
        } else if (show.getUnreadTime() != null && show.getUnreadTime() >= show.getPostTime().getTime()) {
            vh.IvUnread.setVisibility(View.GONE);
        } else {
            vh.IvUnread.setVisibility(View.VISIBLE);
        }
        String participantsJson = show.getParticipants();
        // Participants are parsed from the JSON string on every bind, and the count text is the
        // size of the parsed list.
        final List<IndexUserInfo> participantsInfo = JSON.parseArray(participantsJson, IndexUserInfo.class);
        String participantsCount = String.format(WORK_PARTICIPANTS_FORMAT, participantsInfo.size());

        vh.participantsCount.setText(participantsCount);
        List<String> participantsIcons = new ArrayList<>();
        // Icons are added in the same order as participantsInfo, so a grid position indexes
        // straight into that list in the click listener below.
        for (IndexUserInfo indexUserInfo : participantsInfo) {
            Contacts cp = ContactsCache.get(indexUserInfo.getId());
            if (cp != null) {
                participantsIcons.add(cp.getPicture());
            } else {
                participantsIcons.add(indexUserInfo.getIcon());
            }
        }
        vh.participantsGridView.setAdapter(new ParticipantsGridAdapter(participantsIcons.toArray(new String[participantsIcons.size()]), context));
        vh.participantsGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                startUserInfoActivity(participantsInfo.get(position).getId());
            }
        });
        vh.participantsGridView.setOnTouchInvalidPositionListener(new NoScrollGridView.OnTouchInvalidPositionListener() {

            @Override
            public boolean onTouchInvalidPosition(int motionEvent) {
                // Always returns false for touches that land outside any grid item.
                return false;
            }
        });
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        // A null observer is ignored instead of being passed on to BaseAdapter.
        if (observer != null) {
            super.unregisterDataSetObserver(observer);
        }
    }

    /**
     * One instance per inflated row, kept as that row's tag and reused whenever the row is
     * recycled.
     */
    public class ViewHolder {
        public View repost;
        public ImageView userIcon;
        public TextView title;
        public TextView postUsername;
        public TextView content;
        public TextView postTime;
        public TextView likeCount;
        public TextView replyCount;
        public TouchInterceptGridView gridView;
        public TextView postGroupNames;
        public View rlLink;
        public TextView linkTitleTv;
        public TextView initiateUserName;
        public TextView participantsCount;
        public NoScrollGridView participantsGridView;
        public ImageView IvUnread;
    }

    private void startUserInfoActivity(long userId) {
        Intent i = new Intent(context, UserInfoActivity.class);
        // The id is passed as a long under the key "userid".
        i.putExtra("userid", userId);
        ((Activity) context).startActivity(i);
        ((Activity) context).overridePendingTransition(R.anim.zoomin, R.anim.fade_out);
    }

    /**
     * Receives the id of the post whose content was tapped.
     */
    public interface ItemClick {
        public void onItemClick(long id);
    }

    //更新单条
    public void refreshOneItem(int position,IndexShow show){

        // Only rows currently on screen are redrawn; off-screen positions are left for getView,
        // and the child index is the position minus the first visible one, so first visible 5 and
        // position 7 give child 2. The passed show is not written into data, so the caller must
        // update the list for the change to survive scrolling.
        int firstVisiblePosition = listView.getFirstVisiblePosition();
        int lastVisiblePosition = listView.getLastVisiblePosition();
        if (position >= firstVisiblePosition && position <= lastVisiblePosition) {
            View view = listView.getChildAt(position - firstVisiblePosition);
            // Skips children whose tag is not a ViewHolder, including a null tag.
            if (view.getTag() instanceof ViewHolder) {
                ViewHolder vh = (ViewHolder) view.getTag();
                displayView(vh, show);
            }
        }
    }
}

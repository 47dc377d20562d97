/*
 * Binds a list of posts (`Notice` rows) to list items: avatar, poster name, source groups, time,
 * text, image grid, share link and, for types 2 and 3, reminder, delete, repost, like and reply
 * controls. `getView` reuses a `ViewHolder` per row and passes it to `displayView`, which calls
 * `handleNoticeView` for types 2 and 3. Like, reply and delete-reply actions change the in-memory
 * `Notice` and the row first, then call the REST client. On success they write through the
 * greenDAO DAOs; on failure they undo the in-memory change. Reply text comes from the input bar
 * owned by `MainActivity`, which every reply action reconfigures. The shared fields `reminds`,
 * `deleteReplyId` and the popup views are set up in the constructor or by listeners and read later
 * by the binding code.
 */
package com.velvivo.adapter.show;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.loopj.android.http.highversion.RequestParams;
import com.loopj.android.http.highversion.TextHttpResponseHandler;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;
import com.velvivo.R;
import com.velvivo.VelvivoApp;
import com.velvivo.activity.MainActivity;
import com.velvivo.activity.RemindCreateActivity;
import com.velvivo.activity.UserInfoActivity;
import com.velvivo.activity.WebViewActivity;
import com.velvivo.adapter.photoview.ImageDetailBean;
import com.velvivo.adapter.photoview.ImageGridAdapter;
import com.velvivo.adapter.photoview.ImagePagerActivity;
import com.velvivo.adapter.reply.LikeTextView;
import com.velvivo.adapter.reply.ReplyTextView;
import com.velvivo.cache.ContactsCache;
import com.velvivo.dao.Contacts;
import com.velvivo.dao.ContactsDao;
import com.velvivo.dao.DaoSession;
import com.velvivo.dao.Groups;
import com.velvivo.dao.Likes;
import com.velvivo.dao.LikesDao;
import com.velvivo.dao.Notice;
import com.velvivo.dao.NoticeDao;
import com.velvivo.dao.Remind;
import com.velvivo.dao.Reply;
import com.velvivo.dao.ReplyDao;
import com.velvivo.net.RestClient;
import com.velvivo.util.DateUtils;
import com.velvivo.util.DensityUtil;
import com.velvivo.util.GroupQueryUtil;
import com.velvivo.util.ShowAndNoticeHandler;
import com.velvivo.util.StringUtil;
import com.velvivo.view.CustomToast;
import com.velvivo.view.ReplyFaceRelativeLayout;
import com.velvivo.view.dialog.ChoiceGroupsDialog;
import com.velvivo.view.dialog.ConfirmDialog;
import com.velvivo.view.dialog.NoTitleDialog;

import de.greenrobot.dao.query.QueryBuilder;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;

public class CookbookListTopAdapter extends BaseAdapter {

    /**
     * Current user's id, cast to int once at construction. It is compared with poster, liker and
     * replier ids to decide ownership and highlight state, so a user switch needs a new adapter.
     */
    private int              userId;

    /**
     * Must equal the number of distinct values `getItemViewType` can return (0 and 1); ListView
     * sizes its recycle bins from it.
     */
    private static final int ITEM_LAYOUT_TYPE_COUNT = 2;
    private static final int TYPE_LAYOUT_NOTICE     = 0;
    private static final int TYPE_LAYOUT_WORK       = 1;
    /**
     * Backing list for every position-based method. `setData` replaces the reference, so callers
     * must call `notifyDataSetChanged` afterwards.
     */
    private List<Notice>     data                   = new ArrayList<Notice>();
    /**
     * The user's groups, loaded once in the constructor. `displayView` resolves group ids against
     * this list to build the "from" line.
     */
    private List<Groups>     myGroups;

    private Context          mContext;
    private ListView         noticeListView;
    private DaoSession       daoSession;
    private NoticeDao        noticeDao;
    private LikesDao         likesDao;
    private ReplyDao         replyDao;
    /**
     * Popup inflated from the delete-reply layout in `initReplyBar`. Only its cancel button gets a
     * listener here, which dismisses it.
     */
    private PopupWindow      mPopupWindow;
    private TextView         cancel;
    private TextView         tvDeleteReply;
    private View             mPopView;
    /**
     * Id of the reply chosen for deletion. The long-press listener sets it and `deleteReply` reads
     * it straight away, so it only holds the most recent choice.
     */
    private Long             deleteReplyId;
    /**
     * Optional callback. Content taps on type-1 items go to it with the notice id; when it is null
     * those taps do nothing.
     */
    private ShowListTopAdapter.ItemClick listener;
    /**
     * Reminder count per subject id. A non-null entry for a notice id makes `displayView` show the
     * active alarm icon; the count itself is never read, only its presence.
     */
    private Map<Long, Integer>  reminds = new HashMap<Long, Integer>();

    /**
     * Context must be an `Activity`: `initReplyBar` and several click handlers cast it to set
     * window mode, start activities and override transitions.
     */
    public CookbookListTopAdapter(Context context, ListView noticeListView, View baseView) {
        super();
        mContext = context;
        this.noticeListView = noticeListView;
        myGroups = GroupQueryUtil.getMyGroups();

        daoSession = VelvivoApp.getInstance().getDaoSession();
        noticeDao = daoSession.getNoticeDao();
        likesDao = daoSession.getLikesDao();
        replyDao = daoSession.getReplyDao();

        // The DAOs must be assigned before `initReplyBar` and `initRemindCount` run, and before
        // any row is bound.
        userId = (int) VelvivoApp.getCurrentUserId();
        // `initRemindCount` reads the Remind table directly through a fresh `getDaoSession` call
        // rather than the cached field.
        initReplyBar();
        initRemindCount();
    }
    
    public void setItemClickListener(ShowListTopAdapter.ItemClick listener) {
        this.listener = listener;
    }
    /**
     * Makes the window pan instead of resize when the keyboard opens. Also hides the shared reply
     * input whenever the list is touched, and builds the delete-reply popup.
     */
    private void initReplyBar() {
        ((Activity) mContext).getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        noticeListView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                MainActivity.getInstance().hideInput();
                // Returning false lets the ListView still process the touch, so scrolling works
                // while the input is dismissed.
                return false;
            }
        });

        mPopView = LayoutInflater.from(mContext).inflate(
                R.layout.delete_reply_pop, null);
        // The final true makes the popup focusable, so it takes key events and outside touches
        // while it is shown.
        mPopupWindow = new PopupWindow(mPopView, LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT, true);

        cancel = (TextView) mPopView.findViewById(R.id.cancel);
        tvDeleteReply = (TextView) mPopView.findViewById(R.id.tv_delete_reply);
        cancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mPopupWindow.dismiss();
            }
        });
    }
    
    /**
     * Increments the count for a subject, starting at 1 when absent. Example: two calls with id 9
     * leave `reminds` mapping 9 to 2.
     */
    public void addRemind(long subjectId) {
        if (reminds.get(subjectId)==null) {
            reminds.put(subjectId, 1);
        } else {
            reminds.put(subjectId, reminds.get(subjectId)+1);
        }
    }
    /**
     * Seeds `reminds` from every stored Remind row by counting rows per subject id. Example: rows
     * with subject ids 4, 4, 7 give {4:2, 7:1}.
     */
    private void initRemindCount() {
        List<Remind> remindList = VelvivoApp.getInstance().getDaoSession().getRemindDao().loadAll();
        if (remindList!=null && remindList.size()>0) {
            for (Remind remind : remindList) {
                if (reminds.get(remind.getSubjectId())==null) {
                    reminds.put(remind.getSubjectId(), 1);
                } else {
                    reminds.put(remind.getSubjectId(), reminds.get(remind.getSubjectId())+1);
                }
            }
        }
    }

    @Override
    public int getViewTypeCount() {
        return ITEM_LAYOUT_TYPE_COUNT;
    }

    /**
     * Types 2 and 3 map to the notice slot (0); every other type maps to slot 1, so recycled views
     * are only reused within the same slot.
     */
    @Override
    public int getItemViewType(int position) {
        if (data.get(position).getType() == 2 || data.get(position).getType() == 3) {
            return TYPE_LAYOUT_NOTICE;
        } else {
            return TYPE_LAYOUT_WORK;
        }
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
        // Unboxes the `Long` id of the notice at that position.
        return data.get(position).getId();
    }

    /**
     * Standard holder pattern. A new view is inflated and its child views are looked up once, then
     * stored as the tag; a recycled view takes its holder from the tag.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;

        ViewHolder holder;

        final Notice notice = data.get(position);
        if (v == null) {
            holder = new ViewHolder();
            v = LayoutInflater.from(mContext).inflate(R.layout.notice_top_list_item, parent,
                    false);

            holder.likeCount = (TextView) v.findViewById(R.id.like_count);
            holder.replyCount = (TextView) v.findViewById(R.id.reply_count);
            holder.toolbarLike = (RelativeLayout) v
                    .findViewById(R.id.toolbar_like);
            holder.toolbarReply = (RelativeLayout) v
                    .findViewById(R.id.toolbar_comment);
            holder.toolbarLikeIcon = (ImageView) v
                    .findViewById(R.id.toolbar_icon_like);
            holder.toolbarReplyIcon = (ImageView) v
                    .findViewById(R.id.toolbar_icon_reply);
            holder.toolbarLikeReply = (LinearLayout) v
                    .findViewById(R.id.like_reply_ll);

            holder.deleteTv = (TextView) v.findViewById(R.id.delete_tv);

            holder.alarmRl = (RelativeLayout) v.findViewById( R.id.alarm_rl);
            holder.remind = (ImageView) v.findViewById( R.id.remind_create);
            holder.userIcon = (ImageView) v.findViewById(R.id.post_usericon);
            holder.content = (TextView) v.findViewById(R.id.notice_content_text);
            holder.postUsername = (TextView) v.findViewById(R.id.post_username);
            holder.postTime = (TextView) v.findViewById(R.id.post_time);
            holder.imageGridView = (GridView) v
                    .findViewById(R.id.notice_content_image);
            holder.rlRepost = (RelativeLayout) v.findViewById(R.id.repost_rl);

            holder.hideContent = (TextView) v.findViewById(R.id.hide_content);
            holder.hideContentRl = v.findViewById(R.id.rl_hide_content);

            holder.linkTitleTv = (TextView) v.findViewById(R.id.link_title);
            holder.rlLink = v.findViewById( R.id.rl_link);
            holder.initiateGroupName = (TextView) v
                    .findViewById(R.id.initiate_group_name);

            holder.likeDetail = (RelativeLayout) v
                    .findViewById(R.id.like_detail_rl);
            holder.likeText = (LikeTextView) v.findViewById(R.id.like_fl);
            holder.line = v.findViewById(R.id.line);

            holder.replyDetail = (RelativeLayout) v
                    .findViewById(R.id.reply_detail_rl);
            holder.replyLL = (LinearLayout) v.findViewById(R.id.reply_ll);
            holder.line2 = v.findViewById(R.id.line2);
            // `refreshOneItem` relies on this tag being a `ViewHolder` to rebind a visible row
            // without going through the list.
            v.setTag(holder);
        } else {
            holder = (ViewHolder) v.getTag();
        }

        // Any exception while binding is reported to both analytics services and the row view is
        // still returned. Fields bound after the failing step keep whatever the recycled view last
        // showed.
        try {
            displayView(holder, notice, v);
        } catch (Exception e) {
            MobclickAgent.reportError(mContext, e);
            com.avos.avoscloud.AVAnalytics.onError(mContext, e.getMessage());
        }

        return v;
    }

    /**
     * Binding order: avatar and name, group line, time, reminder icon, image grid, text with
     * collapse toggle, click handlers, share link, then type-2/3 extras. Every branch sets
     * visibility both ways because recycled rows carry state from earlier items.
     */
    private void displayView(final ViewHolder holder, final Notice notice, View v ) {
        if (!StringUtil.isEmptyOrCharNull(notice.getPostUsericon())) {
            String imageUrl = "http://image.app.example/"
                    + notice.getPostUsericon();
            ImageLoader.getInstance().displayImage(imageUrl, holder.userIcon);
        } else {
            holder.userIcon
                    .setImageResource(R.drawable.avatar_default);
        }

        // A cached contact overrides the name and picture stored on the notice. Otherwise the
        // notice's own poster fields are used.
        Contacts contact = ContactsCache.get(notice.getPostUserid().intValue());
        String postUsername;
        String imageUrl;
        
        if (contact != null) {
            postUsername = contact.getRelationShow();
            imageUrl = contact.getPicture();
        } else {
            postUsername = notice.getPostUsername();
            imageUrl = notice
                    .getPostUsericon();
        }

        // Re-applies the avatar with the chosen source, overwriting the one set above. An empty
        // path falls back to the default drawable.
        if (!StringUtil.isEmptyOrCharNull(imageUrl)) {
            ImageLoader.getInstance().displayImage(
                    "http://image.app.example/" + imageUrl,
                    holder.userIcon);
        } else {
            holder.userIcon.setImageDrawable(mContext.getResources()
                    .getDrawable(R.drawable.avatar_default));
        }

        holder.postUsername.setText( postUsername);

        List<String> groupids;
        String groupNames = "";
        // Group ids come either as a JSON array (text starting with "[") or as a comma-separated
        // list. Each entry is parsed with `Integer.parseInt`; a non-numeric entry throws, and
        // `getView` catches it.
        if (!StringUtil.isEmptyOrCharNull(notice.getGroupIds())) {
            if (notice.getGroupIds().startsWith("[")) {
                groupids = JSON.parseArray(notice.getGroupIds(), String.class);
            } else {
                groupids = Arrays
                        .asList(notice.getGroupIds().split(","));
            }
            StringBuilder sb = new StringBuilder();

            // Nested scan over `myGroups`. Each matching name is followed by the full-width comma,
            // so two matches "A" and "B" give "A，B，".
            for (String groupid : groupids) {
                for (Groups group : this.myGroups) {
                    if (group.getId() == Integer.parseInt(groupid)) {
                        sb.append(group.getName()).append("，");
                    }
                }
            }
            // If at least one group matched, the prefix is inserted in front of the names.
            // Otherwise the prefix is followed by the notice's stored group-name text, so unknown
            // groups still show a label.
            if (sb.toString().length() > 0) {
                sb.insert(0, "来自");
            } else {
                sb.append("来自").append(notice.getGroupNames());
            }
            groupNames = sb.toString();
            // Trims the trailing separator left by the loop. In the example above, "…A，B，" becomes
            // "…A，B".
            if (groupNames.endsWith("，")) {
                groupNames = groupNames.substring(0,
                        groupNames.length() - 1);
            }

        }

        holder.postTime
                .setText(DateUtils.toDisplayTime24(notice.getPostTime().getTime()));

        holder.initiateGroupName.setText(groupNames);

        // Only types 2 and 3 get reminder handling. The icon reflects whether `reminds` holds this
        // notice's id.
        if (notice.getType() == 2 || notice.getType()==3) {
            if (reminds.get(notice.getId())!=null) {
                holder.remind.setImageResource(R.drawable.alarm_icon_active);
            } else {
                holder.remind.setImageResource(R.drawable.alarm_icon);
            }
            holder.alarmRl.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reminders can only be created for notices with status 0. Other statuses show
                    // a toast instead of opening the creation screen.
                    if (notice.getStatus()==0) {
                        Intent i = new Intent(mContext, RemindCreateActivity.class);
                        i.putExtra("subjectId", notice.getId());
                        i.putExtra("type",notice.getType());
                        mContext.startActivity(i);
                        ((Activity) mContext).overridePendingTransition( R.anim.zoomin,R.anim.fade_out);
                    } else {
                        CustomToast.showToast(mContext, "食谱未发送成功或已被删除，无法创建提醒");
                    }
                    
                    
                }
            });
        }

       
        // Column count by image count: 1 to 3 images give that many columns, 4 gives a 2×2 grid,
        // and 5 or more give 3 columns. Example: 6 images give 3 columns in two rows.
        if (notice.getNoticeAttachmentList() != null
                && notice.getNoticeAttachmentList().size() > 0) {
            int column;
            int nums = notice.getNoticeAttachmentList().size();
            if (nums < 4) {
                column = nums;
            } else if (nums == 4) {
                column = 2;
            } else {
                column = 3;
            }

            holder.imageGridView.setNumColumns(column);
            LinearLayout.LayoutParams lp=null;
            // With two columns the grid is limited to two thirds of the screen width, using
            // integer division first. Example: 1080 px gives 1080/3*2 = 720 px. Other column
            // counts wrap their content.
            if(column==2){
                lp = new LinearLayout.LayoutParams(DensityUtil.getWidthPixels(mContext)/3*2, LinearLayout.LayoutParams.WRAP_CONTENT);
                holder.imageGridView.setLayoutParams(lp);
            }else{
                lp = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                holder.imageGridView.setLayoutParams(lp);
            }

            final String[] previewUrls = new String[notice.getNoticeAttachmentList()
                    .size()];
            final String[] thumbnailUrls = new String[notice.getNoticeAttachmentList()
                    .size()];

            // For status 0 the attachment paths get the image host prefix. For any other status
            // the stored preview and thumbnail values are used as they are.
            if (notice.getStatus() == 0) {
                for (int i = 0; i < notice.getNoticeAttachmentList().size(); i++) {
                    previewUrls[i] = "http://image.app.example/"
                            + notice.getNoticeAttachmentList().get(i)
                                    .getPreviewUrl();
                    thumbnailUrls[i] = "http://image.app.example/"
                            + notice.getNoticeAttachmentList().get(i)
                                    .getThumbnailUrl();
                }
            } else {
                for (int i = 0; i < notice.getNoticeAttachmentList().size(); i++) {
                    previewUrls[i] = notice.getNoticeAttachmentList().get(i)
                            .getPreviewUrl();
                    thumbnailUrls[i] = notice.getNoticeAttachmentList().get(i)
                            .getThumbnailUrl();
                }
            }

            holder.imageGridView.setVisibility(View.VISIBLE);
            // The grid shows the preview URLs; tapping an item opens the pager with the thumbnail
            // URLs at the same index.
            holder.imageGridView.setAdapter(new ImageGridAdapter(
                    previewUrls, mContext));

            holder.imageGridView
                    .setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent,
                                View view, int position, long id) {
                            MainActivity.getInstance().hideInput();
                            imageBrower(position, thumbnailUrls,notice.getContent());

                        }
                    });
        } else {
            holder.imageGridView.setVisibility(View.GONE);
        }

        // With no text, both the content view and the toggle label are hidden.
        if (StringUtil.isEmptyOrCharNull(notice.getContent())) {
            holder.content.setVisibility(View.GONE);
            holder.hideContent.setVisibility(View.GONE);
        } else {
            holder.content.setVisibility(View.VISIBLE);
            String contentStr = notice.getContent();
            // Text over 200 characters is cut to its first 200 and "..." is appended, and the
            // expand toggle is shown. Example: 250 characters show 200 plus the ellipsis.
            if (contentStr.length() > 200) {
                contentStr = contentStr.substring(0, 200) + "...";
                holder.hideContent.setText("全文");
                holder.hideContent.setVisibility(View.VISIBLE);
                holder.hideContentRl.setVisibility(View.VISIBLE);
            } else {
                holder.hideContentRl.setVisibility(View.GONE);
            }
            holder.content.setText(contentStr);
        }

        holder.content.setOnLongClickListener(new OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        final Notice item = notice;
                        NoTitleDialog dialog = new NoTitleDialog(
                                mContext, R.style.listview_AlertDialog_style
                                );
                        dialog.setDialogCopyStr("复制内容");
                        dialog.setContent(item
                                .getContent());
                        dialog.show();
                        return true;
                    }
                });
        // Tapping the text only forwards to the listener for type-1 notices.
        holder.content.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (notice.getType()==1 && listener!=null) {
                    listener.onItemClick(notice.getId());
                }
            }
        });
        holder.hideContent.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The toggle's state is its own label text. If the label is the one set by the
                // truncation branch, the full text is shown and the label flips; otherwise the
                // 200-character cut is restored.
                if (holder.hideContent.getText().toString().equals("全文")) {
                    holder.hideContent.setText("收起");
                    holder.content.setText(notice.getContent());
                } else {
                    holder.hideContent.setText("全文");
                    String contentStr = notice.getContent();
                    if (contentStr.length() > 200) {
                        contentStr = contentStr.substring(0, 200) + "...";
                        holder.hideContent.setVisibility(View.VISIBLE);
                        holder.content.setText(contentStr);
                    }

                }
            }
        });

       

        holder.userIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                startUserInfoActivity(notice.getPostUserid());
            }
        });
        holder.postUsername.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                startUserInfoActivity(notice.getPostUserid());
            }
        });

        // 处理share分享的链接显示
        if (notice.getShare() != null) {
            // A non-null share object shows a link row that opens the web view with the share's
            // title and URL; otherwise the row is hidden.
            holder.rlLink.setVisibility(View.VISIBLE);
            holder.linkTitleTv.setText(notice.getShare().getTitle());
            holder.rlLink.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(mContext, WebViewActivity.class);
                    intent.putExtra("title", notice.getShare().getTitle());
                    intent.putExtra("url", notice.getShare().getUrl());
                    mContext.startActivity(intent);
                    ((Activity) mContext).overridePendingTransition( R.anim.zoomin,
                            R.anim.fade_out);
                }
            });
        } else {
            holder.rlLink.setVisibility(View.GONE);

        }

        // Delete, repost, like and reply controls are bound only for types 2 and 3.
        if (notice.getType() == 2 || notice.getType()==3) {
            handleNoticeView(notice, holder, v);
        }
    }

    /**
     * Binds controls that depend on ownership and status, then the like and reply counters, their
     * highlight state, their click handlers, and finally the like and reply detail areas.
     */
    private void handleNoticeView(final Notice notice, final ViewHolder holder,
            View v) {
        // Only the poster of the notice sees the delete action.
        if (notice.getPostUserid() == userId) {
            holder.deleteTv.setVisibility(View.VISIBLE);
        } else {
            holder.deleteTv.setVisibility(View.GONE);
        }
        // The repost row is shown only for status 2; tapping it hands the notice to
        // `ShowAndNoticeHandler.saveNoticeAgain`.
        if (notice.getStatus() == 2) {
            holder.rlRepost
                    .setVisibility(View.VISIBLE);
        } else {
            holder.rlRepost.setVisibility(View.GONE);
        }

        holder.rlRepost
                .setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ShowAndNoticeHandler.saveNoticeAgain(notice);
                    }

                });

        // Deletion asks for confirmation first. `onDone` passes the notice and this adapter to
        // `ShowAndNoticeHandler.deleteCookbook`, and cancel does nothing.
        holder.deleteTv.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ConfirmDialog dialog=new ConfirmDialog( mContext,
                        R.style.listview_AlertDialog_style, new ChoiceGroupsDialog.DialogDoneListener() {
                            @Override
                            public void onDone(Object param) {
                                ShowAndNoticeHandler.deleteCookbook(notice, CookbookListTopAdapter.this);
                            }
                            @Override
                            public void onCancle() { }
                        });
                dialog.setTitle("提示");
                dialog.setContent("确定删除该食谱？");
                dialog.show();
            }
        });

        holder.likeCount.setText(String.valueOf(notice.getLikeCount()));
        holder.replyCount.setText( String.valueOf(notice.getReplyCount()));

        // Like and reply icons and counters turn green when the current user appears in the
        // notice's likes or replies.
        if (isLiked(notice)) {
            holder.likeCount
                    .setTextColor(mContext.getResources().getColor( R.color.green_text));
            holder.toolbarLikeIcon.setImageDrawable(mContext.getResources()
                    .getDrawable(R.drawable.liked));
        } else {
            holder.likeCount.setTextColor(mContext.getResources().getColor(R.color.title_text));
            holder.toolbarLikeIcon.setImageDrawable(mContext.getResources()
                    .getDrawable(R.drawable.like_top));
        }

        if (isReplyd(notice)) {
            holder.replyCount
                    .setTextColor(mContext.getResources().getColor(R.color.green_text));
            holder.toolbarReplyIcon.setImageDrawable(mContext.getResources()
                    .getDrawable(R.drawable.replyed));
        } else {
            holder.replyCount.setTextColor(mContext.getResources().getColor(R.color.title_text));
            holder.toolbarReplyIcon.setImageDrawable(mContext.getResources()
                    .getDrawable(R.drawable.reply_top));
        }

        // A like can only be added once; if the user already liked the notice, a toast is shown
        // and nothing changes. Otherwise the icon animates, the counter turns green and
        // increments, and the request is sent.
        holder.toolbarLike.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The old count is read back from the counter's text, not from the notice, so the
                // text must always hold a plain integer.
                int oldCount = Integer.parseInt(holder.likeCount.getText()
                        .toString());

                if (isLiked(notice)) {
                    CustomToast.showToastInCenter(mContext, "已赞过此内容", 100);
                } else {
                    // 未赞过，执行赞操作
                    addAnimation(holder.toolbarLikeIcon);
                	holder.likeCount
                            .setTextColor(mContext.getResources().getColor(R.color.green_text));
                    holder.toolbarLikeIcon.setImageDrawable(mContext
                            .getResources().getDrawable(R.drawable.liked));
                	
                    int newCount = oldCount + 1;

                    // The displayed value is clamped at 0, but the unclamped `newCount` is stored
                    // on the notice.
                    holder.likeCount.setText(String
                            .valueOf(newCount < 0 ? 0 : newCount));
                    handlerLikeClick(notice, true, newCount,holder);
                }
            }
        });

        // Opens the shared reply bar with no @-target, so the reply goes to the notice itself.
        holder.toolbarReply.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                handlerReplyClick(notice, 0, "",holder);

            }
        });
        showLikes(notice, holder);
        showReplys(notice, holder);
    }

    /**
     * True if any like in the notice's list has the current user's id. The loop does not stop
     * early, and a null or empty list gives false.
     */
    private boolean isLiked(Notice n) {
        boolean isLike = false;
        if (n.getLikes() != null && n.getLikes().size() > 0) {
            for (Likes like : n.getLikes()) {
                if (like.getLikeUserid() == userId) {
                    isLike = true;
                }
            }
        }
        return isLike;
    }

    /**
     * Same scan as `isLiked`, over replies. It is used to decide the reply highlight and to undo
     * it after a failed send.
     */
    private boolean isReplyd(Notice n) {
        boolean isReply = false;
        if (n.getReplys() != null && n.getReplys().size() > 0) {
            for (Reply reply : n.getReplys()) {
                if (reply.getReplyUserid() == userId) {
                    isReply = true;
                }
            }
        }
        return isReply;
    }

    /**
     * Optimistic like: the notice's count and like list are updated before the POST. On success
     * the local row is stored under the server-assigned id; on failure the in-memory like is
     * removed and the count drops by one.
     */
    private void handlerLikeClick(final Notice notice, boolean isAdd, int likeCount,
            final ViewHolder holder) {
        ContactsDao contactsDao = VelvivoApp.getInstance().getDaoSession()
                .getContactsDao();
        // Looks up the current user's contact row to get the display name for the like. `unique()`
        // expects at most one row with this unique id.
        Contacts contact = contactsDao.queryBuilder()
                .where(ContactsDao.Properties.UniqueId.eq(userId)).unique();
        final String postUsername = contact.getRelationShow();
        final Likes like = new Likes(null, notice.getId(),
                notice.getType(), postUsername,
                Integer.valueOf(userId), new Date(),
                VelvivoApp.getCurrentUser(), 0);
        // Checks whether a local Likes row for this user, type and notice already exists. It is
        // used on success to avoid inserting a second row.
        QueryBuilder<Likes> likesQb = likesDao.queryBuilder();
        likesQb.where(LikesDao.Properties.MemberOf
                .eq(VelvivoApp.getCurrentUser()), LikesDao.Properties.Type
                .eq(notice.getType()),
                LikesDao.Properties.RelationId.eq(notice
                        .getId()),
                LikesDao.Properties.LikeUserid
                        .eq(userId));
        final Likes temp = likesQb.unique();

        notice.setLikeCount(likeCount);

        notice.addLike(like);

        RequestParams params = new RequestParams();
        params.put("relationId", String.valueOf(notice.getId()));
        params.put("likeUserid", String.valueOf(userId));
        params.put("likeUsername", postUsername);
        // The server request always sends type 3, while the local Likes object carries the
        // notice's own type.
        params.put("type", String.valueOf(3));
        RestClient.post("v2/like", params,
                new TextHttpResponseHandler() {


                    @Override
                    public void onSuccess(int statusCode, Header[] headers, String result) {
                        // Only inserts when no local row existed and the response body holds an
                        // id; `Long.parseLong` throws on a non-numeric body. The notice row is
                        // updated in every success case.
                        if (temp == null) {
                            if (result != null && !result.equals("")) {
                                like.setId(Long.parseLong(result));
                                likesDao.insertOrReplace(like);
                            }

                        }
                        noticeDao.update(notice);
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                            String responseString, Throwable throwable) {
                        // Rollback mirrors the optimistic step: the like object is removed and the
                        // count reduced by one, then the whole list is rebound via
                        // `notifyDataSetChanged`.
                        if (notice.getLikes() != null) {
                            notice.getLikes().remove(like);
                        }
                        notice.setLikeCount(notice.getLikeCount() - 1);
                        notifyDataSetChanged();
                        CustomToast.showToast(mContext, "点赞失败");
                    }
                });
        // Runs right after the request is queued, so the new like is visible before the server
        // answers.
        showLikes(notice, holder);
    }

    /**
     * Reconfigures the reply bar owned by `MainActivity`: 200-character limit, hint naming the
     * @-target when `atUserid` is positive, keyboard shown. It then installs a send listener that
     * replaces any earlier one, so the last tapped notice receives the next send.
     */
    private void handlerReplyClick(final Notice notice, final int atUserid,
            final String atUsername, final ViewHolder holder) {
        MainActivity.getInstance().setMaxReplyTextLength(200);
        if(atUserid>0){
            MainActivity.getInstance().setReplyBarHint("回复"+atUsername+"：");
        }else{
            MainActivity.getInstance().setReplyBarHint("");
        }
        MainActivity.getInstance().showInput();

        MainActivity.getInstance().setSendListener(new ReplyFaceRelativeLayout.SendListener() {
            @Override
            public void onSend(String context) {
                if (!StringUtil.isEmptyOrCharNull(context)) {
                    int length = context.length();
                    String message = StringUtil.filterEmoji(context);
                    // Emoji are stripped before sending. If nothing is left but the input was not
                    // empty, the user gets a toast, the bar is cleared and nothing is sent.
                    // Otherwise the bar is cleared and hidden before the send.
                    if (TextUtils.isEmpty(message)) {
                        if (length > 0) {
                            CustomToast.showToastIntop(mContext,
                                    "暂不支持输入法表情",
                                    CustomToast.SHOW_TIME);
                            MainActivity.getInstance()
                                    .setReplyBarText("");
                        }
                    } else {
                        MainActivity.getInstance().setReplyBarText("");
                        MainActivity.getInstance().hideInput();
                        handlerSendReply(message, atUserid, atUsername, notice, holder);
                    }

                }
            }
        });

    }

    /**
     * Optimistic reply: the reply is added to the notice and shown immediately. The counter text
     * itself only changes on success, and the pre-send count is kept in `replyCount` for rollback.
     */
    private void handlerSendReply(String message, int atUserid, String atUsername,
            final Notice notice, final ViewHolder holder) {
        Contacts contact = ContactsCache.get(userId);
        final String postUsername = contact.getRelationShow();
        final Reply reply = new Reply(null, message, notice.getId(),
                notice.getType(), postUsername,
                Integer.valueOf(userId), new Date(),atUsername, atUserid,
                VelvivoApp.getCurrentUser(), 0);

        // Captured before the increment so `onFailure` can restore the exact previous value.
        final int replyCount = notice.getReplyCount();

        notice.setReplyCount(replyCount + 1);
        notice.addReply(reply);
        showReplys(notice, holder);
        holder.replyCount
                .setTextColor(mContext.getResources().getColor(R.color.green_text));
        holder.toolbarReplyIcon.setImageDrawable(mContext.getResources()
                .getDrawable(R.drawable.replyed));

        RequestParams params = new RequestParams();
        params.add("relationId", String.valueOf(notice.getId()));
        params.add("content", message);
        params.add("replyUserid", String.valueOf(userId));
        params.add("replyUsername", postUsername);
        // The type is sent as 3 whatever the notice's type. The @-fields are only added for a
        // positive `atUserid`.
        params.put("type", String.valueOf(3));
        if(atUserid>0){
            params.add("atUserid", String.valueOf(atUserid));
            params.add("atUsername", atUsername);
        }

        RestClient.post("v2/reply", params,
                new TextHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                            String result) {
                        // Only a 200 status with a non-empty body is treated as stored. The body
                        // is parsed as the reply id, then the counter, notice row and reply row
                        // are updated; other successes leave only the in-memory state.
                        if (statusCode == 200) {
                            if (result != null && !result.equals("")) {
                                reply.setId(Long.parseLong(result));
                                holder.replyCount.setText(String.valueOf(notice.getReplyCount()));
                                noticeDao.update(notice);
                                replyDao.insertOrReplace(reply);

                            }
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                            String responseString, Throwable throwable) {
                        // Restores the count, removes the optimistic reply and re-renders. The
                        // green highlight is only cleared if the user has no other reply left on
                        // the notice.
                        notice.setReplyCount(replyCount);
                        notice.getReplys().remove(reply);
                        showReplys(notice, holder);
                        if (!isReplyd(notice)) {
                            holder.replyCount.setTextColor(mContext.getResources().getColor(R.color.title_text));
                            holder.toolbarReplyIcon.setImageDrawable(mContext.getResources()
                                    .getDrawable(R.drawable.reply_top));
                        }
                        CustomToast.showToast(mContext, "评论发送失败");
                    }
                });

    }

    /**
     * Wraps each URL in an `ImageDetailBean` and opens the pager at the tapped index. The notice
     * text goes along as "content" and the type as "notice".
     */
    private void imageBrower(int position, String[] urls, String content) {

        List<ImageDetailBean> beans = new ArrayList<ImageDetailBean>();
        for (int i = 0; i < urls.length; i++) {
            beans.add(new ImageDetailBean(urls[i]));
        }

        Intent intent = new Intent(mContext, ImagePagerActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("image_beans", (Serializable) beans);
        bundle.putInt("image_index", position);
        bundle.putString("type", "notice");
        bundle.putString("content", content);
        intent.putExtras(bundle);
        mContext.startActivity(intent);
        ((Activity) mContext).overridePendingTransition(R.anim.fade_in,R.anim.fade_out);

    }

    /**
     * Shows the like area and its divider only when the notice has at least one like, and renders
     * the like list into the `LikeTextView`.
     */
    private void showLikes(Notice notice, ViewHolder holder) {
        RelativeLayout rlLikes =holder.likeDetail;
        LikeTextView likeFlow =holder.likeText;

        if (notice.getLikes() != null && notice.getLikes().size() > 0) {
                holder.line.setVisibility(View.VISIBLE);
                rlLikes.setVisibility(View.VISIBLE);
                likeFlow.setHtmlText(notice.getLikes());

        } else {
            holder.line.setVisibility(View.GONE);
            rlLikes.setVisibility(View.GONE);
        }
    }

    /**
     * Rebuilds the reply rows from scratch. Clearing first keeps recycled or re-rendered rows from
     * stacking duplicate reply views.
     */
    private void showReplys(Notice notice, final ViewHolder holder) {

        final RelativeLayout rlReplys =holder.replyDetail;
        final LinearLayout replyLayout =holder.replyLL;
        replyLayout.removeAllViews();

        // Both a positive reply count and a non-null list are required. A count above 0 with a
        // null list hides the section.
        if (notice.getReplyCount() > 0 && notice.getReplys() != null) {
                List<Reply> replys = notice.getReplys();
                holder.line2.setVisibility(View.VISIBLE);
                replyLayout.setVisibility(View.VISIBLE);
                rlReplys.setVisibility(View.VISIBLE);

                for (final Reply reply : replys) {
                    LinearLayout tv = addReplyShowTextView(notice, reply, holder);
                    replyLayout.addView(tv);
                }

        } else {
            holder.line2.setVisibility(View.GONE);
            replyLayout.setVisibility(View.GONE);
            rlReplys.setVisibility(View.GONE);
        }
    }

    /**
     * Inflates one reply row with no parent, renders the reply into it, and attaches tap-to-reply
     * and long-press copy or delete actions.
     */
    private LinearLayout addReplyShowTextView(final Notice notice,
            final Reply reply, final ViewHolder holder) {
        LinearLayout replySimple = (LinearLayout) LayoutInflater.from(
                mContext).inflate(R.layout.reply_simple, null);
        ReplyTextView replyContent = (ReplyTextView) replySimple
                .findViewById(R.id.reply_content);

        replyContent.setHtmlText(reply);

        // Choosing the @-target: tapping someone else's reply answers its author. Tapping your own
        // reply answers whoever it was addressed to, or the notice itself if it had no @-target.
        replySimple.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (reply.getReplyUserid() != userId) {
                    handlerReplyClick(notice, reply.getReplyUserid(),
                            reply.getReplyUsername(), holder);
                } else {
                    if (reply.getAtUserid()>0) {
                        handlerReplyClick(notice, reply.getAtUserid(),
                                reply.getAtUsername(), holder);
                    } else {
                        handlerReplyClick(notice, 0, "", holder);
                    }
                }
            }
        });

        // Long-press always offers copying. Delete is only offered when the current user wrote the
        // reply.
        replySimple.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                NoTitleDialog dialog = new NoTitleDialog(
                        mContext,
                        R.style.listview_AlertDialog_style
                        );
                dialog.setDialogCopyStr("复制评论");
                if (userId == reply.getReplyUserid()) {
                    dialog.setDialogDeleteStr("删除评论");
                    dialog.displayDelete();
                    dialog.setDeleteListener(new NoTitleDialog.DeleteListener() {
                        @Override
                        public void onDelete() {
                            // The id goes through the shared field because `deleteReply` reads it
                            // from there rather than from a parameter.
                            deleteReplyId = reply.getId();
                            deleteReply(holder);

                        }
                    });
                }
                dialog.setContent(reply.getContent());
                 dialog.show();
                return true;
            }
        });

        return replySimple;
    }

    /**
     * Optimistic deletion of the reply whose id is in `deleteReplyId`: decrement, remove and
     * re-render first, then DELETE. On success the rows are removed from the database; on failure
     * the count and reply are restored.
     */
    private void deleteReply(final ViewHolder holder) {
        final Reply reply = replyDao.load(deleteReplyId);
        // A reply that was never stored locally cannot be loaded, for example one whose send has
        // not yet succeeded; in that case nothing happens.
        if (reply == null) {
            return;
        }
        // The notice is loaded through the DAO by the reply's relation id, not taken from the
        // adapter's list.
        final Notice notice = noticeDao.load(reply.getRelationId());
        // The base count is parsed from the counter text. Example: text "5" becomes 4 on the
        // notice and the screen, and 5 is kept for rollback.
        final int replyCount = Integer.parseInt(holder.replyCount.getText()
                .toString());
        notice.setReplyCount(replyCount - 1);
        holder.replyCount.setText(String.valueOf(notice.getReplyCount()));
        int removedAt = -1;
        // Removes each reply whose id matches. `removedAt` keeps the last matching index, so
        // rollback can put the reply back in its old place.
        for (int i = 0; i < notice.getReplys().size(); i++) {
            Reply listReply = notice.getReplys().get(i);
            if (deleteReplyId.equals(listReply.getId())) {
                notice.getReplys().remove(i);
                removedAt = i;
            }
        }
        final int removedIndex = removedAt;
        showReplys(notice, holder);

        RestClient.delete("reply/" + reply.getId(),
                new TextHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                            String responseString) {
                        replyDao.delete(reply);
                        noticeDao.update(notice);

                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString,
                            Throwable throwable) {
                        notice.setReplyCount(replyCount);
                        holder.replyCount.setText(String.valueOf(replyCount));
                        // Re-insertion happens only if the reply was found; otherwise the list is
                        // left as it is and only the count is restored.
                        if (removedIndex >= 0) {
                            notice.getReplys().add(removedIndex, reply);
                        }
                        showReplys(notice, holder);
                        CustomToast.showToast(mContext, "删除评论失败");
                    }
                });

    }

    public List<Notice> getData() {
        return data;
    }

    /**
     * Replaces the backing list by reference; the adapter keeps no copy.
     */
    public void setData(List<Notice> data) {
        this.data = data;
    }

    /**
     * Scales the view on both axes together through 14 keyframes, from 0.5 up to 1.3 and back to
     * 1.0, in 150 ms, giving a short pop effect.
     */
    private void addAnimation(View view) {
        float[] vaules = new float[] { 0.5f, 0.6f, 0.7f, 0.8f, 0.9f, 1.0f,
                1.1f, 1.2f, 1.3f, 1.25f, 1.2f, 1.15f, 1.1f, 1.0f };
        AnimatorSet set = new AnimatorSet();
        set.playTogether(ObjectAnimator.ofFloat(view, "scaleX", vaules),
                ObjectAnimator.ofFloat(view, "scaleY", vaules));
        set.setDuration(150);
        set.start();
    }

    /**
     * Opens the user profile with the poster id as the long "userid" extra, using the same zoom-in
     * transition as the other screens opened here.
     */
    private void startUserInfoActivity(final long authId) {
        Intent i = new Intent(mContext, UserInfoActivity.class);
        i.putExtra("userid", authId);
        ((Activity) mContext).startActivity(i);
        ((Activity) mContext).overridePendingTransition( R.anim.zoomin,R.anim.fade_out);
    }

    /**
     * Null observers are ignored instead of being passed to the base class.
     */
    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        if (observer != null) {
            super.unregisterDataSetObserver(observer);
        }
    }

    /**
     * Rebinds one row in place when its position is on screen, avoiding a full list refresh.
     * Positions outside the visible range are ignored.
     */
    public void refreshOneItem(int position,Notice n){
        int firstVisiblePosition = this.noticeListView.getFirstVisiblePosition();

        int lastVisiblePosition = this.noticeListView.getLastVisiblePosition();
        if(position >= firstVisiblePosition && position <= lastVisiblePosition){
             // Converts the adapter position to a child index. Example: first visible 5 and
             // position 7 give child 2.
             View view = this.noticeListView.getChildAt(position - firstVisiblePosition);
             // The tag check skips children that are not rows built by `getView`.
             if(view.getTag() instanceof ViewHolder){
                 ViewHolder vh = (CookbookListTopAdapter.ViewHolder) view.getTag();
                 displayView(vh,n,view);
             }
        }
    }
    
    /**
     * Holds the child views of one row; `getView` looks them up once and stores the holder as the
     * view's tag. Bind code must reset every field's state because holders are reused across
     * notices.
     */
    public class ViewHolder {
        public TextView          likeCount;
        public TextView          replyCount;
        public ImageView         toolbarLikeIcon;
        public ImageView         toolbarReplyIcon;
        public View              rlLink;
        public RelativeLayout    toolbarLike;
        public RelativeLayout    toolbarReply;
        public RelativeLayout    rlRepost;
        public LinearLayout      toolbarLikeReply;

        public RelativeLayout    alarmRl;
        public ImageView         remind;
        public ImageView         userIcon;
        public TextView          content;
        public TextView          postUsername;
        public TextView          postTime;
        public GridView          imageGridView;

        public TextView          deleteTv;

        public TextView          hideContent;
        public View              hideContentRl;
        public TextView          linkTitleTv;
        public TextView          initiateGroupName;

        public RelativeLayout    likeDetail;
        public LikeTextView      likeText;
        public View              line;

        public RelativeLayout    replyDetail;
        public LinearLayout      replyLL;
        public View              line2;
    }

   
}

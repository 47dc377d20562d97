/*
 * Shows a pull-to-refresh list of Notice items and keeps it in step with server data and the local
 * greenDAO store. GetDataTask performs a blocking HTTP GET on a background thread. When the server
 * returns no usable notices, it loads cached type-3 notices instead. It then merges the results
 * into the adapter's own list, drops entries whose status is -1, and sorts newest first. Pulling
 * down requests the newest items, while pulling up or reaching the last row pages back from the
 * oldest shown post time. Other screens reach the live fragment through the static instance to add
 * likes, replies, reminders or deletions, which only works after onCreateView has built the list
 * and adapter.
 */
package com.velvivo.fragment.show;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.avos.avoscloud.AVAnalytics;
import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.highversion.RequestParams;
import com.loopj.android.http.highversion.SyncHttpClient;
import com.loopj.android.http.highversion.TextHttpResponseHandler;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.velvivo.R;
import com.velvivo.VelvivoApp;
import com.velvivo.activity.MainActivity;
import com.velvivo.activity.ShowSubjectListActivity;
import com.velvivo.adapter.reply.LikeTextView;
import com.velvivo.adapter.show.CookbookListTopAdapter;
import com.velvivo.adapter.show.ShowListTopAdapter;
import com.velvivo.cache.ContactsCache;
import com.velvivo.dao.Contacts;
import com.velvivo.dao.IndexShow;
import com.velvivo.dao.IndexShowDao;
import com.velvivo.dao.Likes;
import com.velvivo.dao.LikesDao;
import com.velvivo.dao.Notice;
import com.velvivo.dao.NoticeDao;
import com.velvivo.dao.Remind;
import com.velvivo.dao.Reply;
import com.velvivo.dao.ReplyDao;
import com.velvivo.dao.Share;
import com.velvivo.dao.ShareDao;
import com.velvivo.net.AsyncHttpClientFactory;
import com.velvivo.push.AVOSPushReceiver;
import com.velvivo.util.ResponseJsonParseUtil;
import com.velvivo.util.StringUtil;

import de.greenrobot.dao.query.QueryBuilder;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpStatus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CookbookListFragment extends Fragment {

    private View baseView;
    private PullToRefreshListView listView;
    private Context context;
    private CookbookListTopAdapter noticeTopListAdapter;
    /**
     * Set in onCreateView and cleared in onDestroy, so getInstance returns null before the view is
     * created and after destruction; callers must check for null.
     */
    private static CookbookListFragment instance;
    /**
     * Blocks repeated load-more requests. onLastItemVisible clears it before starting a task, and
     * onPostExecute sets it back to true, or to false again when nothing came back.
     */
    private boolean hasMoreData = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            context = getActivity();
            instance = this;
            // Inflating with a null parent means layout parameters declared on the root view of
            // the layout are not applied against the container.
            baseView = inflater.inflate(R.layout.fragment_cookbook_list, null);
            initview();
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
                    | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            //软键盘隐藏
        return baseView;
    }

    //初始化控件和数据
    private void initview() {
        listView = (PullToRefreshListView) baseView.findViewById(R.id.notice_list);
        // The adapter receives both the inner ListView and the root view, so it can work with rows
        // and the surrounding layout directly.
        noticeTopListAdapter = new CookbookListTopAdapter(context, listView.getRefreshableView(), baseView);
        listView.setAdapter(noticeTopListAdapter);
        initIndicator();
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // GetDataTask takes inversion, postTime and autoRefresh, in that order. An empty
                // postTime makes onPostExecute fall back to the current time if it needs local
                // data.
                new GetDataTask().execute("0", "", "false");
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                List<Notice> data = noticeTopListAdapter.getData();
                // Paging needs an existing last item, whose post time in milliseconds is the
                // cursor. For example, an oldest shown time of 1000 sends "1" and "1000" to fetch
                // older entries.
                if (data.size() > 0 && hasMoreData) {
                    new GetDataTask().execute("1", String.valueOf(data.get(data.size() - 1).getPostTime().getTime()), "false");
                }
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                //先隐藏软键盘
                MainActivity.getInstance().hideInput();
                // Subtracts one because the click position counts the list's header row ahead of
                // the adapter's items, so position 1 maps to adapter item 0.
                Notice notice = (Notice) noticeTopListAdapter.getItem(position - 1);
                // Only type 1 entries open the subject list; clicks on other types do nothing.
                if (notice.getType() == 1) {
                    Intent intent = new Intent(context, ShowSubjectListActivity.class);
                    intent.putExtra("mainBabyshowTitle", notice.getTitle());
                    intent.putExtra("mainBabyshowId", notice.getId());
                    intent.putExtra("type", 1);
                    startActivity(intent);
                    ((Activity) context).overridePendingTransition(R.anim.bottom_in, R.anim.zoom_out);
                }
            }
        });

        //上拉加载更多
        listView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
            @Override
            public void onLastItemVisible() {
                List<Notice> data = noticeTopListAdapter.getData();
                if (data.size() > 0 && hasMoreData) {
                    // Started from scrolling rather than a gesture, so autoRefresh is "true".
                    // hasMoreData is cleared right after to stop further callbacks from queuing
                    // more tasks until this one finishes.
                    new GetDataTask().execute("1", String.valueOf(data.get(data.size() - 1).getPostTime().getTime()), "true");
                    hasMoreData = false;
                }
            }
        });
        noticeTopListAdapter.setItemClickListener(new ShowListTopAdapter.ItemClick() {
            @Override
            public void onItemClick(long id) {
                // Looks up the IndexShow for this id and the current user. unique() returns null
                // when nothing matches, which the next check handles.
                IndexShow indexshow = VelvivoApp.getInstance().getDaoSession().getIndexShowDao().queryBuilder().where(IndexShowDao.Properties.Id.eq(id), IndexShowDao.Properties.MemberOf.eq(VelvivoApp.getCurrentUser())).unique();
                if (indexshow != null && indexshow.getType() == 1) {
                    Intent intent = new Intent(context, ShowSubjectListActivity.class);
                    intent.putExtra("mainBabyshowTitle", indexshow.getTitle());
                    intent.putExtra("mainBabyshowId", indexshow.getId());
                    intent.putExtra("type", 1);
                    startActivity(intent);
                    ((Activity) context).overridePendingTransition(R.anim.bottom_in, R.anim.zoom_out);
                }
            }
        });
        // The two true flags pause image loading while the list is dragged and while it flings,
        // and resume it afterwards.
        listView.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), true, true));
        // Shows up to ten cached notices older than now straight away, so the list is not blank
        // while the refresh runs.
        List<Notice> localData = initLocalData(0, new Date().getTime());
        if (localData.size() > 0) {
            noticeTopListAdapter.setData(localData);
            noticeTopListAdapter.notifyDataSetChanged();
        }
        // Puts the pull-down header into its refreshing state on first display.
        listView.setRefreshing();
    }


    /**
     * 通知数据更新
     *
     */
    public void notifyLikeAdd(Likes likes, Notice notice) {
        boolean exist = false;
        int begin = listView.getRefreshableView().getFirstVisiblePosition();
        int end = listView.getRefreshableView().getLastVisiblePosition();
        int headers = listView.getRefreshableView().getHeaderViewsCount();
        // i is a ListView position and i - headers is the adapter index. The count check keeps
        // footer positions out. Example: begin 0, one header, end 5 covers adapter items 0 to 4.
        for (int i = Math.max(begin, headers); i <= end && i - headers < noticeTopListAdapter.getCount(); i++) {
            Notice n = (Notice) noticeTopListAdapter.getItem(i - headers);
            if (n.getId().longValue() == notice.getId().longValue()) {
                // The child view index is relative to the first visible position.
                View v = listView.getRefreshableView().getChildAt(i - begin);

                // A null child leaves exist false, so after the break the fallback loop below adds
                // the like to the model instead.
                if (v != null) {
                    exist = true;
                    //同时更新数据结构
                    if (n.getLikes() == null) {
                        n.setLikes(new ArrayList<Likes>());
                    }
                    n.getLikes().add(likes);
                    // The count comes from the incoming notice rather than from the size of the
                    // local likes list.
                    n.setLikeCount(notice.getLikeCount());

                    LikeTextView likeFlow = (LikeTextView) v.findViewById(R.id.like_fl);
                    RelativeLayout rlLikes = (RelativeLayout) v.findViewById(R.id.like_detail_rl);
                    TextView likeCount = (TextView) v.findViewById(R.id.like_count);
                    // The like bar is revealed only when the incoming notice carries likes, and
                    // its text is built from that notice's list.
                    if (notice.getLikes() != null && notice.getLikes().size() > 0) {
                        v.findViewById(R.id.line).setVisibility(View.VISIBLE);
                        rlLikes.setVisibility(View.VISIBLE);
                        likeFlow.setHtmlText(notice.getLikes());
                        likeCount.setText(String.valueOf(n.getLikeCount()));
                    }
                }
                break;
            }
        }
        // Off-screen items get the like added to their data, and notifyDataSetChanged redraws them
        // when they scroll into view.
        if (!exist) {
            // 没有找到可见项，更新数据结构
            for (Notice n : noticeTopListAdapter.getData()) {
                if (n.getId().longValue() == notice.getId().longValue()) {
                    n.getLikes().add(likes);
                    noticeTopListAdapter.notifyDataSetChanged();
                    break;
                }
            }
        }
    }

    /**
     * 通知数据更新
     *
     */
    public void notifyReplyAdd(Notice notice, Reply reply) {
        // Adds a reply to the matching notice. Visible matches also trigger an adapter refresh,
        // while off-screen matches change only the data.
        boolean exist = false;
        int begin = listView.getRefreshableView().getFirstVisiblePosition();
        int end = listView.getRefreshableView().getLastVisiblePosition();
        int headers = listView.getRefreshableView().getHeaderViewsCount();
        for (int i = Math.max(begin, headers); i <= end && i - headers < noticeTopListAdapter.getCount(); i++) {
            Notice n = (Notice) noticeTopListAdapter.getItem(i - headers);
            if (n.getId().longValue() == notice.getId().longValue()) {
                exist = true;
                //更新数据结构
                if (n.getReplys() == null) {
                    n.setReplys(new ArrayList<Reply>());
                }
                n.getReplys().add(reply);
                noticeTopListAdapter.notifyDataSetChanged();
                break;
            }
        }
        if (!exist) {
            // 没有找到可见项，更新数据结构
            for (Notice n : noticeTopListAdapter.getData()) {
                if (n.getId().longValue() == notice.getId().longValue()) {
                    n.getReplys().add(reply);
                    break;
                }
            }
        }
    }

    /**
     * 刷新页面
     */
    public void updatePage(Notice notice) {
        // Inserts at the top without sorting, so a newer notice is expected; the next load
        // re-sorts the list anyway.
        if (notice != null) {
            noticeTopListAdapter.getData().add(0, notice);
            noticeTopListAdapter.notifyDataSetChanged();
        }
    }

    /**
     * 更新数据源
     */
    public void notifyDataChange(Notice notice) {
        // Replaces every entry with the same post user (two nulls count as equal) and the same
        // sameFlag, so several rows can be replaced by one notice.
        if (notice != null) {
            List<Notice> datas = noticeTopListAdapter.getData();
            for (int i = 0; i < datas.size(); i++) {
                Notice n = datas.get(i);
                boolean sameUser = n.getPostUserid() == null
                        ? notice.getPostUserid() == null
                        : n.getPostUserid().equals(notice.getPostUserid());
                if (sameUser && n.getSameFlag().equals(notice.getSameFlag())) {
                    datas.set(i, notice);
                }
            }
            noticeTopListAdapter.notifyDataSetChanged();
        }
    }

    /**
     * 通知界面
     */
    public void notifyWhenRemindCreate(Remind remin) {
        // Returns before the view is built or while the list is empty, so reminders arriving early
        // are dropped rather than stored.
        if (listView == null || noticeTopListAdapter == null) {
            return;
        }
        if (noticeTopListAdapter.getCount() == 0) {
            return;
        }
        // The adapter keeps track of the subject id, so rows for that subject can show the
        // reminder on the next redraw.
        noticeTopListAdapter.addRemind(remin.getSubjectId());
        noticeTopListAdapter.notifyDataSetChanged();
    }

    /**
     * 删除数据
     */
    public void deleteNotice(long noticeId, int type) {
        // Removes only the first entry matching both id and type. setData is given the same list
        // object the adapter already holds.
        List<Notice> datas = noticeTopListAdapter.getData();
        int index = -1;
        for (int i = 0; i < datas.size(); i++) {
            Notice n = datas.get(i);
            if (n.getId() == noticeId && type == n.getType()) {
                index = i;
                break;
            }
        }
        if (index >= 0) {
            datas.remove(index);
            noticeTopListAdapter.setData(datas);
            noticeTopListAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Loads up to ten type-3 notices of the current user posted before postTime, newest first. It
     * attaches each one's share, contact name and icon, up to fifty replies and all likes, both
     * oldest first. It returns an empty list when there is no current user.
     */
    private List<Notice> initLocalData(int inversion, long postTime) {

        NoticeDao noticeDao = VelvivoApp.getInstance().getDaoSession().getNoticeDao();
        List<Notice> localData = new ArrayList<Notice>();
        if (!StringUtil.isEmptyOrCharNull(VelvivoApp.getCurrentUser())) {
            ShareDao shareDao = VelvivoApp.getInstance().getDaoSession().getShareDao();
            LikesDao likesDao = VelvivoApp.getInstance().getDaoSession().getLikesDao();
            ReplyDao replyDao = VelvivoApp.getInstance().getDaoSession().getReplyDao();
            QueryBuilder<Notice> cqb = noticeDao.queryBuilder();
            cqb.where(NoticeDao.Properties.Type.eq(3), NoticeDao.Properties.MemberOf.eq(VelvivoApp.getCurrentUser()), NoticeDao.Properties.PostTime.lt(postTime));
            cqb.limit(10);
            cqb.orderDesc(NoticeDao.Properties.PostTime);
            List<Notice> result = cqb.list();
            if (result != null && result.size() > 0) {
                for (Notice info : result) {
                    Share s = shareDao.queryBuilder().where(ShareDao.Properties.RelationId.eq(info.getId()), (ShareDao.Properties.Type.eq(3))).unique();
                    info.setShare(s);
                    // ContactsCache is keyed by int, so the long user id is narrowed. When there
                    // is no cached contact, the name and icon already on the notice are kept.
                    Contacts c = ContactsCache.get(info.getPostUserid().intValue());
                    if (c != null) {
                        info.setPostUsername(c.getRelationShow());
                        info.setPostUsericon(c.getPicture());
                    }
                    QueryBuilder<Likes> likesQb = likesDao.queryBuilder();
                    QueryBuilder<Reply> replyQb = replyDao.queryBuilder();
                    replyQb.where(ReplyDao.Properties.MemberOf.eq(VelvivoApp.getCurrentUser()), ReplyDao.Properties.Type.eq(info.getType()), ReplyDao.Properties.RelationId.eq(info.getId()));
                    replyQb.orderAsc(ReplyDao.Properties.ReplyTime);
                    replyQb.limit(50);
                    info.setReplys(replyQb.list());
                    likesQb.where(LikesDao.Properties.MemberOf.eq(VelvivoApp.getCurrentUser()), LikesDao.Properties.Type.eq(info.getType()), LikesDao.Properties.RelationId.eq(info.getId()));
                    likesQb.orderAsc(LikesDao.Properties.LikeTime);
                    info.setLikes(likesQb.list());
                    localData.add(info);
                }
            }
        }
        return localData;
    }

    /**
     * Parameters: inversion "0" fetches the newest items and "1" fetches items older than
     * postTime. postTime is epoch milliseconds or empty.
     */
    class GetDataTask extends AsyncTask<String, Void, List<Notice>> {
        private String inversion;
        private String postTime;
        private String autoRefresh;

        @Override
        protected List<Notice> doInBackground(String... params) {
            // Final so the response handler can fill it. SyncHttpClient runs the handler on this
            // thread before get returns, so the list is complete by the return.
            final List<Notice> result = new ArrayList<Notice>();
            RequestParams rp = new RequestParams();
            inversion = params[0];
            postTime = params[1];
            autoRefresh = params[2];
            rp.add("inversion", params[0]);
            rp.add("postTime", params[1]);
            //服务器连接成功执行success中的代码，连接不成功不会执行
            SyncHttpClient syncHttpClient = AsyncHttpClientFactory.createSyncHttpClient();
            syncHttpClient.get("http://m.app.example/support//homepage/cookbook", rp, new TextHttpResponseHandler() {

                @Override
                public void onSuccess(int statusCode, Header[] headers, String responseString) {
                    // Only an HTTP 200 body is parsed. Any other status leaves the result empty,
                    // which leads to the local fallback.
                    if (statusCode == HttpStatus.SC_OK) {
                        try {
                            JSONArray jsonArray = new JSONArray(responseString);
                            for (int i = 0; i < jsonArray.length(); i++) {
                                // Each element is parsed on its own, so one bad item is skipped
                                // without losing the rest.
                                try {
                                    JSONObject noticeJsonObject = jsonArray.getJSONObject(i);
                                    Notice temp = ResponseJsonParseUtil.parseNoticeObject(noticeJsonObject);
                                    if (temp != null) {
                                        result.add(temp);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBytes) {

                    super.onSuccess(statusCode, headers, responseBytes);

                }

                // Failures leave result empty, so onPostExecute loads local data for the same
                // cursor.
                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {

                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBytes, Throwable throwable) {
                    super.onFailure(statusCode, headers, responseBytes, throwable);
                }
            });
            return result;
        }

        @Override
        protected void onPostExecute(List<Notice> notices) {
            // Re-enables load-more before the checks below decide whether there is anything left.
            hasMoreData = true;
            //服务器数据库删除的数据都不要显示
            List<Notice> deletes = new ArrayList<Notice>();
            int inversionInt = Integer.parseInt(inversion);
            // Without a cursor, the current time is used, so the local query returns the newest
            // cached notices.
            long postTimeLong = new Date().getTime();
            if (postTime.length() > 0) {
                postTimeLong = Long.parseLong(postTime);
            }
            //没有取到服务器数据时加载本地数据源
            if (notices.size() == 0) {
                notices = initLocalData(inversionInt, postTimeLong);
            }
            // This is the adapter's own list, so the removals and additions below change the
            // displayed data directly.
            List<Notice> oldData = noticeTopListAdapter.getData(); //保留之前已经显示过的数据
            if (notices.size() > 0) {
                for (Notice notice : notices) {
                    // Status -1 marks a notice deleted on the server. Such entries are removed
                    // from both the new batch and the existing list.
                    if (notice.getStatus() == -1) {
                        deletes.add(notice);
                    }
                }
                notices.removeAll(deletes);
                int beforeRemoveSize = oldData.size();
                // removeAll relies on Notice equality. Removing the fresh notices first keeps a
                // re-fetched item from appearing twice.
                oldData.removeAll(deletes);
                oldData.removeAll(notices);
                int afterRemoveSize = oldData.size();
                // This covers a refresh that returns a full page of ten whose removals shrank the
                // old list by exactly ten. For example, 30 old items dropping to 20 means every
                // fetched item was already shown. Placement here matters little, because the sort
                // below reorders everything.
                if (inversionInt == 0 && notices.size() == 10 && (beforeRemoveSize - afterRemoveSize) == notices.size()) {
                    oldData.addAll(notices);
                } else if (inversionInt == 0) {//拉到的数据放在表头
                    oldData.addAll(0, notices);
                } else {//拉取更旧的消息
                    // Older pages go to the end before sorting.
                    oldData.addAll(oldData.size(), notices);
                }
                // Sorts newest post time first, so the final order does not depend on the
                // insertion branch taken above.
                Collections.sort(oldData, new NoticeCompare());
                noticeTopListAdapter.setData(oldData);
                noticeTopListAdapter.notifyDataSetChanged();
            } else {
                // With nothing from the server or the cache, paging stops. The list is limited to
                // pulling from the start, which disables the pull-up gesture.
                hasMoreData = false;
                listView.onRefreshComplete();
                listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
            }
            listView.onRefreshComplete();
        }

    }

    public CookbookListTopAdapter getNoticeTopListAdapter() {
        return noticeTopListAdapter;
    }


    public static CookbookListFragment getInstance() {
        return instance;
    }

    @Override
    public void onDestroy() {
        instance = null;
        super.onDestroy();
    }

    /**
     * 获取最新的消息
     */
    public void onRefresh() {
        // Same as a pull-down refresh, but with autoRefresh "true" because it is started in code.
        new GetDataTask().execute("0", "", "true");
    }

    /**
     * 通过反射清空 mChildFragmentManager
     */
    @Override
    public void onDetach() {
        super.onDetach();

        try {
            // Reaches the private child fragment manager field in the support Fragment class and
            // sets it to null once the fragment is detached.
            Field childFragmentManager = Fragment.class
                    .getDeclaredField("mChildFragmentManager");
            childFragmentManager.setAccessible(true);
            childFragmentManager.set(this, null);

        } catch (NoSuchFieldException e) {
            // If the field is missing or cannot be written, detaching throws at runtime instead of
            // continuing.
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    private void initIndicator() {
        // The first proxy applies to the pull-down header only, and the second to the pull-up
        // footer only.
        ILoadingLayout startLabels = listView
                .getLoadingLayoutProxy(true, false);
        startLabels.setPullLabel("下拉刷新...");// 刚下拉时，显示的提示
        startLabels.setRefreshingLabel("正在刷新...");// 刷新时
        startLabels.setReleaseLabel("松开刷新...");// 下来达到一定距离时，显示的提示

        ILoadingLayout endLabels = listView.getLoadingLayoutProxy(false, true);
        endLabels.setPullLabel("加载更多...");// 刚上拉时，显示的提示
        endLabels.setRefreshingLabel("正在加载...");// 加载时
        endLabels.setReleaseLabel("松开加载更多...");// 上拉达到一定距离时，显示的提示
    }

    @Override
    public void onResume() {
        super.onResume();
        // Clears any pending notice notification while this list is on screen.
        AVOSPushReceiver.cancelNoticeNotification();
        // Paired with onFragmentEnd in onPause under the same name, so the analytics time covers
        // only the visible period.
        AVAnalytics.onFragmentStart("CookbookFragment");
    }

    @Override
    public void onPause() {
        super.onPause();
        AVAnalytics.onFragmentEnd("CookbookFragment");
    }

    class NoticeShowInfo {
        int type;
        long id;
        long postTime;
    }
}

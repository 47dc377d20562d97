/*
 * Downloads the remind list synchronously in the background, saves every remind locally, and sorts
 * each one by the current user's status in it. Expired reminds with status 1 are collected as
 * missed unless the stored copy already has status 2. New, not yet due reminds with status 1 are
 * counted. On the UI thread the count raises the remind counters, and missed reminds open a
 * non-cancelable alarm dialog for the first one, after which each is set to status 2 on the
 * server.
 */
package com.velvivo.task;

import android.os.AsyncTask;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.loopj.android.http.highversion.JsonHttpResponseHandler;
import com.loopj.android.http.highversion.RequestParams;
import com.loopj.android.http.highversion.SyncHttpClient;
import com.loopj.android.http.highversion.TextHttpResponseHandler;
import com.velvivo.R;
import com.velvivo.VelvivoApp;
import com.velvivo.activity.MainActivity;
import com.velvivo.dao.Remind;
import com.velvivo.dao.RemindDao;
import com.velvivo.dao.RemindSubjectRel;
import com.velvivo.net.AsyncHttpClientFactory;
import com.velvivo.net.RestClient;
import com.velvivo.service.RemindCountService;
import com.velvivo.util.RemindMessageCountUtil;
import com.velvivo.util.db.RemindDBHelper;
import com.velvivo.view.dialog.AlarmDialog;
import com.velvivo.view.dialog.ChoiceGroupsDialog;

import de.greenrobot.dao.query.QueryBuilder;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.Header;

public class RemindMessageTask extends AsyncTask<Void, Void, Void> {


    /**
     * Reminds not stored before whose status for the user is 1 and whose time has not passed.
     */
    int count = 0;

    List<Remind> missReminded = new ArrayList<>();


    @Override
    protected Void doInBackground(Void... params) {
        SyncHttpClient client = AsyncHttpClientFactory.createSyncHttpClient();
        // The sync client runs the handler before get returns, so count and missReminded are
        // filled by the time doInBackground ends. A failure leaves both empty.
        client.get("https://m.app.example/support//remind", new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {

            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                JSONArray response = JSON.parseArray(responseString);
                for (int i = 0; i < response.size(); i++) {
                    JSONObject o = (JSONObject) response.get(i);
                    Remind remind = JSON.parseObject(o.toString(), Remind.class);
                    remind.setSubjectString(o.getString("subject"));

                    QueryBuilder<Remind> rqb = VelvivoApp.getInstance().getDaoSession().getRemindDao().queryBuilder();
                    rqb.where(RemindDao.Properties.Owner.eq(VelvivoApp.getCurrentUser()), RemindDao.Properties.Id.eq(remind.getId()));
                    // The stored copy is read before the new one is saved, so it reflects the
                    // state before this download.
                    Remind r = rqb.unique();
                    // Example: status 1, time passed, stored copy with status 2 gives not missed;
                    // the same remind with no stored copy is missed.
                    if (getMyStatus(remind) == 1) {
                        if (r != null) {
                            if (getMyStatus(r) != 2) {
                                if (expire(remind)) {
                                    missReminded.add(remind);
                                }
                            }
                        } else {
                            if (expire(remind)) {
                                missReminded.add(remind);
                            }
                        }

                    }

                    if (r == null && getMyStatus(remind) == 1) {
                        if (!expire(remind)) {
                            count++;
                        }
                    }
                    // Every downloaded remind is saved, whatever its status, after the comparisons
                    // above.
                    RemindDBHelper.save(remind);


                }
            }
        });
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        if (count > 0) {
            RemindMessageCountUtil.increateRemindMessageCount(count);
            RemindCountService.increase(count);
        }
        if (missReminded.size() > 0) {
            AlarmDialog dialog = new AlarmDialog(MainActivity.getInstance(), R.style.listview_AlertDialog_style, new ChoiceGroupsDialog.DialogDoneListener() {
                @Override
                public void onDone(Object object) {

                }

                @Override
                public void onCancle() {

                }
            }, missReminded.get(0));
            // The dialog shows the first missed remind together with the total number missed.
            dialog.setMissRemindCount(missReminded.size());
            dialog.setCanceledOnTouchOutside(false);
            dialog.setCancelable(false);
            dialog.show();
            // Runs right after the dialog is shown, so the missed reminds are marked on the server
            // whatever the user does in the dialog.
            changeStatus();
        }
    }

    private void changeStatus() {
        if (missReminded.size() > 0) {
            for (Remind remind : missReminded) {
                RequestParams p = new RequestParams();
                p.put("status", String.valueOf(2));
                // Each missed remind gets its own PUT with status 2, and the response is not
                // examined.
                RestClient.put("/remind/" + remind.getId(), p, new JsonHttpResponseHandler());
            }
        }
    }

    private boolean expire(Remind remind) {
        // Expired means the remind time is strictly before the current time.
        return remind.getRemindTime().getTime() < new Date().getTime();
    }


    /**
     * Returns the status of the first rel whose auth id equals the current user id, and 0 when
     * rels are null or empty or none matches.
     */
    private int getMyStatus(Remind remind) {
        if (remind.getRels() != null && remind.getRels().size() > 0) {
            for (RemindSubjectRel rel : remind.getRels()) {
                if (rel.getRemindAuthId().longValue() == VelvivoApp.getCurrentUserId()) {
                    return rel.getStatus();
                }
            }
        }
        return 0;
    }
}

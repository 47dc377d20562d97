/*
 * Fetches pending messages on a background thread and counts them through ResponseJsonParseUtil.
 * It then adds that count to the remind counter and the system message counter on the UI thread.
 */
package com.velvivo.task;

import android.os.AsyncTask;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.loopj.android.http.highversion.SyncHttpClient;
import com.loopj.android.http.highversion.TextHttpResponseHandler;
import com.velvivo.net.AsyncHttpClientFactory;
import com.velvivo.service.RemindCountService;
import com.velvivo.util.ResponseJsonParseUtil;
import com.velvivo.util.SystemMessageCountUtil;

import org.apache.http.Header;

public class MergeStudentTask extends AsyncTask<Void, Void, Integer> {
    /**
     * Written by the response handler and returned from doInBackground; it stays 0 when the
     * request fails.
     */
    int result = 0;

    @Override
    protected Integer doInBackground(Void... params) {
        SyncHttpClient client = AsyncHttpClientFactory.createSyncHttpClient();
        // The client is synchronous, so the handler runs before get returns and result is already
        // set by the time it is returned.
        client.get("https://m.app.example/support/undecided/message", new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                JSONArray array = JSON.parseArray(responseString);
                result = ResponseJsonParseUtil.parseDecidedMessage(array);
            }

        });
        return result;

    }

    @Override
    protected void onPostExecute(Integer result) {
        RemindCountService.increase(result);
        SystemMessageCountUtil.increaseDecidedMessageCount(result);

    }
}

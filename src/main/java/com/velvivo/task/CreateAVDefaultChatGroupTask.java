package com.velvivo.task;

import android.os.AsyncTask;

import com.avos.avoscloud.PushService;
import com.loopj.android.http.highversion.JsonHttpResponseHandler;
import com.loopj.android.http.highversion.SyncHttpClient;
import com.velvivo.VelvivoApp;
import com.velvivo.activity.MainActivity;
import com.velvivo.message.AVOSSessionManager;
import com.velvivo.net.AsyncHttpClientFactory;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs after the user joined a class. The class's chat group is kept by the backend, which adds
 * the new member and announces it on the class's push channel (a GROUPS push, which
 * AVGroupPushReceiver turns into the local chat group and its welcome tip). So this task makes
 * sure the device hears that: it reads the user's groups from the server now (the class joined a
 * moment ago is not in the local database yet), subscribes the push channel of each, and opens
 * the chat session so realtime group events arrive as well.
 */
public class CreateAVDefaultChatGroupTask extends AsyncTask<Void, Void, List<String>> {

	@Override
	protected List<String> doInBackground(Void... params) {
		final List<String> channels = new ArrayList<String>();
		SyncHttpClient client = AsyncHttpClientFactory.createSyncHttpClient();
		// The synchronous client runs the handler before get returns.
		client.get("https://m.app.example/support/contacts/groups", new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
				for (int i = 0; i < response.length(); i++) {
					JSONObject group = response.optJSONObject(i);
					if (group != null && group.has("id")) {
						// Channel names are the decimal group ids.
						channels.add(String.valueOf(group.optLong("id")));
					}
				}
			}
		});
		return channels;
	}

	@Override
	protected void onPostExecute(List<String> channels) {
		for (String channel : channels) {
			PushService.subscribe(VelvivoApp.getInstance(), channel, MainActivity.class);
		}
		AVOSSessionManager.openSession();
	}
}

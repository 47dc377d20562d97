package com.velvivo.task;

import android.os.AsyncTask;

import com.velvivo.dao.Groups;
import com.velvivo.message.ChatMessageReceiver;
import com.velvivo.util.ResponseJsonParseUtil;

import java.util.List;

import org.json.JSONArray;

/**
 * Parses a groups JSON array and writes it to local SQLite off the UI thread, then notifies
 * listeners and hands on the chat messages parked for contacts not known before, on the UI thread.
 */
public class ParseContactsAsyncTask extends AsyncTask<JSONArray, Void, Boolean> {

	@Override
	protected Boolean doInBackground(JSONArray... params) {
		JSONArray array = params[0];
		List<Groups> grouList = ResponseJsonParseUtil.parseGroups(array);
		ResponseJsonParseUtil.updateLocalSqlite(grouList);
		return true;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		ResponseJsonParseUtil.notifyDataSetChange();
		ChatMessageReceiver.getReceiver().onContactsRefreshed();
	}

}

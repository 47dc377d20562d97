/*
 * Handles two merge-related pushes for the signed-in user. A pending decision message is saved to
 * the database, and the remind count and decided-message count grow only the first time its id is
 * seen. A merge result replaces the matching record in the list of unhandled merge records, which
 * is kept as JSON in preferences, and marks that record with status 0 and type 3.
 */
package com.velvivo.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.avos.avoscloud.AVAnalytics;
import com.velvivo.VelvivoApp;
import com.velvivo.bean.MergenceMessage;
import com.velvivo.dao.DecidedMessage;
import com.velvivo.service.RemindCountService;
import com.velvivo.util.PreferencesUtil;
import com.velvivo.util.StringUtil;
import com.velvivo.util.SystemMessageCountUtil;
import com.velvivo.util.db.DecidedMessageDBHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MergeStudentPushReceiver extends BroadcastReceiver {

	String ACTION = "com.velvivo.avos.UNDECIDEDMESSAGE";
	String Handle_action = "com.velvivo.avos.STUDENTMERGERESULT";

	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			if (!VelvivoApp.getInstance().isLogin()) {
				return ;
			}
			String action = intent.getAction();
			// This branch has its own catch, so any failure here, not only JSON parsing, is
			// reported to analytics.
			if (action.equals(ACTION)) {
				try {
					JSONObject jsonObject = new JSONObject(intent
				            .getExtras().getString(
				                    "com.avos.avoscloud.Data"));
				    String content = jsonObject.getString("content");
				    
				    DecidedMessage decidedMsg = JSON.parseObject(content, DecidedMessage.class);
					// The lookup runs before the save, so a repeated push with the same id updates
					// the row without raising the counts again.
					if (DecidedMessageDBHelper.getDecidedMessage(decidedMsg.getId()) == null) {
						// a new message raises the remind count and the decided message count
						RemindCountService.increase(1);
						SystemMessageCountUtil.increaseDecidedMessageCount(1);
					}
				    DecidedMessageDBHelper.insertOrUpdate(decidedMsg);
				} catch (Exception e) {
					AVAnalytics.onError(context,e.getMessage());
				}
			} else if (action.equals(Handle_action)) {
				JSONObject jsonObject = new JSONObject(intent.getExtras().getString(
						"com.avos.avoscloud.Data"));
				String content = jsonObject.getString("content");
				com.alibaba.fastjson.JSONObject jsonObj = JSON.parseObject(content);
				JSONArray jsonArray = null;
				List<MergenceMessage> records = new ArrayList<MergenceMessage>();
				String recordStr = PreferencesUtil.getString(VelvivoApp.getInstance(),
						PreferencesUtil.getKey("values_key_my_baby_unhandle_data"),
						"app_values");
				MergenceMessage mergence = JSON.parseObject(
						jsonObj.getJSONObject("mergenceMessage").toJSONString(),
						MergenceMessage.class);
				// replace the stored record that matches the handled one
				if (!StringUtil.isEmptyOrCharNull(recordStr)
								&& JSON.parseArray(recordStr).size() != 0) {
					jsonArray = JSON.parseArray(recordStr);
					for (int i = 0; i < jsonArray.size(); i++) {
						com.alibaba.fastjson.JSONObject jb = jsonArray.getJSONObject(i);
						MergenceMessage m = JSON.parseObject(jb.toJSONString(), MergenceMessage.class);
						// Records keep their order, and a stored record whose id equals the
						// result's is replaced by the updated result; the others are copied
						// unchanged.
						if (m.getRecordId() == mergence.getRecordId()) {
							mergence.setStatus(0);
							mergence.setType(3);
							records.add(mergence);
						} else {
							records.add(m);
						}
					}
					// The whole rebuilt list is written back and replaces the previous value.
					String str = JSON.toJSONString(records);
					PreferencesUtil.putString(VelvivoApp.getInstance(),
							PreferencesUtil.getKey("values_key_my_baby_unhandle_data"),
							str, "app_values");
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}

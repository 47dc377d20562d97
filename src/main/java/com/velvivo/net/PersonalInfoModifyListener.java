/*
 * Replays profile edits that are still cached once the network returns. onNetworkConnected posts
 * each cached field, together with the account id, in its own request. A success stores the reply
 * and drops that field, so only unsent fields stay in the file. A failure with any status other
 * than 200 registers this listener again with NetworkChangeReceiver.
 */
package com.velvivo.net;

import android.content.Context;

import com.loopj.android.http.highversion.RequestParams;
import com.loopj.android.http.highversion.TextHttpResponseHandler;
import com.velvivo.util.PreferencesUtil;

import org.apache.http.Header;

import java.util.Map;

/**
 * Sends again the profile changes that PersonalInfoEditActivity could not send. They wait in the
 * preferences file PreferencesUtil.getKey("user_modify_info_cache") as field name to value, beside
 * "last_modify_time". Each field goes in its own request, as the screen sends it.
 */
public class PersonalInfoModifyListener {

	/**
	 * Passed through PreferencesUtil.getKey to get the real file name, and onSuccess edits that
	 * same file.
	 */
	private static final String CACHE = "user_modify_info_cache";
	private static final String LAST_MODIFY_TIME = "last_modify_time";
	private static final String URL = "http://m.service.example/support//user";

	private final String userId;

	public PersonalInfoModifyListener(String userId) {
		this.userId = userId;
	}

	public void onNetworkConnected(final Context context) {
		final String file = PreferencesUtil.getKey(CACHE);
		Map<String, ?> pending = context.getSharedPreferences(file, Context.MODE_PRIVATE).getAll();
		for (Map.Entry<String, ?> entry : pending.entrySet()) {
			final String key = entry.getKey();
			if (LAST_MODIFY_TIME.equals(key) || entry.getValue() == null) {
				continue;
			}
			RequestParams param = new RequestParams();
			param.put("accountId", userId);
			// Values of any stored type go out as text, so an Integer 3 is sent as "3".
			param.put(key, String.valueOf(entry.getValue()));
			AsyncHttpClientFactory.createClient().post(URL, param, new TextHttpResponseHandler() {
				@Override
				public void onFailure(int statusCode, Header[] headers,
						String responseString, Throwable throwable) {
					// equals and hashCode compare only userId, so a listener made again for the
					// same user is equal to this one.
					if (statusCode != 200) {
						NetworkChangeReceiver.registerNetworkChangeListener(PersonalInfoModifyListener.this);
					}
				}

				@Override
				public void onSuccess(int statusCode, Header[] headers,
						String responseString) {
					PreferencesUtil.putString(context, LAST_MODIFY_TIME, responseString, file);
					// Removing the key after a success keeps a later reconnect from sending that
					// field twice. With several fields, the last reply to arrive is the one left
					// as the stored time.
					PreferencesUtil.remove(context, key, file);
				}
			});
		}
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof PersonalInfoModifyListener
				&& ((PersonalInfoModifyListener) o).userId.equals(userId);
	}

	@Override
	public int hashCode() {
		return userId.hashCode();
	}
}

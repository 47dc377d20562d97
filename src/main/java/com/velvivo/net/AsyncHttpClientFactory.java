package com.velvivo.net;

import com.loopj.android.http.highversion.AsyncHttpClient;
import com.loopj.android.http.highversion.SyncHttpClient;
import com.velvivo.VelvivoApp;

/**
 * New clients for calls with a full URL. Each carries the key that login stored, as header
 * app_key. The sync client runs the request and its callbacks on the calling thread.
 */
public class AsyncHttpClientFactory {

	public static AsyncHttpClient createClient() {
		AsyncHttpClient client = new AsyncHttpClient();
		client.addHeader("app_key", VelvivoApp.getBabyzoneAppKey());
		return client;
	}

	public static SyncHttpClient createSyncHttpClient() {
		SyncHttpClient client = new SyncHttpClient();
		client.addHeader("app_key", VelvivoApp.getBabyzoneAppKey());
		return client;
	}
}

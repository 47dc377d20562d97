package com.velvivo.net;

import com.loopj.android.http.ResponseHandlerInterface;
import com.loopj.android.http.highversion.AsyncHttpClient;
import com.loopj.android.http.highversion.RequestParams;
import com.velvivo.VelvivoApp;

/**
 * Calls of the backend API under BASE_URL with one shared client. Paths are relative
 * ("ua/login", "/remind/12"). Each request carries the key that login stored, as header app_key.
 */
public class RestClient {

	private static final String BASE_URL = "https://m.app.example/support/";

	private static AsyncHttpClient client = AsyncHttpClientFactory.createClient();

	public static AsyncHttpClient getAsyncHttpClient() {
		return client;
	}

	public static void get(String url, ResponseHandlerInterface responseHandler) {
		addAppKey();
		client.get(getAbsoluteUrl(url), responseHandler);
	}

	public static void get(String url, RequestParams params, ResponseHandlerInterface responseHandler) {
		addAppKey();
		client.get(getAbsoluteUrl(url), params, responseHandler);
	}

	public static void post(String url, ResponseHandlerInterface responseHandler) {
		addAppKey();
		client.post(getAbsoluteUrl(url), responseHandler);
	}

	public static void post(String url, RequestParams params, ResponseHandlerInterface responseHandler) {
		addAppKey();
		client.post(getAbsoluteUrl(url), params, responseHandler);
	}

	public static void put(String url, ResponseHandlerInterface responseHandler) {
		addAppKey();
		client.put(getAbsoluteUrl(url), responseHandler);
	}

	public static void put(String url, RequestParams params, ResponseHandlerInterface responseHandler) {
		addAppKey();
		client.put(getAbsoluteUrl(url), params, responseHandler);
	}

	public static void delete(String url, ResponseHandlerInterface responseHandler) {
		addAppKey();
		client.delete(getAbsoluteUrl(url), responseHandler);
	}

	/**
	 * The key is read again before every request, because the shared client is made before login
	 * stores it.
	 */
	private static void addAppKey() {
		client.addHeader("app_key", VelvivoApp.getBabyzoneAppKey());
	}

	private static String getAbsoluteUrl(String relativeUrl) {
		return BASE_URL + relativeUrl;
	}
}

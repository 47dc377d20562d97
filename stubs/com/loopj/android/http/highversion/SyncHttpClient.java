// Stand-in for the app's renamed copy of loopj android-async-http 1.4.6 (package "highversion"):
// a thin subclass of com.loopj.android.http.SyncHttpClient (runs the request and its callbacks on
// the calling thread) that sends every request to the server named by the system property
// velvivo.server when it is set.
package com.loopj.android.http.highversion;

import android.content.Context;

import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.ResponseHandlerInterface;

import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HttpContext;

public class SyncHttpClient extends com.loopj.android.http.SyncHttpClient {

    public SyncHttpClient() {
        super();
    }

    @Override
    protected RequestHandle sendRequest(DefaultHttpClient client, HttpContext httpContext,
            HttpUriRequest uriRequest, String contentType, ResponseHandlerInterface responseHandler,
            Context context) {
        ServerRedirect.apply(uriRequest);
        return super.sendRequest(client, httpContext, uriRequest, contentType, responseHandler, context);
    }
}

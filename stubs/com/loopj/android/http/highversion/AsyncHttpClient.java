// Stand-in for the app's renamed copy of loopj android-async-http 1.4.6 (package "highversion"):
// a thin subclass of com.loopj.android.http.AsyncHttpClient that sends every request to the
// server named by the system property velvivo.server when it is set. Each request gets its own
// context over the shared one: httpclient 4.5 keeps a request's connection in its context, and
// concurrent requests sharing one read each other's released connection ("Connection has been
// shut down").
package com.loopj.android.http.highversion;

import android.content.Context;

import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.ResponseHandlerInterface;

import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

public class AsyncHttpClient extends com.loopj.android.http.AsyncHttpClient {

    public AsyncHttpClient() {
        super();
    }

    @Override
    protected RequestHandle sendRequest(DefaultHttpClient client, HttpContext httpContext,
            HttpUriRequest uriRequest, String contentType, ResponseHandlerInterface responseHandler,
            Context context) {
        ServerRedirect.apply(uriRequest);
        return super.sendRequest(client, new BasicHttpContext(httpContext), uriRequest, contentType, responseHandler, context);
    }
}

// Stand-in for the app's renamed copy of loopj android-async-http 1.4.6 (package "highversion"):
// a thin subclass of com.loopj.android.http.AsyncHttpResponseHandler.
package com.loopj.android.http.highversion;

public abstract class AsyncHttpResponseHandler extends com.loopj.android.http.AsyncHttpResponseHandler {

    public AsyncHttpResponseHandler() {
        super();
    }
}

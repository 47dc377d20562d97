// Stand-in for the app's renamed copy of loopj android-async-http 1.4.6 (package "highversion"):
// a thin subclass of com.loopj.android.http.TextHttpResponseHandler.
package com.loopj.android.http.highversion;

public abstract class TextHttpResponseHandler extends com.loopj.android.http.TextHttpResponseHandler {

    public TextHttpResponseHandler() {
        super();
    }
}

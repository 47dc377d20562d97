// Stand-in for the app's renamed copy of loopj android-async-http 1.4.6 (package "highversion"):
// a thin subclass of com.loopj.android.http.RequestParams with the constructors the app uses.
package com.loopj.android.http.highversion;

public class RequestParams extends com.loopj.android.http.RequestParams {

    public RequestParams() {
        super();
    }

    public RequestParams(String key, String value) {
        super(key, value);
    }
}

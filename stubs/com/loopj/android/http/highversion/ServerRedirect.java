// Stand-in for the app's renamed copy of loopj android-async-http (package "highversion"):
// the helper both clients share to send every request to the server named by the system property
// velvivo.server (for example http://127.0.0.1:8080) instead of the host in the URL.
package com.loopj.android.http.highversion;

import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpUriRequest;

import java.net.URI;
import java.net.URISyntaxException;

final class ServerRedirect {

    private ServerRedirect() {
    }

    /**
     * When velvivo.server is set, replaces the request's scheme, host and port with the server's,
     * keeping path and query as they are. Without the property the request is left alone.
     */
    static void apply(HttpUriRequest request) {
        String server = System.getProperty("velvivo.server");
        if (server == null || server.trim().length() == 0 || !(request instanceof HttpRequestBase)) {
            return;
        }
        URI target = URI.create(server.trim());
        URI uri = request.getURI();
        StringBuilder sb = new StringBuilder();
        sb.append(target.getScheme()).append("://").append(target.getHost());
        if (target.getPort() != -1) {
            sb.append(':').append(target.getPort());
        }
        if (uri.getRawPath() != null) {
            sb.append(uri.getRawPath());
        }
        if (uri.getRawQuery() != null) {
            sb.append('?').append(uri.getRawQuery());
        }
        try {
            ((HttpRequestBase) request).setURI(new URI(sb.toString()));
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException(e);
        }
    }
}

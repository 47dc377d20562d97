// Stand-in for the AVOS Cloud SDK (com.avos.avoscloud), which no registry serves: this device's
// push installation. Its id and its subscribed "channels" are kept in the app's preferences, so they
// stay the same across launches; saving also puts it in the object store as class _Installation.
package com.avos.avoscloud;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

public class AVInstallation extends AVObject {
    private static final String PREFS = "com.avos.avoscloud.installation";
    private static AVInstallation current;

    private AVInstallation() {
        super("_Installation");
    }

    public static synchronized AVInstallation getCurrentInstallation() {
        if (current == null) {
            AVInstallation installation = new AVInstallation();
            String id = null;
            List<String> channels = new ArrayList<String>();
            SharedPreferences prefs = prefs();
            if (prefs != null) {
                id = prefs.getString("installationId", null);
                try {
                    JSONArray a = new JSONArray(prefs.getString("channels", "[]"));
                    for (int i = 0; i < a.length(); i++) {
                        channels.add(a.getString(i));
                    }
                } catch (JSONException e) {
                    LogUtil.avlog.d("stored channels unreadable: " + e.getMessage());
                }
            }
            installation.put("installationId", id != null ? id : AVUtils.newId());
            installation.put("channels", channels);
            current = installation;
            current.persist();
        }
        return current;
    }

    public String getInstallationId() {
        return getString("installationId");
    }

    @Override
    public void saveInBackground() {
        persist();
        super.saveInBackground();
    }

    /** Writes the id and channels to the preferences. */
    void persist() {
        SharedPreferences prefs = prefs();
        if (prefs == null) {
            return;
        }
        List<String> channels = getList("channels");
        prefs.edit()
                .putString("installationId", getInstallationId())
                .putString("channels", new JSONArray(channels).toString())
                .apply();
    }

    private static SharedPreferences prefs() {
        Context context = AVOSCloud.applicationContext;
        return context == null ? null : context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}

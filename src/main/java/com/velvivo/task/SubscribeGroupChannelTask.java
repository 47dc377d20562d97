/*
 * Keeps the app's push subscriptions in line with the current user's groups, using each group id
 * as a channel name. The background step only reads the local database. onPostExecute first
 * subscribes to every current channel and then unsubscribes from the installation's other
 * channels, using the context given to the constructor.
 */
package com.velvivo.task;

import android.content.Context;
import android.os.AsyncTask;

import com.avos.avoscloud.AVInstallation;
import com.avos.avoscloud.PushService;
import com.velvivo.VelvivoApp;
import com.velvivo.activity.MainActivity;
import com.velvivo.dao.Groups;
import com.velvivo.dao.GroupsDao;
import com.velvivo.util.StringUtil;

import de.greenrobot.dao.query.QueryBuilder;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the current user's group ids in the background, then on the UI thread subscribes to each
 * group's push channel and unsubscribes from push channels that are not among them.
 */
public class SubscribeGroupChannelTask extends AsyncTask<Void, Void, List<String>> {

    /**
     * Context passed to every subscribe and unsubscribe call.
     */
    private Context context;

    public SubscribeGroupChannelTask(Context context) {
        this.context = context;
    }

    @Override
    protected List<String> doInBackground(Void... params) {

        // getAllChannels never returns null; it returns an empty list when no user is logged in.
        return getAllChannels();
    }

    @Override
    protected void onPostExecute(List<String> allChannels) {
        for (String s : allChannels) {
            // Each channel is subscribed with MainActivity as the target activity.
            PushService.subscribe(context, s, MainActivity.class);
        }
        // Runs after the subscriptions, comparing the installation's channel list with the current
        // group ids.
        unsubscribeExpireChannel(allChannels);

    }

    public List<String> getAllChannels() {
        List<String> allChannels;
        if (StringUtil.isEmptyOrCharNull(VelvivoApp.getCurrentUser())) {
            allChannels = new ArrayList<>();
        } else {
            QueryBuilder<Groups> gqb = VelvivoApp.getInstance().getDaoSession().getGroupsDao().queryBuilder();
            gqb.where(GroupsDao.Properties.MemberOf.eq(VelvivoApp.getCurrentUser()));
            List<Groups> gs = gqb.list();
            allChannels = new ArrayList<>();
            if (gs != null && gs.size() > 0) {
                for (Groups g : gs) {
                    // The channel name is the group id as text; a group with id 42 gives channel
                    // "42".
                    allChannels.add(String.valueOf(g.getId()));
                }
            }
        }
        return allChannels;
    }


    /**
     * Only removes channels; those of current groups are subscribed in onPostExecute.
     */
    private void unsubscribeExpireChannel(List<String> allChannels) {
        // A null or empty installation channel list means nothing is unsubscribed.
        List<String> channels = AVInstallation.getCurrentInstallation().getList("channels");
        if (channels != null && channels.size() > 0) {
            for (int i = 0; i < channels.size(); i++) {
                // With no logged-in user allChannels is empty, so every installation channel is
                // unsubscribed.
                if (!allChannels.contains(channels.get(i))) {
                    PushService.unsubscribe(context, channels.get(i));
                }

            }
        }
    }


}

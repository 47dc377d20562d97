package com.velvivo.net;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.velvivo.VelvivoApp;
import com.velvivo.util.NetworkUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs the registered listeners once, the next time the network comes back. The receiver
 * registers itself at runtime with the first listener, so it needs no manifest entry.
 */
public class NetworkChangeReceiver extends BroadcastReceiver {

	private static final List<PersonalInfoModifyListener> listeners = new ArrayList<PersonalInfoModifyListener>();
	private static NetworkChangeReceiver receiver;

	/**
	 * A listener equal to one already waiting is not added again. A listener that fails again
	 * registers itself anew.
	 */
	public static synchronized void registerNetworkChangeListener(PersonalInfoModifyListener listener) {
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
		if (receiver == null) {
			receiver = new NetworkChangeReceiver();
			VelvivoApp.getInstance().registerReceiver(receiver,
					new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// The broadcast delivered at registration only reports the current state, not a change.
		if (isInitialStickyBroadcast() || !NetworkUtil.isNetworkAvailable(context)) {
			return;
		}
		List<PersonalInfoModifyListener> waiting;
		synchronized (NetworkChangeReceiver.class) {
			waiting = new ArrayList<PersonalInfoModifyListener>(listeners);
			listeners.clear();
		}
		for (PersonalInfoModifyListener l : waiting) {
			l.onNetworkConnected(context.getApplicationContext());
		}
	}
}

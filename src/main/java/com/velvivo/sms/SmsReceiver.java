package com.velvivo.sms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Telephony;
import android.telephony.SmsMessage;

/**
 * Receives android.provider.Telephony.SMS_RECEIVED and hands the text of each incoming SMS to the
 * listener the code screen set, which picks the 6-digit code out of it.
 */
public class SmsReceiver extends BroadcastReceiver {

	private static SmsMessageListener listener;

	/** The last listener set is the only one told; it replaces any earlier one. */
	public static void setSMSListeners(SmsMessageListener smsListener) {
		listener = smsListener;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (listener == null || !Telephony.Sms.Intents.SMS_RECEIVED_ACTION.equals(intent.getAction())) {
			return;
		}
		SmsMessage[] parts = Telephony.Sms.Intents.getMessagesFromIntent(intent);
		if (parts == null || parts.length == 0) {
			return;
		}
		// A long SMS arrives in several parts; their bodies are joined in order.
		StringBuilder text = new StringBuilder();
		for (SmsMessage part : parts) {
			if (part != null && part.getMessageBody() != null) {
				text.append(part.getMessageBody());
			}
		}
		listener.onReceive(text.toString());
	}

	public interface SmsMessageListener {
		void onReceive(String message);
	}
}

package com.velvivo.notification;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Color;
import android.util.Log;
import android.widget.RemoteViews;

import com.velvivo.R;
import com.velvivo.VelvivoApp;
import com.velvivo.activity.ChattingActivity;
import com.velvivo.cache.ContactsCache;
import com.velvivo.cache.MessageCountCache;
import com.velvivo.dao.Contacts;
import com.velvivo.dao.Conversation;
import com.velvivo.dao.LocalChatGroup;
import com.velvivo.util.DateUtils;

public class ChatMessageNotification {

	/**
	 * Counts posts since the process started and is shown as notification.number. Nothing here
	 * resets it, including cancelling.
	 */
	private static int notificationNumber = 0;
	public static final String defaultTickerText = "童学会:收到一条新消息";
	public static final String defaultTitle = "童学会";
	private static final int NOTIFICATION_ID = 11111;
	private static final int NOTIFICATION_LIGHT_ID = 2222;

	private static ChatMessageNotification instance;

	private ChatMessageNotification() {

	}

	public static ChatMessageNotification getInstance() {
		if (instance == null)
			instance = new ChatMessageNotification();
		return instance;
	}

	public void notification(Conversation message) {
		// 判断是否提示消息
		if (VelvivoApp.getSettins().isNotifocation()) {
			// 取消灯光提示
			VelvivoApp.getInstance().getNotificationManager().cancel(NOTIFICATION_LIGHT_ID);
			// Incremented before the checks below, so calls that return without posting still
			// raise the count.
			notificationNumber++;
			Notification notification;
			String trickerName;
			String titleName;
			// Type 1 takes its names from the chat's contact. Other types use the sender for the
			// ticker and the local group name for the title. A sender missing from the cache posts
			// nothing.
			if (message.getChatType() == 1) {
				long be = System.currentTimeMillis();
				Contacts c = ContactsCache.get(message.getChatId());
				Log.d("**************",String.valueOf(System.currentTimeMillis() - be));
				trickerName = c.getRelationShow();
				titleName = c.getRelationShow();
			} else {
				Contacts c = ContactsCache.get(message.getSender());
				if (c == null) {
					return;
				}
				trickerName = c.getRelationShow();
				LocalChatGroup l = VelvivoApp.getInstance().getDaoSession().getLocalChatGroupDao()
						.getLocalChatGroup(message.getChatId());
				titleName = l.getGroupName();
			}
			String title;
			String notifyContent;
			String tickerText;
			if (VelvivoApp.getSettins().isNotificationDetail()) {
				// With detail on, more than one unread contact gives a summary: 3 contacts and 7
				// messages give "3个联系人共发来7条消息". Exactly one gives this conversation's title and
				// content. Zero posts nothing.
				if (MessageCountCache.contactsCountOfUnread() > 1) {
					title = defaultTitle;
					notifyContent = MessageCountCache.contactsCountOfUnread() + "个联系人共发来"
							+ MessageCountCache.getAllUnreadCount() + "条消息";
					tickerText = trickerName + ":" + message.getContent();
				} else if (MessageCountCache.contactsCountOfUnread() == 1) {
					title = titleName + "(共" + message.getUnread() + "条消息)";
					notifyContent = message.getContent();
					tickerText = trickerName + ":" + message.getContent();
				} else {
					return;
				}
			} else {
				title = defaultTitle;
				tickerText = defaultTickerText;
				notifyContent = MessageCountCache.contactsCountOfUnread() + "个联系人共发来"
						+ MessageCountCache.getAllUnreadCount() + "条消息";
			}
			
			
			notification = new Notification();		
			notification.icon = R.drawable.notification_icon;
			notification.tickerText = tickerText;
			notification.when = System.currentTimeMillis();
			// FLAG_SHOW_LIGHTS is always set, but the colour and timing are set only when the
			// light setting is on.
			notification.flags = Notification.FLAG_AUTO_CANCEL
					| Notification.FLAG_SHOW_LIGHTS;
			
			notification.number = notificationNumber;
			// 判断是否灯光提示
			if (VelvivoApp.getSettins().isLight()) {
				notification.ledARGB = Color.GREEN; // or 0xff00ff00
				notification.ledOnMS = 500; // 闪烁时间
				notification.ledOffMS = 100; // 闪烁间隔
			}
			RemoteViews contentView = new RemoteViews(VelvivoApp.getInstance()
					.getPackageName(), R.layout.message_notification);
			
			contentView.setTextViewText(R.id.notification_title, title);
			contentView.setTextViewText(R.id.notification_content,
					notifyContent);
			contentView.setTextViewText(R.id.notification_time,
					DateUtils.format("HH:mm", null));
			contentView.setTextViewText(R.id.notification_unread_count,
					String.valueOf(MessageCountCache.getAllUnreadCount()));
			contentView.setImageViewResource(R.id.notification_icon,
					R.drawable.ic_launcher);
			
			notification.contentView = contentView;
			// Any open chat screen is finished each time a notification is posted, before the new
			// intent is built.
			if (ChattingActivity.getInstance() != null) {
				ChattingActivity.getInstance().finish();
			}
			Intent intent = new Intent(VelvivoApp.getInstance()
					.getApplicationContext(), ChattingActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			intent.putExtra("chatId", message.getChatId());
			intent.putExtra("chatType", message.getChatType());
			// The request code 102 is fixed and FLAG_UPDATE_CURRENT is set, so every post reuses
			// one PendingIntent and replaces its extras. A tap opens only the chat of the latest
			// message.
			PendingIntent pendingIntent = PendingIntent.getActivity(VelvivoApp
					.getInstance().getApplicationContext(),
					102, intent,
					PendingIntent.FLAG_UPDATE_CURRENT);
			notification.contentIntent = pendingIntent;
			// 判读是否震动提示
			VelvivoApp.getSettins().tips();
			VelvivoApp.getInstance().getNotificationManager()
					.notify(NOTIFICATION_ID, notification);
		}
	}

	/**
	 * Posts a light-only notification under its own id, replacing any earlier one.
	 */
	public void notification() {
		VelvivoApp.getInstance().getNotificationManager()
				.cancel(NOTIFICATION_LIGHT_ID);
		Notification notice = new Notification();
		notice.ledARGB = Color.GREEN; // or 0xff00ff00
		notice.ledOnMS = 500; // 闪烁时间
		notice.ledOffMS = 100; // 闪烁间隔
		notice.flags |= Notification.FLAG_SHOW_LIGHTS;

		Intent intent = new Intent();
		intent.setPackage(VelvivoApp.getInstance().getPackageName());
		PendingIntent des = PendingIntent.getActivity(VelvivoApp
				.getInstance().getApplicationContext(), 103, intent,
				Intent.FLAG_ACTIVITY_NEW_TASK);
		notice.contentIntent = des;
		VelvivoApp.getInstance().getNotificationManager()
				.notify(NOTIFICATION_LIGHT_ID, notice);
	}

	/**
	 * Cancels only the message notification and leaves the light-only one.
	 */
	public void cancleNotify() {
		VelvivoApp.getInstance().getNotificationManager()
				.cancel(NOTIFICATION_ID);
	}

	public void cancleLightNotify() {
		VelvivoApp.getInstance().getNotificationManager()
				.cancel(NOTIFICATION_LIGHT_ID);

	}

	/**
	 * 取消所有notification
	 */
	public void cancleAllnotification() {
		VelvivoApp.getInstance().getNotificationManager()
				.cancel(NOTIFICATION_ID);
		VelvivoApp.getInstance().getNotificationManager()
				.cancel(NOTIFICATION_LIGHT_ID);
	}

}

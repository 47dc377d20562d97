/*
 * Central handler for incoming single and group chat messages, reached through a lazily created
 * singleton. onMessage drops the user's own messages and parks a message in messageCache while its
 * contact, group or group sender is unknown locally. It drops messages already stored, queues type
 * 1 messages and sends type 2 messages through thumbnail downloads. A Handler runs notification,
 * which drains the queue, updates unread counts and notifications, and stores conversations and
 * messages. Parked messages are replayed by onContactsRefreshed and by the group lookup through
 * messageHandler. A failed preview download retries the whole message after five seconds.
 */
package com.velvivo.message;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.aliyun.mbaas.oss.model.OSSException;
import com.avos.avoscloud.AVException;
import com.avos.avoscloud.FindCallback;
import com.velvivo.Constants;
import com.velvivo.VelvivoApp;
import com.velvivo.activity.ChattingActivity;
import com.velvivo.activity.MainActivity;
import com.velvivo.bean.MessageQueue;
import com.velvivo.bean.avobject.ChatGroup;
import com.velvivo.cache.ContactsCache;
import com.velvivo.cache.MessageCountCache;
import com.velvivo.dao.Contacts;
import com.velvivo.dao.Conversation;
import com.velvivo.dao.LocalChatGroup;
import com.velvivo.fragment.ConversationFragment;
import com.velvivo.net.AbstractGetFileListener;
import com.velvivo.net.AliyunOssClientService;
import com.velvivo.net.GetFileListener;
import com.velvivo.notification.ChatMessageNotification;
import com.velvivo.util.NetworkUtil;
import com.velvivo.util.db.ConversationDBHelper;
import com.velvivo.util.db.MessageDBHelper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChatMessageReceiver {

    private static final String TAG = ChatMessageReceiver.class
            .getCanonicalName();
    /**
     * Object keys for chat images are this prefix plus the message content, or plus "p_" and the
     * content for the preview.
     */
    private static final String ALIYUN_OBJECT_PREFIX_CHAT = "chat/";

    private static ChatMessageReceiver receiver;

    /**
     * Public and static. getReceiver replaces it whenever it builds a new instance.
     */
    public static MessageQueue queue;
    /**
     * Type 2 messages keyed by objectId, so download callbacks that carry only the id can find the
     * message again.
     */
    private static Map<String, com.velvivo.dao.Message> messages;
    /**
     * Parked messages keyed by objectId. A second arrival with the same id replaces the first
     * entry.
     */
    private static Map<String, com.velvivo.dao.Message> messageCache;


    /**
     * The no-argument Handler binds to the Looper of the thread that builds the receiver. The
     * first getReceiver call must run on a thread with a Looper, normally the main thread, or
     * construction throws.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler();
    
    @SuppressLint("HandlerLeak")
	private Handler messageHandler = new Handler() {

		@Override
		public void handleMessage(android.os.Message msg) {
			
            if (msg.what == HANDLE_MESSAGE_WHAT) {
            	String objId = (String) msg.obj;
            	// Replays a parked message once its group has been stored or its lookup failed. remove makes the replay
            	// happen at most once; if the entry is already gone, nothing happens.
            	com.velvivo.dao.Message myMsg = messageCache.get(objId);
            	if (myMsg != null) {
            		onMessage(VelvivoApp.getInstance(), messageCache.remove(objId));
            	}
            }			
		}
    	
    };

    /**
     * The what code that marks a replay request for a parked message. It is the only code
     * messageHandler acts on.
     */
    private static final int HANDLE_MESSAGE_WHAT = 10240;

    private ChatMessageReceiver() {

    }

    /**
     * The first call creates the instance together with the static queue and both maps. After
     * distroy, the next call builds a new receiver and replaces the queue and maps with empty
     * ones, dropping anything queued or parked.
     */
    public static ChatMessageReceiver getReceiver() {
        if (receiver == null) {
            receiver = new ChatMessageReceiver();
            queue = new MessageQueue();
            messages = new HashMap<String, com.velvivo.dao.Message>();
            messageCache = new HashMap<String, com.velvivo.dao.Message>(); //如果读到的消息发送者没有进入好友列表, 就先把消息缓存，等这个好友添加进来之后再显示这些消息

        }

        return receiver;

    }

    /**
     * Hands on the parked single-chat messages whose sender the contacts refresh has stored.
     */
    public void onContactsRefreshed() {
        // Iterates over a copy, because remove and the replayed onMessage change messageCache
        // during the loop. Only type 1 messages whose contact now exists are replayed, so they
        // pass the contact check. Group messages stay parked.
        for (com.velvivo.dao.Message m : new ArrayList<com.velvivo.dao.Message>(messageCache.values())) {
            if (m.getChatType() == 1 && ContactsCache.get(m.getChatId()) != null) {
                onMessage(VelvivoApp.getInstance(), messageCache.remove(m.getObjectId()));
            }
        }
    }

    public void onMessage(final Context context, final com.velvivo.dao.Message message) {
        // The user's own messages are skipped.
        if (!String.valueOf(VelvivoApp.getCurrentUserId()).equals(message.getSender())) {
            // For single chat the chat id is the peer's user id. An unknown peer parks the message
            // until onContactsRefreshed.
            if (message.getChatType() == 1) {
                Contacts contacts = ContactsCache.get(message.getChatId());
                if (contacts == null){
                    messageCache.put(message.getObjectId(), message);
                    Log.d(TAG, "receive message from " + message.getChatId() + " but he is not in my contacts");
                    return;
                }
            } else if (message.getChatType() == 2) {
            	LocalChatGroup cg = VelvivoApp.getInstance().getDaoSession().getLocalChatGroupDao()
            			.getLocalChatGroup(message.getChatId());
            	// With no local group record, the message is parked and the group is fetched from
            	// the server. The replay then finds the stored record and continues below.
            	if(cg == null){
            		messageCache.put(message.getObjectId(), message);
            		final ChatGroup avc = new ChatGroup();
            		final String groupId = message.getChatId();
            		final String objectId = message.getObjectId();
            		avc.queryGroup(message.getChatId(), new FindCallback<ChatGroup>(){
						@Override
						public void done(List<ChatGroup> groups,
								AVException exception) {
							// On an error the message is replayed after 5 s, which repeats the lookup. With no
							// match the message stays in messageCache.
							if (exception != null) {
								messageHandler.sendMessageDelayed(
										messageHandler.obtainMessage(HANDLE_MESSAGE_WHAT, objectId), 5000L);
								return;
							}
							if(groups == null || groups.size() <= 0){
            					return;
            				}
						
							ChatGroup g = groups.get(0);
							List<String> members = g.getMembers();
							// The group is stored only if the current user is a member; otherwise
							// the message stays parked. Members are joined with a trailing comma,
							// so ["a","b"] is stored as "a,b,".
							if (members.contains(String.valueOf(VelvivoApp.getCurrentUserId()))) {
								StringBuffer sb = new StringBuffer();
								for (int i = 0; i < members.size(); i++) {
									sb.append(members.get(i)).append(",");
								}
								LocalChatGroup _g = new LocalChatGroup();
								_g.setGroupId(groupId);
								_g.setGroupName(g.getName());
								_g.setMembers(sb.toString());
								_g.setGroupOwner(g.getOwner());
								_g.setOwner(String.valueOf(VelvivoApp.getCurrentUserId()));
								_g.setStatus(0);
								// The creation time is taken from the server's update time, in
								// milliseconds, as text.
								_g.setCreateTime(String.valueOf(g.getUpdatedAt().getTime()));
								_g.setLocalGroupId(g.getLocalGroupId());
								VelvivoApp.getInstance().getDaoSession().getLocalChatGroupDao().insertOrUpdateChatGroup(_g);
								android.os.Message msg = new android.os.Message();
								msg.what = HANDLE_MESSAGE_WHAT;
								msg.obj = objectId;
								// Sent through messageHandler, so the replay runs on the handler's
								// thread rather than in the query callback.
								messageHandler.sendMessage(msg);
							}
            		}});
                    // The rest of the handling happens only in the replay, whatever the query
                    // outcome.
                    return;
            	}
            	
            	if(message.getSender() != null){
	                // A known group still needs its sender in the contacts; an unknown sender
	                // parks the message. A null sender skips this check.
	                Contacts contacts = ContactsCache.get(message.getSender());
	                if (contacts == null) {
	                	messageCache.put(message.getObjectId(), message);
	                	return;
	                }
            	}
            }
            // Deduplicates by objectId against stored messages. A message retried after a failed
            // download was never stored, so it gets past this check.
            if (MessageDBHelper.findMessage(message.getObjectId()) != null) {
                Log.d(TAG, "this is resend message");
                return;
            }

            // Type 1 goes straight to the queue. Type 2 names image files under the thumbnail
            // directory. Any other type is ignored.
            switch (message.getType()) {
                case 1:
                    queue.put(message);
                    handler.post(notificationTask);
                    break;
                case 2:
                	String thumbnailDir = Constants.getThumbnailImageDir();
                	// Both the preview path and the full path must resolve inside the thumbnail
                	// directory, or the message is dropped unqueued. With directory /t/ and
                	// content "../a", the full path /t/../a resolves to /a and fails.
                	if (!isInsideDir(thumbnailDir, thumbnailDir + "p_" + message.getContent())
                			|| !isInsideDir(thumbnailDir, thumbnailDir + message.getContent())) {
                		Log.d(TAG, "image path outside thumbnail dir: " + message.getObjectId());
                		break;
                	}
                	//存入到map
                	messages.put(message.getObjectId(), message);
                	
                	int chatType = message.getChatType();
                	
                    StringBuffer basePath = new StringBuffer();
                    basePath.append(Constants.getThumbnailImageDir()).append("p_").append(message.getContent());
                    String previewPath = basePath.toString();
                    final String objectKey_1 = ALIYUN_OBJECT_PREFIX_CHAT + "p_" + message.getContent();
                    // The preview is always downloaded, and its DownLoadListener queues the
                    // message when it succeeds.
                    AliyunOssClientService.downloadFile(previewPath, objectKey_1, new DownLoadListener(message.getObjectId(), objectKey_1));
                    // The full image is fetched only on Wi-Fi. Its success only removes the remote
                    // copy and does not queue the message again.
                    if (NetworkUtil.isWifi(VelvivoApp.getInstance())) {
                    	basePath.setLength(0);
                    	String path = basePath.append(Constants.getThumbnailImageDir())
                    			.append(message.getContent()).toString();
                    	final String objectkey = new StringBuffer().append(ALIYUN_OBJECT_PREFIX_CHAT)
                    			.append(message.getContent()).toString();
                        AliyunOssClientService.downloadFile(path, objectkey, new AbstractGetFileListener(){
							@Override
							public void onSuccess(String localPath,
									String remoteKey) {
								try {
									// Remote copies are deleted only for single chats; group
									// images stay in the bucket.
									if (chatType == 1) {
										AliyunOssClientService.syncDeleteObject(objectkey);
									}
								} catch (OSSException e) {
									e.printStackTrace();
								}
							}});
                    }
                    break;
                default:
                    break;
            }

        }

    }

    /**
     * Takes queued messages, updates unread counts and notifications, and stores
     * the conversation and message. While the chatting screen is running only one
     * message is handled per call.
     */
    private void notification() {
        while(!queue.isEmpty()){
            com.velvivo.dao.Message msg = queue.pollFirst();
            Conversation r = new Conversation();
            r.fromMessage(msg);
            // No-disturb applies when the settings list contains this chat id.
            boolean isNoditurb = VelvivoApp.getSettins().getNodisturb().contains(msg.getChatId());
            if (ChattingActivity.getInstance() !=null && VelvivoApp.getInstance().isChattingActivityRun()){
                // When this chat is the one on screen, the message joins the visible list, the
                // conversation's unread count is 0 and the status is 0. Any other chat raises the
                // unread counts and sets status 1.
                if (ChattingActivity.getInstance().getFriendId().equals(msg.getChatId())){
                    ChattingActivity.notifyMessageListAdd(msg);
                    r.setUnread(0);
                    msg.setStatus(0);
                    
                } else if (!ChattingActivity.getInstance().getFriendId().equals(msg.getChatId())) {
                    if (!isNoditurb){
                    	MessageCountCache.updateUnreadCache(msg.getChatId());
                		ChattingActivity.getInstance().changeMessageTab(MessageCountCache.getAllUnreadCount());

                    } else {
                    	MessageCountCache.updateUnreadCacheWhenNodistorb(msg.getChatId());
                    }
                    msg.setStatus(1);
                }
                // The system notification here appears only when the screen is off.
                if (!VelvivoApp.getInstance().isScreenOn()){
                    ChatMessageNotification.getInstance().notification();
                }
                if (!isNoditurb){
					VelvivoApp.getSettins().vibrate();
                }
                // Without the conversation list fragment the conversation is saved directly; with
                // it, it goes to addItem.
                if (ConversationFragment.getInstance()!=null){
                    ConversationFragment.getInstance().addItem(r);
                } else {
                	ConversationDBHelper.saveConversation(r);
                }
                MessageDBHelper.saveOrUpdateMessage(msg);
                // Ends the loop after one message. Every queue.put is followed by a post of
                // notificationTask, so the remaining messages are handled by later runs.
                break;
            } else {
                if (!isNoditurb) {
                	MessageCountCache.updateUnreadCache(msg.getChatId());
                }  else {
                	MessageCountCache.updateUnreadCacheWhenNodistorb(msg.getChatId());
                }
                msg.setStatus(1);
                
                if (ConversationFragment.getInstance()!=null){
                    ConversationFragment.getInstance().addItem(r);
                } else {
                	ConversationDBHelper.saveConversation(r);
                }
                MessageDBHelper.saveOrUpdateMessage(msg);
				if (VelvivoApp.getInstance().isBabyZoneRunning() && !isNoditurb) {
				}
                // The main screen's badge shows the total unread count across all chats.
                if (MainActivity.getInstance() != null) {
                    MainActivity.getInstance().setUnreadMessageCount(MessageCountCache.getAllUnreadCount());
                }

                if (!isNoditurb){
                    // Each message that is not in no-disturb raises a notification for its
                    // conversation.
                    ChatMessageNotification.getInstance().notification(r);
                }
            }

        }
    }

    /**
     * Canonical paths resolve ".." and symbolic links before the prefix test. The separator is
     * added so a directory /t does not match /tx/a. An IOException counts as outside, so the
     * message is dropped.
     */
    private static boolean isInsideDir(String dir, String path) {
        try {
            String base = new File(dir).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Posted to handler, so notification runs on that handler's thread one run at a time.
     */
    private Runnable notificationTask = new Runnable() {
        @Override
        public void run() {
            notification();
        }
    };
    
    /**
     * Clears only the singleton reference. The queue, maps and any pending handler messages stay
     * until getReceiver builds a new instance.
     */
    public void distroy(){
    	receiver = null;
    }
    
    /**
     * key is the message objectId, and objectKey is the remote key of the preview.
     */
    private class DownLoadListener implements GetFileListener{
    	protected String key;
    	protected String objectKey;
    	public DownLoadListener(String key, String objectKey) {
			this.key = key;
			this.objectKey = objectKey;
		}

		@Override
		public void onSuccess(String localPath, String remoteKey) {
			// Queues the message recorded for this id in messages and schedules a notification
			// run.
			ChatMessageReceiver.queue.put(messages.get(key));
			handler.post(notificationTask);
			try {
				// The preview's remote copy is deleted only for single-chat messages.
				if(messages.get(key) != null
						&& messages.get(key).getChatType() == 1){
					AliyunOssClientService.syncDeleteObject(objectKey);
				}
			} catch (OSSException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onFailure(String localPath, OSSException exception) {
			// The retry reruns onMessage from the start, so every check and the preview download
			// happen again. Each failure schedules another attempt.
			final com.velvivo.dao.Message message = messages.get(key);
			if(message != null){
				// retry the whole message after a delay
				handler.postDelayed(new Runnable(){
					@Override
					public void run() {
						onMessage(VelvivoApp.getInstance(), message);
					}}, 5000L);
			}
		}

		@Override
		public void onProgress(String localPath, int current, int total) {
			
		}
    	
    }

}

/*
 * Sends text (type 1) and image (type 2) chat messages over the AVOS session and tracks each one's
 * status until it is confirmed or given up. One eager singleton is registered as send listener
 * with both the direct and the group receivers. In-flight messages sit in a static queue keyed by
 * object id, beside per-id counters of resends and reuploads left. A text send schedules a 5 s
 * confirmation timer. The timer posts to the callback handler, which resends while the counter is
 * above zero and otherwise ends in onFaile, which marks the message -2. An image first gets a
 * preview and a copied or compressed file, then is uploaded with progress posted to uploadHandler,
 * and only after the upload succeeds is it sent like a text message.
 */
package com.velvivo.message;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.aliyun.mbaas.oss.model.OSSException;
import com.avos.avoscloud.LogUtil;
import com.velvivo.Constants;
import com.velvivo.VelvivoApp;
import com.velvivo.activity.ChattingActivity;
import com.velvivo.bean.MediaMessage;
import com.velvivo.bean.MessageQueue;
import com.velvivo.dao.Conversation;
import com.velvivo.fragment.ConversationFragment;
import com.velvivo.net.AliyunOssClientService;
import com.velvivo.net.UploadFileListener;
import com.velvivo.util.BitMapUtil;
import com.velvivo.util.FileUtil;
import com.velvivo.util.StringUtil;
import com.velvivo.util.db.MessageDBHelper;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

// Message status values: 0 = sent, -1 = sending/uploading, -2 = failed
@SuppressLint("HandlerLeak")
public class ChatMessageService implements MessageSendListener{
    private static final String chatdir = "chat/";
    private static final String TAG = "ChatMessageService";
    /**
     * Declared before the static block, so the instance already exists when it is registered as
     * listener.
     */
    private static ChatMessageService instance = new ChatMessageService();
    private Timer timer = new Timer();
    /**
     * Pending confirmation or retry timer task for each message id, removed on success, on a
     * confirmed timeout and in onFaile.
     */
    private Map<String,TimerTask> tasks = new HashMap<String, TimerTask>();
    /**
     * Remaining resend attempts per message id; reset to RESEND_TIME on every sendMessage call.
     */
    private static Map<String,Integer> reSend_time_cache = new HashMap<String, Integer>();
    /**
     * Remaining upload retries per message id; reset to FILE_REUPLOAD_TIME each time
     * postProcessImageAttachment runs.
     */
    private static Map<String,Integer> reUpload_time_cache = new HashMap<String, Integer>();
    private static final int FILE_REUPLOAD_TIME = 5;
    private static final int RESEND_TIME = 15;
    private static final int SEND_MESSAGE_FAILURE = 1024;
    private static final long default_delay = 5000;
    private static final long default_upload_delay = 10000;
    /**
     * Messages being sent, keyed by object id; getMessage looks here before the database, and
     * onSuccess removes the entry.
     */
    private static MessageQueue queue;
    static {
        AVOSChatMessageReceiver.registerSendListener(instance);
        AVOSGroupChatMessageReceiver.registerMessageSendListener(instance);
        queue = new MessageQueue();
    }
    /**
     * Private, so the static instance is the only one.
     */
    private ChatMessageService(){

    }

    @SuppressLint("HandlerLeak")
    private Handler callback = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if(msg.what == SEND_MESSAGE_FAILURE) {
                String key = (String) msg.obj;
                // With 15 attempts and a 5 s timer, an unconfirmed message is resent at 5, 10 … 75
                // s, and the timeout at about 80 s finds the counter at 0 and goes to onFaile.
                if(reSend_time_cache.get(key) != null && reSend_time_cache.get(key) > 0) {
                    com.velvivo.dao.Message m = getMessage(key);
                    if(m != null) {
                        int t = reSend_time_cache.get(key);
                        // An already confirmed message ends the retries without using up an
                        // attempt.
                        if(m.getStatus() == 0) return;
                        reSend_time_cache.put(key,t-1);
                        Log.d(TAG,"message_key:"+key+"*****resned message by task*****,content:"+m.getContent());
                        sendChatMessage(m, true);

                    }
                }else {
                    // The counter is null or 0 here, so onFaile takes its final branch and marks
                    // the message -2.
                    onFaile(getMessage((String) msg.obj));
                }
            }
        }
    };

    private Handler uploadHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            // The payload is {action, id}, where action is "success", "failure" or the upload
            // percentage as digits.
            String action = ((String[]) msg.obj)[0];
            String key = ((String[]) msg.obj)[1];
            switch (msg.what){
                case 1001:
                    if(action.equals("success")) {
                        if(queue.get(key) != null)
                            queue.get(key).setExt("success");
                        Log.d(TAG,"*************send image success************");
                    }else if(action.equals("failure")) {
                        // Failure posts arrive 10 s late, so with 5 retries an image is
                        // re-uploaded up to five times before being marked -2.
                        if(reUpload_time_cache.get(key) != null && reUpload_time_cache.get(key) > 0) {
                            com.velvivo.dao.Message m = getMessage(key);
                            if(m != null) {
                                if(m.getStatus() == 0) return;
                                int t = reUpload_time_cache.get(key);
                                reUpload_time_cache.put(key,t-1);
                                uploadImage(m, true);
                            }

                        }else {
                            if(queue.get(key) != null){
                                queue.get(key).setStatus(-2);
                                notifyMessageListChange(queue.get(key));
                            }
                        }
                    }else {
                        // Any other action is the percentage: 512 of 2048 bytes arrives as "25"
                        // and is shown as "25%" with the message kept at -1.
                        Long persent = Long.parseLong(action);
                        if(queue.get(key) != null){
                            queue.get(key).setStatus(-1);
                            queue.get(key).setExt(persent + "%");
                        }
                        notifyMessageListChange(queue.get(key));
                    }
                   break;
            }
        }
    };

    /**
     * Refreshes the shown item first, because sendMessage only adds and saves on a first send.
     */
    public static void resendMessage(com.velvivo.dao.Message message) {
        instance.notifyMessageListChange(message);
        sendMessage(message, true);
    }

    /**
     * Shared entry point for first sends and resends; resend=false also adds the message to the
     * list and stores it.
     */
    public static void sendMessage(com.velvivo.dao.Message message, boolean resend) {
        queue.put(message);
        reSend_time_cache.put(message.getObjectId(), RESEND_TIME);
        if(!resend) {
            instance.notifyMessageListAdd(message);
            MessageDBHelper.saveOrUpdateMessage(message);
        }
        // A message already at -2 is queued and its counter reset, but nothing is sent.
        if(message.getStatus() != -2){
            // Types other than 1 and 2 are queued and not sent.
            if(message.getType() == 1){
                instance.sendChatMessage(message, resend);
            }else if(message.getType() == 2){
                instance.sendMediaMessage((MediaMessage)message, resend);
            }
        }
    }

    /**
     * Arms the 5 s confirmation timer before sending, so a send that gets no answer still ends up
     * on the retry path.
     */
    private void sendChatMessage(com.velvivo.dao.Message message, boolean resend) {
        final String _key = message.getObjectId();
        TimerTask task = new TimerTask() {
            String key = _key;
            @Override
            public void run() {
                com.velvivo.dao.Message m = getMessage(key);
                Log.d(TAG, "*********timer task start*******"+key);
                // A confirmed message removes its own task; any other status becomes a
                // SEND_MESSAGE_FAILURE post keyed by id.
                if(m.getStatus()== 0){
                    TimerTask t = tasks.get(key);
                    if(t != null) {
                        t.cancel();
                        timer.purge();
                        tasks.remove(key);
                    }
                }else {
                    Message msg = new Message();
                    msg.what = SEND_MESSAGE_FAILURE;
                    msg.obj = key;

                    callback.sendMessage(msg);
                }
            }
        };
        tasks.put(_key, task);
        timer.schedule(task, default_delay);//设置计时器，5秒后没有收到消息确认就算发送失败
        // A resend of a message already at status 0 skips the network send, and the timer it just
        // armed then clears itself.
        if(resend && message.getStatus()== 0){

        }else {
            sendAVOSMessage(message);
        }
    }

    /**
     * A first send always builds the image files; a resend uploads again unless an earlier upload
     * set ext to "success".
     */
    private void sendMediaMessage(MediaMessage message, boolean resend) {
        if(!resend) {
            processImageAttachement(message, resend);
        }else {
            if(message.getExt() != null && message.getExt().equals("success")) {
                sendChatMessage(message, resend);
            }else {
                // For the rebuild, the stored content name becomes the source and the file is
                // treated as an original.
                message.setSrc(message.getContent());
                message.setOriginal(true);
                processImageAttachement(message, resend);
            }
        }

    }

    private void processImageAttachement(MediaMessage message, boolean resend) {
        // 1. process image message;
        preProcessImageAttachment(message, resend);
    }

    /**
     * Builds the preview off the main thread, then on the main thread refreshes the list and
     * starts the second step.
     */
    private void preProcessImageAttachment(final MediaMessage message, final boolean resend){
        new AsyncTask<Void, Void, Void>(){
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    String previewPath = BitMapUtil.writePreviewBitmap(VelvivoApp.getInstance(), message.getSrc());
                    // Keeps only the text after the last underscore of the preview path as the
                    // message content; later steps use it as the file name, and "p_" plus it as
                    // the preview name.
                    message.setContent(previewPath.substring(previewPath.lastIndexOf("_") + 1));
                    message.setStatus(-1);
                } catch (FileNotFoundException e1) {
                    // Errors are only printed, so the message keeps its old content and status and
                    // the second step still runs.
                    e1.printStackTrace();
                } catch (IOException e1) {
                    e1.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                ChattingActivity.notifyMessageListChange(message);
                postProcessImageAttachment(message, resend);
            }
        }.execute();
    }
    /**
     * Places the file to upload in the thumbnail dir under the content name. Originals are copied
     * as they are; others are compressed. A resend assumes the file is already there. If copying
     * or compressing throws, result stays empty, nothing is uploaded or sent, and the message is
     * saved as -2 and shown as failed.
     */
    private void postProcessImageAttachment(final MediaMessage message, final boolean resend){
        new AsyncTask<Void, Void, String>(){

            @Override
            protected String doInBackground(Void... params) {
                // Runs on every attempt, so each new upload round starts with a fresh retry count.
                reUpload_time_cache.put(message.getObjectId(),FILE_REUPLOAD_TIME);
                String result = "";
                if(!resend) {
                    try {
                        String pName = message.getContent();
                        if(message.isOriginal()) {
                            result = Constants.getThumbnailImageDir() + pName;
                            FileUtil.copyFile(message.getSrc(), result);

                        }else {
                            String compressPath = Constants.getThumbnailImageDir() + pName;
                            result = BitMapUtil.writeCompressBitmap(VelvivoApp.getInstance(), message.getSrc(), compressPath);
                        }

                    } catch (FileNotFoundException e1) {
                        e1.printStackTrace();
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }else {
                    result = Constants.getThumbnailImageDir() + message.getContent();
                }
                return result;
            }

            @Override
            protected void onPostExecute(String result) {
                if(!StringUtil.isEmpty(result)) {
                    uploadImage(message, resend);
                }else {
                    message.setStatus(-2);
                    MessageDBHelper.updateMessage(message);
                    notifyMessageListChange(message);
                }
            }
        }.execute();
    }

    /**
     * Uploads the "p_" preview synchronously off the main thread, then starts the full upload from
     * onPostExecute with a listener that reports through uploadHandler.
     */
    private void uploadImage(final com.velvivo.dao.Message message, final boolean resend) {
        new AsyncTask<Void, Void, Void>(){
            @Override
            protected Void doInBackground(Void... params) {
                String previewName = "p_"+ message.getContent();
                String previewPath = Constants.getThumbnailImageDir() +"p_"+ message.getContent();
                try {
                    AliyunOssClientService.syncUploadFile(previewPath, chatdir+previewName);
                } catch (FileNotFoundException e) {
                    // Preview upload errors are only printed, and the full image upload goes ahead
                    // regardless.
                    e.printStackTrace();
                } catch (OSSException e) {
                    e.printStackTrace();
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                String path = Constants.getThumbnailImageDir() + message.getContent();
                AliyunOssClientService.uploadFile(path, chatdir + message.getContent(), new UploadFileListener() {
                    @Override
                    public void onProgress(String objectName, int currentSize, int totalSize) {

                        Message m = new Message();
                        m.what = 1001;
                        // Integer division gives a whole percentage, e.g. 1000 of 3000 bytes gives
                        // "33".
                        m.obj = new String[]{String.valueOf((currentSize*100)/totalSize), message.getObjectId()};
                        uploadHandler.sendMessage(m);
                    }

                    @Override
                    public void onFailure(String objectName, OSSException ossException) {

                        Message m = new Message();
                        m.what = 1001;
                        m.obj = new String[]{"failure", message.getObjectId()};
                        // Sent with the 10 s delay, so each retry starts 10 s after a failure.
                        uploadHandler.sendMessageDelayed(m, default_upload_delay);
                    }

                    @Override
                    public void onSuccess(String objectName) {
                        // Starts the text send and its confirmation timer before the "success"
                        // post marks the upload as done.
                        sendChatMessage(message, resend);
                        Message m = new Message();
                        m.what = 1001;
                        m.obj = new String[]{"success", message.getObjectId()};
                        uploadHandler.sendMessage(m);
                    }
                });
            }
        }.execute();

    }

    /**
     * Returns the queued copy if present, else the stored one; callers handle null where they
     * check for it.
     */
    private com.velvivo.dao.Message getMessage(String objectId) {
        com.velvivo.dao.Message m = queue.get(objectId);
        if(m == null) m = MessageDBHelper.findMessage(objectId);
        return m;
    }

    private void sendAVOSMessage(com.velvivo.dao.Message message) {
        LogUtil.avlog.d("【send message】" + message.toString());
        // Chat type 1 goes straight through the session; group messages fail at once through
        // onFaile if the session is paused or not open, so they still get the retry schedule.
        if(message.getChatType() == 1){
            AVOSSessionManager.getSession().sendMessage(message.makeAVMessage());
        }else {
            if(AVOSSessionManager.isSessionPause() || !AVOSSessionManager.getSession().isOpen())
                onFaile(message);
            else
                AVOSSessionManager.getSession().getGroup(message.getChatId()).sendMessage(message.makeAVMessage());
        }
    }

    public static void closeSession() {
        AVOSSessionManager.getSession().close();
    }

    /**
     * Updates the open chat screen and, when the conversation fragment exists, its recent-message
     * item built from this message.
     */
    private void notifyMessageListChange(com.velvivo.dao.Message message){
        ChattingActivity.notifyMessageListChange(message);
        Conversation recentMessage = new Conversation();
        recentMessage.fromMessage(message);
        if(ConversationFragment.getInstance() != null)
            ConversationFragment.getInstance().updateItem(recentMessage);
    }

    /**
     * Same as the change notice, but adds new entries instead of updating them.
     */
    private void notifyMessageListAdd(com.velvivo.dao.Message message){
        ChattingActivity.notifyMessageListAdd(message);
        Conversation recentMessage = new Conversation();
        recentMessage.fromMessage(message);
        if(ConversationFragment.getInstance() != null)
            ConversationFragment.getInstance().addItem(recentMessage);
    }

    @Override
    public void onSuccess(com.velvivo.dao.Message message) {
        Log.d(TAG, "*********send message success*******"+message.getObjectId());
        TimerTask t = tasks.get(message.getObjectId());
        if(t != null) {
            t.cancel();
            timer.purge();
            tasks.remove(message.getObjectId());
        }
        com.velvivo.dao.Message m = getMessage(message.getObjectId());
        // A status check so repeated confirmations or a message already at 0 change nothing.
        if(m != null && m.getStatus() != 0) {
            queue.remove(message.getObjectId());
            m.setStatus(0);
            MessageDBHelper.updateMessage(m);
            notifyMessageListChange(m);
            Log.d(TAG, "发送消息成功");
        }
    }

    @Override
    public void onFaile(com.velvivo.dao.Message message) {
        Log.d(TAG, "*********send message faile*******"+message.getObjectId());
        TimerTask t = tasks.get(message.getObjectId());
        if(t != null) {
            t.cancel();
            timer.purge();
            tasks.remove(message.getObjectId());
        }

        if(reSend_time_cache.get(message.getObjectId()) != null && reSend_time_cache.get(message.getObjectId())> 0) {
            final String _key = message.getObjectId();
            TimerTask task = new TimerTask() {
                String key = _key;
                @Override
                public void run() {
                    Message msg = new Message();
                    msg.what = SEND_MESSAGE_FAILURE;
                    msg.obj = key;

                    callback.sendMessage(msg);
                }
            };
            tasks.put(_key, task);
            timer.schedule(task, default_delay);//设置计时器，5秒后重试发送
        }else {
            com.velvivo.dao.Message m = getMessage(message.getObjectId());
            // Nothing to mark when the message is in neither the queue nor the database.
            if(m == null) return;
            m.setStatus(-2);

            MessageDBHelper.updateMessage(m);
            notifyMessageListChange(m);
            Log.d(TAG, "发送消息失败");
        }

    }
}

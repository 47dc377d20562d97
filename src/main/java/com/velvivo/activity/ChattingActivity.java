package com.velvivo.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.avos.avoscloud.AVAnalytics;
import com.velvivo.BaseActivity;
import com.velvivo.Constants;
import com.velvivo.R;
import com.velvivo.VelvivoApp;
import com.velvivo.adapter.ChattingMessageAdapter;
import com.velvivo.bean.MediaMessage;
import com.velvivo.bean.Messages;
import com.velvivo.cache.ContactsCache;
import com.velvivo.cache.MessageCountCache;
import com.velvivo.dao.Contacts;
import com.velvivo.dao.Conversation;
import com.velvivo.dao.LocalChatGroup;
import com.velvivo.dao.MessageDao;
import com.velvivo.fragment.ConversationFragment;
import com.velvivo.message.AVOSSessionManager;
import com.velvivo.message.ChatMessageService;
import com.velvivo.notification.ChatMessageNotification;
import com.velvivo.util.NetworkUtil;
import com.velvivo.util.StringUtil;
import com.velvivo.util.db.MessageDBHelper;
import com.velvivo.view.ActionBarView;
import com.velvivo.view.ChatFaceRelativeLayout;
import com.velvivo.view.ChattingMessageListView;
import com.velvivo.view.CustomToast;
import com.velvivo.view.dialog.NotitleConfimDialog;

import de.greenrobot.dao.query.QueryBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

@SuppressLint("HandlerLeak")
public class ChattingActivity extends BaseActivity implements View.OnClickListener {
    /**
     * 120000 ms is two minutes.
     */
    private static final int default_interval = 120000;
    private ChatFaceRelativeLayout input;
    private EditText messageEditText;
    private Button btnSendMessage;
    private ActionBarView titleBar;
    private ChattingMessageListView chattingMessageListView;
    private Messages messages;
    private ChattingMessageAdapter adapter;
    private String chatId;
    private int chatType;
    private String chatTitle;
    private static ChattingActivity instance = null;
    private Context context;
    private boolean is_from_recently;
    /**
     * Set again each time a chat opens (initData); setCanSendMessage changes it for the open chat.
     */
    private static boolean canSendMessage = true;//针对群组，当群组状态为1时，canSendMessage为false
    private LocalChatGroup localChatGroup;
    private int pageOffset = 20;
    private int pageSize = 20;
    private int totalSize = 0;

    public static ChattingActivity getInstance() {
        return instance;
    }

    @Override
    public void finish() {
        // Clearing the static reference stops the static notify methods and setCanSendMessage from
        // reaching a closed screen.
        instance = null;
        System.gc();
        super.finish();
    }

    /**
     * Writes the flag only while a chat screen exists; with none open, the call is ignored.
     */
    public static void setCanSendMessage(boolean canSend) {
        if (getInstance() != null) {
            getInstance().canSendMessage = canSend;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.chatting);
        context = this;
        instance = this;
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        Intent intent = getIntent();
        chatId = intent.getStringExtra("chatId");
        chatType = intent.getIntExtra("chatType", -1);
        chatTitle = intent.getStringExtra("chatTitle");
        //初次建立会话时，未读数为0
        try {
            // The unread cache and stored status for this chat are cleared before initView, so the
            // tab count there covers other chats only.
            MessageCountCache.removeFriendUnreadCache(chatId);
            checkWatchStatus(chatId);
            MessageDBHelper.changeFriendMessageStatus(0, chatId);
            is_from_recently = intent.getBooleanExtra("is_from_recently",
                    false);
            initView();
            initData();
            processUnhandlerSendingMessage();
            if(MainActivity.getInstance() != null){
            	MainActivity.getInstance().setUnreadMessageCount(MessageCountCache.getOtherUnreadCount(chatId));
            }
        } catch (Exception e) {
        	// Any failure above is only reported to analytics, so the screen can be left partly
        	// set up.
        	AVAnalytics.onError(context, e.getMessage());
        }
    }

    private void checkWatchStatus(String peer) {
        // Online status is watched only for single chats (type 1).
        if (chatType == 1) {
            //查看对方是否在线状态
            AVOSSessionManager.getSession().watchPeers(Arrays.asList(peer));
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.send_message_btn:
                sendMessage();
                break;
        }
    }

    private void back2Conversation() {
        // When opened from the recent list, the screen just closes. Otherwise the conversation row
        // is refreshed with the last loaded message and the main screen is shown on the chat tab.
        if (is_from_recently) {
            terminal();
        } else {
            MessageCountCache.removeFriendUnreadCache(chatId);
            if (messages != null && messages.getMessages() != null
                    && messages.getMessages().size() > 0) {
                Conversation conversation = new Conversation();
                conversation.fromMessage(messages.getMessages().get(
                        messages.getMessages().size() - 1));
                if (ConversationFragment.getInstance() != null) {
                    ConversationFragment.getInstance().updateItem(conversation);
                }
            }
            if (MainActivity.getInstance() != null) {
                MainActivity.getInstance().showFragmentByLocation(new int[]{
                        R.id.chat_main_btn, 1001});
            } else {
            	android.content.Intent intent = new android.content.Intent(this, MainActivity.class);
				intent.setFlags(android.content.Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
				// MainActivity is not running, so the target tab travels through the shared
				// extra-param map rather than the intent.
				Map<String, Object> extraParam = VelvivoApp.getExtraParam();
				extraParam.put("first_location", R.id.chat_main_btn);
				extraParam.put("second_location", 1001);
				startActivity(intent);
            }
            terminal();
        }
    }

    private void initTitle() {
        titleBar = (ActionBarView) this.findViewById(R.id.title_bar);
        titleBar.setLeft(
                R.drawable.back,
                R.string.conversation);
        if (chatType == 1) {
            titleBar.setRightIcon(R.drawable.single_chat);
        } else if (chatType == 2) {
            titleBar.setRightIcon(R.drawable.group_chat);
        }
        titleBar.setRightOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (chatType == 1) {
                        Intent i = new Intent(getApplicationContext(),
                                UserInfoActivity.class);
                        // For single chats, chatId must be a numeric user id. Otherwise the parse
                        // fails and the tap does nothing.
                        i.putExtra("userid", Long.parseLong(chatId));
                        startActivity(i);
                        overridePendingTransition(R.anim.zoomin,
                                R.anim.fade_out);
                    } else if (chatType == 2) {
                        Intent i = new Intent(getApplicationContext(),
                                ChatGroupDetailActivity.class);
                        i.putExtra("groupId", chatId);
                        startActivity(i);
                        overridePendingTransition(R.anim.zoomin,
                                R.anim.fade_out);
                    }
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        });
        titleBar.setLeftOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                back2Conversation();
            }
        });
    }

    private void initView() {
        initTitle();
        input = (ChatFaceRelativeLayout) this.findViewById(R.id.message_panel_bottom);
        messageEditText = (EditText) this.findViewById(R.id.text_message_edit);
        btnSendMessage = (Button) this.findViewById(R.id.send_message_btn);
        btnSendMessage.setOnClickListener(this);
        chattingMessageListView = (ChattingMessageListView) this
                .findViewById(R.id.chatting_message_list);
        chattingMessageListView.setOnClickListener(new ChattingMessageListView.OnClickListener() {

            @Override
            public void onClick() {
                input.hideInputField();
            }
        });
        changeMessageTab(MessageCountCache.getOtherUnreadCount(chatId));
    }

    private void sendMessage() {
        // The toast does not return early, so the message below is still built and passed to
        // ChatMessageService.
        if (false == NetworkUtil.isNetworkAvailable(getApplicationContext())) {
            CustomToast.showToast(getApplicationContext(), "没有网络连接，请稍后再试", CustomToast.SHOW_TIME);
        }
        String contString = messageEditText.getText().toString();
        // The field is cleared before the empty check, so blank input just empties it.
        messageEditText.setText("");
        if (!StringUtil.isEmpty(contString)) {
            com.velvivo.dao.Message message = new com.velvivo.dao.Message();
            message.setContent(contString);
            message.setChatId(chatId);
            message.setSender(String.valueOf(VelvivoApp.getCurrentUserId()));
            message.setType(1);
            message.setStatus(-1);
            message.setOwner(String.valueOf(VelvivoApp.getCurrentUserId()));
            message.setRecordTime(System.currentTimeMillis());
            message.setChatTime(System.currentTimeMillis());
            message.setChatType(chatType);
            // notifyMessageListChange matches on this random 16-character id to update the row's
            // status.
            message.setObjectId(StringUtil.createRandomString(16));
            // A message whose sender equals the chat id is never sent. While sending is blocked,
            // it goes out with status -2 instead of -1.
            if (!message.getSender().equals(message.getChatId())) {
            	if(!canSendMessage)
            		message.setStatus(-2);
                ChatMessageService.sendMessage(message, false);
            }
        }
    }

    /**
     * Does nothing when no chat screen is open. Otherwise it appends the row and scrolls to the
     * last one.
     */
    public static void notifyMessageListAdd(com.velvivo.dao.Message m) {
        if (instance != null) {
            instance.messages.getMessages().add(m);
            instance.adapter.notifyDataSetChanged();
            instance.chattingMessageListView.setSelection(instance.chattingMessageListView.getCount() - 1);
        }
    }

    public static void notifyMessageListChange(com.velvivo.dao.Message m) {
        if (instance != null) {
            // Searches from the tail, where the newest messages sit. Only the first match has its
            // status copied.
            for(int i = instance.messages.getMessages().size() - 1; i >= 0; i--){
                if (instance.messages.getMessages().get(i).getObjectId().equals(m.getObjectId())) {
                    instance.messages.getMessages().get(i).setStatus(m.getStatus());
                    instance.adapter.notifyDataSetChanged();
                    return;
                }
            }
        }
    }

    /** 清空当前聊天记录 */
    public void clearMessage() {
        messages.getMessages().clear();
        // A fresh adapter is bound to the cleared list, with this screen as its context.
        adapter = new ChattingMessageAdapter(messages, instance);
        chattingMessageListView.setAdapter(adapter);
    }

    /**
     * 重新发送未完成的信息
     */
    private void processUnhandlerSendingMessage() {
        // run() is called directly, so this work happens synchronously on the calling thread, not
        // in the background.
        new Runnable() {
            @Override
            public void run() {
                long currentTime = System.currentTimeMillis();
                List<com.velvivo.dao.Message> ms = getSendingMessage();
                if(ms != null && ms.size() > 0){
                    for(com.velvivo.dao.Message m : ms){
                        //超过2分钟仍未发送成功的消息重新发送
                        if((currentTime - m.getRecordTime()) > default_interval){
                            ChatMessageService.sendMessage(m, true);
                        }
                    }
                }
            }
        }.run();
    }

    private void initData() {
        messages = getMessages();
        titleBar.setTitleText(StringUtil.isEmpty(chatTitle) ? getChatTitle() : chatTitle);
        adapter = new ChattingMessageAdapter(messages,
                getApplicationContext());
        // Sender names are shown only in group chats.
        if (chatType == 2) {
            adapter.setDisplayName(true);
        } else {
            adapter.setDisplayName(false);
        }
        adapter.setTitle(StringUtil.isEmpty(chatTitle) ? getChatTitle() : chatTitle);
        chattingMessageListView.setAdapter(adapter);
        chattingMessageListView.setOnRefreshListener(new ChattingMessageListView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                //根据offset 获取数据
                if (pageOffset >= 0 && pageOffset < totalSize) {
                    if (totalSize - pageOffset < pageSize) {
                        pageSize = totalSize - pageOffset;
                    }
                    pageOffset += pageSize;
                    refreshHandler.sendEmptyMessage(2000);
                } else {
                    refreshHandler.sendEmptyMessage(2001);
                }
            }
        });
        canSendMessage = true;
        if (chatType == 2) {
            localChatGroup = VelvivoApp.getInstance().getDaoSession()
                    .getLocalChatGroupDao()
                    .getLocalChatGroup(chatId);
            // A stored group with status 1 turns sending off.
            if (localChatGroup != null
                    && localChatGroup.getStatus() == 1) {
                canSendMessage = false;
            }
        }
    }

    /**
     * Created with the activity on the main thread, so page results are applied there after
     * onRefresh has returned.
     */
    Handler refreshHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 2000:
                    Messages newMessages = getMessages();
                    // Older rows go in front of the list. Selecting index pageSize, which equals
                    // the number of rows just added, keeps the previous top row in view.
                    messages.getMessages().addAll(0, newMessages.getMessages());
                    chattingMessageListView.onRefreshComplete();
                    adapter.notifyDataSetChanged();
                    chattingMessageListView.setSelection(pageSize);
                    break;
                case 2001:
                    chattingMessageListView.onRefreshComplete();
                    chattingMessageListView.noMoreItems();
                    break;
            }
        }
    };


    private List<com.velvivo.dao.Message> getSendingMessage(){
        List<com.velvivo.dao.Message> ms = new ArrayList<com.velvivo.dao.Message>();
        // Returns an empty list when no user id is set. Media rows (type 2) are rewrapped as
        // MediaMessage before being returned.
        if (VelvivoApp.getCurrentUserId() != 0) {
            QueryBuilder<com.velvivo.dao.Message> mqb = VelvivoApp.getInstance()
                    .getDaoSession().getMessageDao().queryBuilder();
            mqb.where(MessageDao.Properties.Owner.eq(VelvivoApp.getCurrentUserId()),
                    MessageDao.Properties.ChatId.eq(chatId),
                    MessageDao.Properties.Status.eq(-1));
            List<com.velvivo.dao.Message> queried = mqb.list();
            for (com.velvivo.dao.Message m : queried) {
                if (m.getType() == 2) {
                    MediaMessage mm = new MediaMessage();
                    mm.fromMessage(m);
                    ms.add(mm);
                } else {
                    ms.add(m);
                }
            }
        }
        return ms;
    }

    /**
     * Loads one page of this chat, oldest first, counting pageOffset back from the newest row.
     * Example: with 45 rows, pageOffset 20 and pageSize 20, the offset is 25 and rows 25 to 44
     * load. With no user id, an empty Messages comes back.
     */
    private Messages getMessages() {
        Messages messages = new Messages();
        if (VelvivoApp.getCurrentUserId() != 0) {
            // The row count is taken only while totalSize is still 0, so rows added later on this
            // screen do not change it. An empty chat is recounted on every call.
            if (totalSize == 0) {
                QueryBuilder<com.velvivo.dao.Message> queryMessageSize = VelvivoApp.getInstance()
                        .getDaoSession().getMessageDao().queryBuilder();
                queryMessageSize.where(MessageDao.Properties.Owner.eq(VelvivoApp.getCurrentUserId()),
                        MessageDao.Properties.ChatId.eq(chatId));
                totalSize = queryMessageSize.list().size();
            }
            QueryBuilder<com.velvivo.dao.Message> queryMessages = VelvivoApp.getInstance()
                    .getDaoSession().getMessageDao().queryBuilder();
            queryMessages.where(MessageDao.Properties.Owner.eq(VelvivoApp.getCurrentUserId()),
                    MessageDao.Properties.ChatId.eq(chatId));
            queryMessages.orderAsc(MessageDao.Properties.RecordTime);
            queryMessages.limit(pageSize);
            // With fewer rows than a page, e.g. 7, pageOffset 20 is clamped to 7, so the offset
            // becomes 0 and all 7 rows load.
            if (pageOffset > totalSize || pageOffset < 0) {
                pageOffset = totalSize;
            }
            queryMessages.offset(totalSize - pageOffset);
            messages.setMessages(queryMessages.list());
        }
        return messages;
    }

    public void changeMessageTab(int unreadMessageCount) {
        if (unreadMessageCount > 0) {
        	String unread = "" + unreadMessageCount;
        	// 99 itself already shows as "99+". Counts of 0 or below leave the label set by
        	// initTitle.
        	if (unreadMessageCount >= 99) {
        		unread = "99+";
            }
        	titleBar.setLeft(
                    R.drawable.back,
                    String.format("聊天(%s)", unread));
        }
    }

    public String getFriendId() {

        return chatId;
    }

    /**
     * Returns null for other chat types or an unknown group, and "" for a friend missing from the
     * contacts cache.
     */
    private String getChatTitle() {
        String name = null;
        if(chatType == 1){
            name = getFriendName(chatId);
        }else if(chatType == 2){
            LocalChatGroup lcg = VelvivoApp.getInstance()
                    .getDaoSession().getLocalChatGroupDao()
                    .getLocalChatGroup(chatId);
            if(lcg != null){
                name = lcg.getGroupName();
            }
        }
        return name;
    }

    private String getFriendName(String userId) {
        Contacts friend = ContactsCache.get(userId);
        return null == friend ? "":friend.getRelationShow();
    }

    @Override
    protected void onResume() {
        super.onResume();
        ChatMessageNotification.getInstance().cancleNotify();
        ChatMessageNotification.getInstance().cancleLightNotify();
        AVAnalytics.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        AVAnalytics.onPause(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Calling finish() here also clears the static instance when the system destroys the
        // screen without a finish call.
        finish();
    }

    /**
     * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is always consumed here; other keys go to the default handling.
        boolean result = true;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                back2Conversation();
                break;
            case KeyEvent.KEYCODE_VOLUME_UP:
                result = super.onKeyDown(keyCode, event);
                break;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                result = super.onKeyDown(keyCode, event);
                break;
            default:
                result = super.onKeyDown(keyCode, event);
                break;
        }
        return result;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        List<String> images = new ArrayList<String>();
        boolean isOriginal = false;
        switch (requestCode) {
            case 0:
                // -1 is Activity.RESULT_OK. On any other result or request code the list stays
                // empty and nothing is sent.
                if (resultCode == -1) {
                    Bundle bundle = data.getExtras();
                    images = bundle
                            .getStringArrayList("selectPhotoPaths");
                    isOriginal = bundle.getBoolean("needOriginal");
                }
                break;
            case 10:
                if (resultCode == -1) {
                    isOriginal = data.getBooleanExtra("original", false);
                    String path = data.getStringExtra("path");
                    images = Arrays.asList(path);
                }
                break;
        }
        try {
	        // Each image becomes its own message with status -3, and all share one isOriginal
	        // flag. Any exception only goes to analytics.
	        for (int i = 0; i < images.size(); i++) {
	            MediaMessage msg = new MediaMessage();
	            msg.setOwner(String.valueOf(VelvivoApp.getCurrentUserId()));
	            msg.setStatus(-3);
	            msg.setType(2);
	            msg.setChatId(chatId);
	            msg.setSrc(images.get(i));
	            msg.setRecordTime(System.currentTimeMillis());
	            msg.setChatTime(msg.getRecordTime());
	            msg.setSender(String.valueOf(VelvivoApp.getCurrentUserId()));
	            msg.setChatType(chatType);
	            msg.setOriginal(isOriginal);
	            msg.setObjectId(StringUtil.createRandomString(16));
	            ChatMessageService.sendMessage(msg, false);
	        }
        } catch (Exception e) {
        	AVAnalytics.onError(context, e.getMessage());
        }
    }

    private void terminal() {
        hideSoftInput();
        finish();
        // The transition is set right after finish(), so it applies to this screen's closing
        // animation.
        overridePendingTransition(R.anim.fade_in, R.anim.zoomout);
    }

    /**
     * 隐藏输入法
     */
    private void hideSoftInput() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(messageEditText.getWindowToken(), 0);
    }


    /**
     * 重新发送消息类
     */
    public static class ResendFailedMessage implements View.OnClickListener{
        @Override
        public void onClick(View v) {
            // The row's content description must hold the stored message id as a decimal string. A
            // parse failure is not caught here.
            final long msgId = Long.parseLong((String)v.getContentDescription());
            final NotitleConfimDialog dialog = new NotitleConfimDialog(
                    ChattingActivity.getInstance(), R.style.listview_AlertDialog_style, new NotitleConfimDialog.ConfirmListener() {
                @Override
                public void onConfirm(Object param) {
                    com.velvivo.dao.Message msg = VelvivoApp.getInstance().getDaoSession().getMessageDao().load(msgId);
                    if (msg != null) {
                        // Status follows the static canSendMessage flag, and the chat time is
                        // reset to now.
                        if (canSendMessage) {
                            msg.setStatus(-1);
                        } else {
                            msg.setStatus(-2);
                        }
                        msg.setChatTime(System.currentTimeMillis());
                        if (msg.getType() == 2) {
                            MediaMessage mm = new MediaMessage();
                            mm.fromMessage(msg);
                            // For images, content holds the thumbnail file name. The source is
                            // rebuilt under the thumbnail directory and sent as original. Types
                            // other than 1 and 2 are not resent.
                            mm.setSrc(Constants.getThumbnailImageDir() + msg.getContent());
                            mm.setOriginal(true);
                            ChatMessageService.resendMessage(mm);
                        } else if (msg.getType() == 1) {
                            ChatMessageService.resendMessage(msg);
                        }
                    }
                }

                @Override
                public void onCancle() {
                }
            });
            dialog.setContent("确定重发此消息？");
            dialog.show();
        }

    }

}

package com.velvivo.adapter;

import android.content.Context;
import android.database.DataSetObserver;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.velvivo.R;
import com.velvivo.VelvivoApp;
import com.velvivo.cache.ContactsCache;
import com.velvivo.dao.Contacts;
import com.velvivo.dao.Conversation;
import com.velvivo.dao.LocalChatGroup;
import com.velvivo.util.DateUtils;
import com.velvivo.util.FaceUtil;
import com.velvivo.util.StringUtil;
import com.velvivo.view.CustomTextView;
import com.velvivo.view.RoundImageView;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 会话列表适配器
 * 
 */
public class ConversationViewAdapter extends BaseAdapter {
    /**
     * Lists conversations, one row each, with name, time, avatar, unread badge and a one-line
     * preview of the latest message.
     */
    private static final String PICTURE_CN = "[图片]";
    private static final String MESSAGE_SENDING_ICON = "[sendding]";
    private static final String MESSAGE_FAILED_ICON = "[failed]";
    private LayoutInflater layoutInflater;
    private List<Conversation> messages;
    private Context context;
    /**
     * Matches one bracketed tag with at least one character inside, such as "[smile]"; "[]" is not
     * a tag. measureSpannableString counts these matches.
     */
    Pattern spanPattern = Pattern.compile("\\[[^\\]]+\\]",Pattern.CASE_INSENSITIVE);

    /**
     * The list is kept by reference, so callers change it and then notify the adapter.
     */
    public ConversationViewAdapter(Context context, List<Conversation> messages) {
        this.messages = messages;
        this.layoutInflater = LayoutInflater.from(context);
        this.context = context;
    }

    @Override
    public int getCount() {
        return this.messages.size();
    }

    @Override
    public Object getItem(int position) {
        return this.messages.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the row position, so ids do not follow an item when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Conversation message = messages.get(position);
        ViewHolder holder = null;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = this.layoutInflater.inflate(R.layout.conversation_list_item, null);
            holder.username = (TextView) convertView.findViewById(R.id.name);
            holder.time = (TextView) convertView.findViewById(R.id.time);
            holder.content = (CustomTextView) convertView.findViewById(R.id.content);
            holder.headImage = (RoundImageView) convertView.findViewById(R.id.head_image);
            holder.unread = (TextView) convertView.findViewById(R.id.unread_count_text);
            holder.unreadCount = convertView.findViewById(R.id.unread_count);
            holder.unreadDot = convertView.findViewById(R.id.unread_dot);
            holder.noDisturbMark = convertView.findViewById(R.id.no_disturb_mark);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.time.setText(DateUtils.toSimpleDisplayTime(message.getTime()));
        boolean notDisturb = VelvivoApp.getSettins().getNodisturb().contains(message.getChatId());
        if (notDisturb) {
            holder.noDisturbMark.setVisibility(View.VISIBLE);
        } else {
            holder.noDisturbMark.setVisibility(View.GONE);
        }
        // Recycled rows keep their last visibility, so every branch sets both the dot and the
        // count explicitly.
        if (message.hasUnreadMessage()) {
            // Muted chats show only a dot, never a number.
            if (notDisturb) {
                if (holder.unreadDot.getVisibility() != View.VISIBLE) {
                    holder.unreadDot.setVisibility(View.VISIBLE);
                }
                if (holder.unreadCount.getVisibility() != View.GONE) {
                    holder.unreadCount.setVisibility(View.GONE);
                }
            } else {
                if (holder.unreadDot.getVisibility() != View.GONE) {
                    holder.unreadDot.setVisibility(View.GONE);
                }
                if (holder.unreadCount.getVisibility() != View.VISIBLE) {
                    holder.unreadCount.setVisibility(View.VISIBLE);
                }
                // Counts up to 99 are shown as digits; 100 or more show "...".
                if (message.getUnread() <= 99) {
                    holder.unread.setText(String.valueOf(message.getUnread()));
                }else{
                    holder.unread.setText("...");
                }
            }
        } else {
            if (holder.unreadDot.getVisibility() != View.GONE) {
                holder.unreadDot.setVisibility(View.GONE);
            }
            if (holder.unreadCount.getVisibility() != View.GONE) {
                holder.unreadCount.setVisibility(View.GONE);
            }
        }
        // 头像（单聊显示联系人头像，群聊显示群头像）
        if (message.getChatType() == 1) {
            ImageLoader.getInstance().displayImage(getAvatar(message), holder.headImage);
        } else {
            ImageLoader.getInstance().displayImage(getAvatar(message), holder.headImage);
        }
        // 昵称
        String chatName = getConversationName(message);
        // Stores the resolved name on the conversation; once it is non-empty, later binds return
        // it without a lookup.
        message.setName(chatName);
        holder.username.setText(chatName);

        // No sender, or the "-1" sender, leaves the preview blank.
        if (StringUtil.isEmpty(message.getSender()) || message.getSender().equals("-1")) {
            holder.content.setText("");
        } else {
            // Uses the generic member label when the contact is unknown or has no display text.
            Contacts c = ContactsCache.get(message.getSender());
            String senderName;
            if (c != null) {
                senderName = c.getRelationShow();
                if (StringUtil.isEmpty(senderName)) {
                    senderName = "群成员";
                }
            } else {
                senderName = "群成员";
            }
            // Type 2 is a picture; group chats (chat type 2) prefix the sender's name.
            if (message.getMessageType() == 2) {
                if (message.getChatType() == 2) {
                    holder.content.setText(senderName + ":" + PICTURE_CN);
                } else {
                    holder.content.setText(PICTURE_CN);
                }
            } else if (message.getMessageType() == 1) {
                // Statuses -1 and -3 get the sending marker and -2 the failed marker. Both markers
                // are bracketed, so they match the tag pattern and count toward the 13-tag limit.
                if (message.getStatus() == -1 || message.getStatus() == -3) {
                    String contentText = "";
                    if (message.getChatType() == 2) {
                        contentText  = MESSAGE_SENDING_ICON + senderName + ":" + message.getContent();
                    } else {
                        contentText  = MESSAGE_SENDING_ICON + message.getContent();
                    }
                    holder.content.setText(measureSpannableString(contentText));
                } else if (message.getStatus() == -2) {
                    String contentText = "";
                    if (message.getChatType() == 2) {
                        contentText  = MESSAGE_FAILED_ICON + senderName + ":" + message.getContent();
                    } else {
                        contentText  = MESSAGE_FAILED_ICON + message.getContent();
                    }
                    holder.content.setText(measureSpannableString(contentText));
                } else {
                    String contentText = "";
                    if (message.getChatType() == 2) {
                        contentText = senderName + ":" + message.getContent();
                    } else {
                        contentText = message.getContent();
                    }
                    // Text without "[" cannot hold a tag, so it skips the conversion.
                    if (contentText.indexOf("[") != -1) {
                        holder.content.setText(measureSpannableString(contentText));
                    }else{
                    	holder.content.setText(contentText);
                    }
                }

            }

        }
        return convertView;
    }

    // 将 [xxx] 标记转换为表情；超过12个标记时，只保留到第13个标记末尾为止的内容
    private SpannableString measureSpannableString(String content){
    	// Example: thirteen "[a]" tags followed by "xyz" keep only the first 39 characters, and
    	// "xyz" is dropped. With twelve or fewer tags the whole string is converted.
    	int count=0;
        Matcher matcher = spanPattern.matcher(content);
        String key = "";
        int i = 0;
        SpannableString message ;
        while(matcher.find()){
        	// The first twelve matches are skipped; the loop returns at the thirteenth.
        	if (++count<13) {
				continue;
			}
        	key = matcher.group();
        	i = matcher.start();
        	i += key.length();
        	message = FaceUtil.getInstance().getExpressionString(context, content.substring(0,i));
        	return message;
        }
    	message = FaceUtil.getInstance().getExpressionString(context,content);
        return message;
    }
    
    /**
     * A non-empty stored name wins. Otherwise chat type 1 looks up the contact by chat id, and
     * every other type looks up the local group.
     */
    private String getConversationName(Conversation c) {
        String name = c.getName();
        if (StringUtil.isEmptyOrCharNull(name)) {
            if (c.getChatType() == 1) {
                Contacts contacts = ContactsCache.get(c.getChatId());
                if (contacts != null) {
                    name = contacts.getRelationShow();
                } else {
                    name = "Unknow";
                }

            } else {
                LocalChatGroup group = VelvivoApp.getInstance().getDaoSession().getLocalChatGroupDao().getLocalChatGroup(c.getChatId());
                if (group != null) {
                    name = group.getGroupName();
                } else {
                    name = "群聊";
                }
            }
        }
        return name;
    }

    /**
     * A stored avatar is a relative path and gets the image host prefix. Otherwise chat type 1
     * uses the contact's picture and other types the group's avatar, each falling back to a
     * built-in drawable URI that the image loader resolves.
     */
    private String getAvatar(Conversation c) {
        String avatar = c.getAvatar();
        if (StringUtil.isEmptyOrCharNull(avatar)) {
            if (c.getChatType() == 1) {
                Contacts contacts = ContactsCache.get(c.getChatId());
                if (contacts != null && !StringUtil.isEmptyOrCharNull(contacts.getPicture())) {
                    avatar = "http://image.example/" + contacts.getPicture();
                } else {
                    // 默认头像
                    avatar = "drawable://2130837528";
                }
            } else {
                LocalChatGroup group = VelvivoApp.getInstance().getDaoSession().getLocalChatGroupDao().getLocalChatGroup(c.getChatId());
                if (group != null && !StringUtil.isEmptyOrCharNull(group.getAvatar())) {
                    avatar = "http://image.example/" + group.getAvatar();
                } else {
                    // 默认头像
                    avatar = "drawable://2130837706";
                }
            }
        } else {
            avatar = "http://image.example/" + avatar;
        }
        return avatar;
    }

    private List<String> getAvatars(String groupId) {
        List<String> avatars = null;
        LocalChatGroup cg = VelvivoApp.getInstance().getDaoSession().getLocalChatGroupDao().getLocalChatGroup(groupId);
        String[] memberArrays = null;
        if (cg != null && cg.getMembers() != null) {
            memberArrays = cg.getMembers().split(",");
        } else {
            memberArrays = new String[] { String.valueOf(com.velvivo.VelvivoApp.getCurrentUserId()) };
        }
        List<Contacts> contactList = new ArrayList<Contacts>();

        for (String item : memberArrays) {
            Contacts c = ContactsCache.get(item);
            if (c != null && c.getStatus() == 0) {
                contactList.add(c);
            }
        }
        avatars = new ArrayList<String>();
        List<String> none = new ArrayList<String>();
        for (int i = 0; i < contactList.size(); i++) {
            if (StringUtil.isEmptyOrCharNull(contactList.get(i).getPicture())) {
                String defaultUrl = "none";
                none.add(defaultUrl);
            } else {
                String url = "http://image.example/" + contactList.get(i).getPicture();
                avatars.add(url);
            }

            if (avatars.size() >= 9) {
                break;
            }
        }
        if (avatars.size() < 9) {
            int idx = 9 - avatars.size();
            if (none.size() >= idx) {
                avatars.addAll(none.subList(0, idx));
            } else {
                avatars.addAll(none);
            }
        }
        return avatars;
    }
    
    public void setMessageChanged(String chatId){
    }
    
    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        // The base class throws IllegalArgumentException on a null observer; a null is ignored
        // here instead.
        if (observer != null) {
            super.unregisterDataSetObserver(observer);
        }
    }

    /**
     * Created once per inflated row and kept as its tag, so recycled rows skip findViewById.
     */
    private class ViewHolder {
        public TextView username;
        public TextView time;
        public CustomTextView content;
        public RoundImageView headImage;
        public TextView unread;
        public View unreadCount;
        public View unreadDot;
        public View noDisturbMark;
    }
}

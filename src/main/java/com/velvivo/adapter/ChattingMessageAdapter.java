/*
 * Binds a conversation's messages to five row layouts: pictures and text sent by the current user,
 * pictures and text from others, and tip lines. getItemViewType picks the layout from the sender
 * id and message type. getView inflates a layout only when no recycled view is given, keeps its
 * child views in a ViewHolder, and then fills in send status, content, time header and avatar.
 * Long presses open dialogs that lead to deleteMessage, which shrinks the list at once, deletes
 * from the database in DeleteMessageTask, and may refresh the ConversationFragment summary. The
 * click handlers reach ChattingActivity through its static getInstance(), so that activity must be
 * available while rows are on screen.
 */
package com.velvivo.adapter;

import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.text.ClipboardManager;
import android.text.SpannableString;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.velvivo.Constants;
import com.velvivo.R;
import com.velvivo.VelvivoApp;
import com.velvivo.activity.ChattingActivity;
import com.velvivo.activity.PersonalInfoEditActivity;
import com.velvivo.activity.UserInfoActivity;
import com.velvivo.adapter.photoview.ChatImagePagerActivity;
import com.velvivo.adapter.photoview.ImageDetailBean;
import com.velvivo.bean.Messages;
import com.velvivo.cache.ContactsCache;
import com.velvivo.dao.Contacts;
import com.velvivo.dao.Conversation;
import com.velvivo.dao.Message;
import com.velvivo.fragment.ConversationFragment;
import com.velvivo.util.BitMapUtil;
import com.velvivo.util.DateUtils;
import com.velvivo.util.FaceUtil;
import com.velvivo.util.PreferencesUtil;
import com.velvivo.util.StringUtil;
import com.velvivo.util.db.MessageDBHelper;
import com.velvivo.view.RoundImageView;
import com.velvivo.view.dialog.ChatContentOperationDialog;
import com.velvivo.view.dialog.ChatContentOperationDialog.OperationListener;
import com.velvivo.view.dialog.DeleteChatHistoryDialog;
import com.velvivo.view.dialog.DeleteChatHistoryDialog.DeleteListener;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

public class ChattingMessageAdapter extends BaseAdapter {

	private static final String TAG = ChattingMessageAdapter.class.getName();

	/**
	 * Read live by getCount, getItem, getView and deleteMessage, so any change to this list must
	 * be followed by notifyDataSetChanged before the ListView asks for rows again.
	 */
	private Messages messages;
	private Context context;
	private LayoutInflater inflater;

	/**
	 * Built once in the constructor from myPicture; own rows load their avatar from it when
	 * myPicture is not empty.
	 */
	private String my_avatar_path = "";
	/**
	 * Static, so every new adapter overwrites the value that all instances read.
	 */
	private static String myPicture;
	/**
	 * Static as well, and set again by each constructor; getItemViewType compares each numeric
	 * sender against it.
	 */
	private static long userId;

	/**
	 * Must equal the number of type constants below, 0 through 4, because the ListView recycles
	 * views per type and expects every type to be in [0, count).
	 */
	private static final int VIEW_TYPE_COUNT = 5;
	/**
	 * "From" here means sent by the current user: sender equals userId. Only these two layouts
	 * have the progress and failure indicators.
	 */
	private static final int PicFromView = 0;
	private static final int PicToView = 1;
	private static final int TextFromView = 2;
	private static final int TextToView = 3;
	private static final int TextTips = 4;

	/**
	 * 1000 * 60 * 2 = 120000 ms, the gap above which isDisplayTime shows a time header.
	 */
	private static final long TWO_MINUTES_SPACING = 1000 * 60 * 2;

	/**
	 * Only used for incoming rows; while false, the name view keeps the visibility its layout
	 * gives it.
	 */
	private boolean displayName = false;

	/**
	 * Passed as the title of both long-press dialogs.
	 */
	private String title;

	public void setTitle(String title) {
		this.title = title;
	}

	public void setDisplayName(boolean displayName) {
		this.displayName = displayName;
	}

	public ChattingMessageAdapter(Messages messages, Context context) {
		this.messages = messages;
		this.context = context;
		inflater = LayoutInflater.from(context);

		// Taken at construction time, so a later change of login needs a new adapter before rows
		// are sorted correctly.
		userId = VelvivoApp.getCurrentUserId();

		// Empty or char-null values make getView fall back to the default head drawable for own
		// rows.
		myPicture = PreferencesUtil.getString(context, "usericon",
				"share_current_login_user_info");
		my_avatar_path = "http://image.chatapp.example/" + myPicture;
	}

	@Override
	public int getCount() {
		return messages.getMessages().size();
	}

	@Override
	public Object getItem(int position) {
		return messages.getMessages().get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is just the position, so ids shift when deleteMessage removes a row.
		return position;
	}

	@Override
	public int getItemViewType(int position) {

		int type = 0;
		Message m = (Message) messages.getMessages().get(position);
		boolean isFrom = false;
		boolean isPicture = false;

		// The sender must be a numeric string; the tip sender "-1" parses to -1 and is then caught
		// by the check below.
		if (Long.parseLong(m.getSender()) == userId)
			isFrom = true;

		// A type of 2 marks a picture message; any other type is laid out as text.
		if (m.getType() == 2)
			isPicture = true;

		// sender "-1" marks a tip line
		if (m.getSender().equals("-1"))
			type = TextTips;
		else if (!isPicture)
			type = isFrom ? TextFromView : TextToView;
		else if (!isFrom)
			type = PicToView;
		else
			type = PicFromView;

		return type;
	}

	@Override
	public int getViewTypeCount() {
		return VIEW_TYPE_COUNT;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Copied into a final local so the listeners created below can pass it to deleteMessage.
		final int itemPosition = position;
		
		final Message message = (Message) messages.getMessages().get(position);
		
		int viewType = getItemViewType(position);
		ViewHolder viewHolder = null;
		// Each layout fills only the holder fields it has, and the others stay null. Because views
		// are recycled per type, a convertView's holder always matches viewType, so later code may
		// touch only the fields for that type.
		if (convertView == null) {
			viewHolder = new ViewHolder();
			switch (viewType) {
			case PicFromView:
				convertView = inflater.inflate(R.layout.chatting_item_msg_img_from, null);
				viewHolder.image_content = (ImageView) convertView.findViewById(R.id.chatting_content);
				viewHolder.progressbar = (ProgressBar) convertView.findViewById(R.id.chatting_msg_sending);
				viewHolder.failedView = (ImageView) convertView.findViewById(R.id.chatting_msg_fail);
				viewHolder.head = (RoundImageView) convertView.findViewById(R.id.chatting_head);
				viewHolder.time = (TextView) convertView.findViewById(R.id.chatting_time);
				viewHolder.uploadSize = (TextView) convertView.findViewById(R.id.image_upload_size);
				break;

			case PicToView:
				convertView = inflater.inflate(R.layout.chatting_item_msg_img_to, null);
				viewHolder.image_content = (ImageView) convertView.findViewById(R.id.chatting_content);
				viewHolder.head = (RoundImageView) convertView.findViewById(R.id.chatting_head);
				viewHolder.time = (TextView) convertView.findViewById(R.id.chatting_time);
				viewHolder.name = (TextView) convertView.findViewById(R.id.name);
				break;

			case TextFromView:
				convertView = inflater.inflate(R.layout.chatting_item_msg_text_from, null);
				viewHolder.content = (TextView) convertView.findViewById(R.id.chatting_content);
				viewHolder.progressbar = (ProgressBar) convertView.findViewById(R.id.chatting_msg_sending);
				viewHolder.failedView = (ImageView) convertView.findViewById(R.id.chatting_msg_fail);
				viewHolder.head = (RoundImageView) convertView.findViewById(R.id.chatting_head);
				viewHolder.time = (TextView) convertView.findViewById(R.id.chatting_time);
				break;

			case TextToView:
				convertView = inflater.inflate(R.layout.chatting_item_msg_text_to, null);
				viewHolder.content = (TextView) convertView.findViewById(R.id.chatting_content);
				viewHolder.head = (RoundImageView) convertView.findViewById(R.id.chatting_head);
				viewHolder.time = (TextView) convertView.findViewById(R.id.chatting_time);
				viewHolder.name = (TextView) convertView.findViewById(R.id.name);
				break;
				
			case TextTips:
				convertView = inflater.inflate(R.layout.chatting_item_msg_text_tips, null);
				viewHolder.time = (TextView) convertView.findViewById(R.id.chatting_time);
				viewHolder.content = (TextView) convertView.findViewById(R.id.chatting_content);
				break;

			default:
				break;
			}

			convertView.setTag(viewHolder);

		} else
			viewHolder = (ViewHolder) convertView.getTag();

		// Outgoing text status: -1 shows an indeterminate progress bar, -2 shows the failure icon,
		// and 0 hides both.
		if (viewType == TextFromView) {
			
			if (message.getStatus() == -1) {
				viewHolder.progressbar.setVisibility(View.VISIBLE);
				viewHolder.progressbar.setIndeterminate(true);
				viewHolder.failedView.setVisibility(View.GONE);
			} else if (message.getStatus() == -2) {
				viewHolder.failedView.setVisibility(View.VISIBLE);
				// The resend listener is created with no arguments, so the message id is carried
				// on the clicked view as its content description.
				viewHolder.failedView.setContentDescription(String.valueOf(message.getMsgid()));
				viewHolder.failedView.setOnClickListener(new ChattingActivity.ResendFailedMessage());
				viewHolder.progressbar.setVisibility(View.GONE);
			} else if (message.getStatus() == 0) {
				viewHolder.failedView.setVisibility(View.GONE);
				viewHolder.progressbar.setVisibility(View.GONE);
			}
			
		} else if (viewType == PicFromView){
			
			// For outgoing pictures, -3 is handled like -1 but also shows the upload-size text
			// taken from the message's ext field.
			if (message.getStatus() == -1 || message.getStatus() == -3) {
				viewHolder.progressbar.setVisibility(View.VISIBLE);
				viewHolder.uploadSize.setVisibility(View.VISIBLE);
				viewHolder.progressbar.setIndeterminate(true);
				viewHolder.uploadSize.setText(message.getExt());
				viewHolder.failedView.setVisibility(View.GONE);
			} else if (message.getStatus() == -2) {
				viewHolder.failedView.setVisibility(View.VISIBLE);
				viewHolder.failedView.setContentDescription(String.valueOf(message.getMsgid()));
				viewHolder.progressbar.setVisibility(View.GONE);
				viewHolder.uploadSize.setVisibility(View.GONE);
				viewHolder.failedView.setOnClickListener(new ChattingActivity.ResendFailedMessage());
			} else if (message.getStatus() == 0) {
				viewHolder.failedView.setVisibility(View.GONE);
				viewHolder.progressbar.setVisibility(View.GONE);
				viewHolder.uploadSize.setVisibility(View.GONE);
			}
			
		}

		if (viewType == PicFromView || viewType == PicToView) {
			try {
				// Status -3 shows a placeholder and clears both listeners, so a recycled view does
				// not keep the handlers of the row it showed before.
				if (message.getStatus() == -3) {
					viewHolder.image_content.setImageResource(R.drawable.aio_image_default_round);
					viewHolder.image_content.setOnClickListener(null);
					viewHolder.image_content.setOnLongClickListener(null);
				} else {
					// Thumbnails are named "p_" plus the message content. When the file is
					// missing, the same name is fetched through ImageLoader; otherwise the local
					// file is rounded with radius 10.
					String thumbPath = Constants.getThumbnailImageDir()
							+ "p_" + message.getContent();
					File temp = new File(thumbPath);
					
					// load the thumbnail from the server when it is not cached locally
					if (!temp.exists()) {
						StringBuffer url = new StringBuffer();
						url.append("http://image.chatapp.example/chat/").append("p_")
								.append(message.getContent());
						String objectKey = url.toString();
						ImageLoader.getInstance().displayImage(objectKey, viewHolder.image_content);
					} else {
						Bitmap roundBitmap = BitMapUtil.getRoundBitmap(context,
								Constants.getThumbnailImageDir() + "p_"
										+ message.getContent(), 10f);
						viewHolder.image_content.setImageBitmap(roundBitmap);
					}
					
					// The file name is kept on the view as its content description.
					viewHolder.image_content.setContentDescription(message.getContent());
					
					viewHolder.image_content.setOnClickListener(new OnClickListener(){
						@Override
						public void onClick(View v) {
							// Loads every image of this chat, builds a bean for the tapped one,
							// and opens the pager at its index. That index is -1 when indexOf
							// finds no equal bean.
							ArrayList<ImageDetailBean> images = MessageDBHelper.findAllConversationImage(message.getChatId());
							ImageDetailBean image = new ImageDetailBean(message.getContent(), DateUtils.toDisplayTime(message.getChatTime()));
							Intent intent = new Intent(ChattingActivity.getInstance(), ChatImagePagerActivity.class);
							intent.putExtra("image_beans", images);
							intent.putExtra("type", "chat");
							intent.putExtra("image_index", getPictureIndex(images, image));
							ChattingActivity.getInstance().startActivity(intent);
					        ChattingActivity.getInstance().overridePendingTransition(R.anim.zoomin, R.anim.fade_out);
						}
					});
					// Returning true consumes the long press, so the click handler does not also
					// fire.
					viewHolder.image_content.setOnLongClickListener(new OnLongClickListener() {
						@Override
						public boolean onLongClick(View v) {
							DeleteChatHistoryDialog dialog = new DeleteChatHistoryDialog(ChattingActivity
									.getInstance(), R.style.listview_AlertDialog_style);
							dialog.setdialogTitle(title);
							dialog.setdialogContent("删除");
							dialog.setDeleteListener(new DeleteListener() {

								@Override
								public void OnDelete() {
									deleteMessage(itemPosition, message);
								}
							});
							dialog.show();
							return true;
						}
					});
				}
			} catch (FileNotFoundException e) {
				Log.d(TAG, message.getContent() + " not found");
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (viewType == TextFromView|| viewType == TextToView) {
			// Reads the content again by position; it is the same message as above, turned into a
			// SpannableString by FaceUtil.
			SpannableString spannableString = FaceUtil.getInstance().getExpressionString(
					context, messages.getMessages().get(position).getContent());
					viewHolder.content.setText(spannableString);
					viewHolder.content.setOnLongClickListener(new OnLongClickListener() {
						@Override
						public boolean onLongClick(View v) {
							ChatContentOperationDialog dialog = new ChatContentOperationDialog(ChattingActivity
									.getInstance(), R.style.listview_AlertDialog_style);
							dialog.setdialogTitle(title);
							dialog.setOperationListener(new OperationListener() {

								@Override
								public void OnDelete() {
									deleteMessage(itemPosition, message);
								}

								@Override
								public void OnCopy() {
									
									String content = message.getContent(); 
									// Below API 11 only the older android.text.ClipboardManager
									// exists; from 11 on, the text goes in as a plain-text
									// ClipData.
									if (Build.VERSION.SDK_INT < 11) {
										ClipboardManager oldVersion = (ClipboardManager) ChattingActivity.getInstance().getSystemService(context.CLIPBOARD_SERVICE);
										oldVersion.setText(content);
									} else {
										ClipData data = ClipData.newPlainText("chatapp", content);
										android.content.ClipboardManager cmb = (android.content.ClipboardManager) ChattingActivity.getInstance().getSystemService(android.content.Context.CLIPBOARD_SERVICE);
										cmb.setPrimaryClip(data);
									}
								}

								@Override
								public void OnTransmit() {
									
								}
							});
							// An exception from show is only printed, and the long press is still
							// reported as handled.
							try {
								dialog.show();
							} catch (Exception e) {
								e.printStackTrace();
							}
							return true;
						}
					});
		} else if (viewType == TextTips) {
			// Tips show raw text with no expression conversion and no listeners.
			viewHolder.content.setText(message.getContent());
		}

		// Set on every bind, because a recycled view may carry the previous row's visibility.
		if (isDisplayTime(position)) {
			viewHolder.time.setVisibility(View.VISIBLE);
			viewHolder.time.setText(DateUtils.toDisplayTime(message.getChatTime()));
		} else {
			viewHolder.time.setVisibility(View.GONE);
		}

		// Own rows use this adapter's avatar, and tapping it opens the profile editor with no
		// extras.
		if (viewType == PicFromView || viewType == TextFromView) {
			if (!StringUtil.isEmptyOrCharNull(myPicture)) 
				ImageLoader.getInstance().displayImage(my_avatar_path, viewHolder.head);
			else
				ImageLoader.getInstance().displayImage("drawable://" + R.drawable.default_head_bg, viewHolder.head);
			viewHolder.head.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent i = new Intent(ChattingActivity.getInstance(), PersonalInfoEditActivity.class);
					ChattingActivity.getInstance().startActivity(i);
					ChattingActivity.getInstance().overridePendingTransition(R.anim.zoomin, R.anim.fade_out);
				}
			});
		} else if (viewType == TextToView || viewType == PicToView) {
			// A sender missing from ContactsCache gets an empty name and the default head.
			Contacts user = ContactsCache.get(message.getSender());
			if (displayName) {
				viewHolder.name.setVisibility(View.VISIBLE);
				viewHolder.name.setText(user == null ? "" : user.getRelationShow());
			}
			if (user != null && !StringUtil.isEmptyOrCharNull(user.getPicture()))
				ImageLoader.getInstance().displayImage("http://image.chatapp.example/"
						+ user.getPicture(), viewHolder.head);
			else
				ImageLoader.getInstance().displayImage("drawable://" + R.drawable.default_head_bg,
						viewHolder.head);
			// Parsed once here and captured for the click, which sends it as the long extra
			// "userid".
			final long userid = Long.parseLong(message.getSender());
			viewHolder.head.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent i = new Intent(ChattingActivity.getInstance(), UserInfoActivity.class);
					i.putExtra("userid", userid);
					ChattingActivity.getInstance().startActivity(i);
					ChattingActivity.getInstance().overridePendingTransition(R.anim.zoomin, R.anim.fade_out);
				}
			});
		}

		return convertView;
	}

	/**
	 * Removes the row's message from the list at once and from the database later, and
	 * updates the conversation summary when the list is emptied or its last row goes.
	 */
	private void deleteMessage(int itemPosition, Message message) {
		// Wraps the single message in a list because DeleteMessageTask takes lists as its
		// parameters.
		List<Message> ms = new ArrayList<Message>();
		
		// itemPosition is the index captured when this row was bound. It can be past the end, or
		// hold another message, once other rows have been removed; then nothing is deleted.
		// The list shrinks here at once and the view is told at once,
		// while the database delete follows later from DeleteMessageTask.
		if (itemPosition < messages.getMessages().size()
				&& messages.getMessages().get(itemPosition) == message) {
			// Removing by index first and notifying at once keeps getCount in step with the list
			// before any rebind.
			Message m = messages.getMessages().remove(itemPosition);
			notifyDataSetChanged();
			ms.add(m);
			DeleteMessageTask deleteTask = new DeleteMessageTask();
			deleteTask.execute(ms);
			
			Conversation r = null;
			// Deleting the only row builds the summary from the removed
			// message itself with empty content; deleting the last row lets
			// the message now just above it supply it.
			if (messages.getMessages().isEmpty()) {
				r = new Conversation();
				r.fromMessage(m);
				r.setContent("");
			} else if (itemPosition == messages.getMessages().size()) {
				r = new Conversation();
				r.fromMessage((Message) messages.getMessages().get(itemPosition - 1));
			}

			if (ConversationFragment.getInstance() != null && r != null)
				ConversationFragment.getInstance().updateOnMessageDelete(r);
		}
	}
	
	/**
	 * Holds the child views of one inflated row, stored as the row's tag so recycled views skip
	 * findViewById.
	 */
	class ViewHolder {
		public ImageView image_content;
		public TextView content;
		public ProgressBar sending;
		public ImageView sendFailed;
		public RoundImageView head;
		public TextView time;
		public TextView uploadSize;
		public ProgressBar progressbar;
		public ImageView failedView;
		public TextView name;
	}

	// the time is shown for the first item and when more than two minutes passed since the previous one
	private boolean isDisplayTime(int position) {
		
		// For example, with the previous message at 0 ms, a current one at 120000 ms gives a
		// difference of 120000, which is at most the spacing, so the header is hidden; at 120001
		// ms it is shown.
		boolean isdisplay = true;

		if (position == 0)
			isdisplay = true;
		else { 
			long last_time = ((Message) messages.getMessages().get(position - 1)).getChatTime();
			long current_time = ((Message) messages.getMessages().get(position)).getChatTime();
			if (current_time - last_time <= TWO_MINUTES_SPACING) 
				isdisplay = false;
			else if (current_time - last_time > TWO_MINUTES_SPACING) 
				isdisplay = true;
			else
				isdisplay = true;
		}
		return isdisplay;
	}
	
	/**
	 * Null observers are ignored instead of being passed to the superclass.
	 */
	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		if (observer != null)
			super.unregisterDataSetObserver(observer);
	}
	
	
	/**
	 * Deletes messages on a background thread and then refreshes the list on the UI thread.
	 */
	class DeleteMessageTask extends AsyncTask<List<Message>, Void, Boolean> {

		@Override
		protected Boolean doInBackground(List<Message>... params) {
			
			for (List<Message> ms : params) {
				for (Message m : ms) {
					// A non-null, non-zero msgid means the row is stored and is deleted directly.
					// Otherwise it is looked up by object id and skipped when the lookup finds
					// nothing.
					if (m.getMsgid() != null && m.getMsgid() != 0)
						VelvivoApp.getInstance().getDaoSession().getMessageDao().delete(m);
					else {
						// not yet stored with an id, look it up by its object id
						m = MessageDBHelper.findMessage(m.getObjectId());
						if (m != null)
							VelvivoApp.getInstance().getDaoSession().getMessageDao().delete(m);
					}
						
				}
			}
			// Always true, so onPostExecute always notifies again after the database work.
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (result)
				notifyDataSetChanged();
		}
	}
	
	/**
	 * Uses List.indexOf, which depends on ImageDetailBean's equals and returns -1 when nothing
	 * matches.
	 */
	public int getPictureIndex(List<ImageDetailBean> images, ImageDetailBean image) {
		return images.indexOf(image);
	}
}

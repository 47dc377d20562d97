package com.velvivo.task;

import android.os.AsyncTask;

import com.velvivo.VelvivoApp;
import com.velvivo.activity.ChattingActivity;
import com.velvivo.dao.Conversation;
import com.velvivo.dao.ConversationDao;
import com.velvivo.dao.DaoSession;
import com.velvivo.dao.MessageDao;
import com.velvivo.fragment.ConversationFragment;
import com.velvivo.util.ProgressDialogUtil;

/**
 * Deletes every stored message of one chat that belongs to the current user. With
 * deleteConversation the chat's row in the conversation list goes too (the chat was quit or
 * dissolved); without it the row stays and only loses its last-message text (history cleared).
 */
public class DeleteMessageTask extends AsyncTask<Void, Void, Conversation> {

	private final String chatId;
	private final boolean deleteConversation;
	private final ProgressDialogUtil progressDialogUtil;

	public DeleteMessageTask(String chatId, boolean deleteConversation) {
		this(chatId, deleteConversation, null);
	}

	/** The progress dialog, already showing, is closed when the deletion is done. */
	public DeleteMessageTask(String chatId, boolean deleteConversation, ProgressDialogUtil progressDialogUtil) {
		this.chatId = chatId;
		this.deleteConversation = deleteConversation;
		this.progressDialogUtil = progressDialogUtil;
	}

	/**
	 * Returns the kept conversation row after its text was cleared, or null when it was deleted or
	 * there is none.
	 */
	@Override
	protected Conversation doInBackground(Void... params) {
		DaoSession daoSession = VelvivoApp.getInstance().getDaoSession();
		String owner = String.valueOf(VelvivoApp.getCurrentUserId());
		daoSession.getMessageDao().queryBuilder()
				.where(MessageDao.Properties.ChatId.eq(chatId), MessageDao.Properties.Owner.eq(owner))
				.buildDelete().executeDeleteWithoutDetachingEntities();
		if (deleteConversation) {
			daoSession.getConversationDao().queryBuilder()
					.where(ConversationDao.Properties.ChatId.eq(chatId), ConversationDao.Properties.Owner.eq(owner))
					.buildDelete().executeDeleteWithoutDetachingEntities();
			return null;
		}
		Conversation conversation = daoSession.getConversationDao().queryBuilder()
				.where(ConversationDao.Properties.ChatId.eq(chatId), ConversationDao.Properties.Owner.eq(owner))
				.unique();
		if (conversation != null) {
			conversation.setContent("");
			daoSession.getConversationDao().update(conversation);
		}
		return conversation;
	}

	@Override
	protected void onPostExecute(Conversation conversation) {
		if (progressDialogUtil != null) {
			progressDialogUtil.stopProgressDialog();
		}
		// The open chat screen of this chat drops the messages it still shows.
		if (ChattingActivity.getInstance() != null
				&& chatId.equals(ChattingActivity.getInstance().getFriendId())) {
			ChattingActivity.getInstance().clearMessage();
		}
		if (conversation != null && ConversationFragment.getInstance() != null) {
			ConversationFragment.getInstance().updateOnMessageDelete(conversation);
		}
		if (deleteConversation && ConversationFragment.getInstance() != null) {
			ConversationFragment.getInstance().removeItem(chatId);
		}
	}
}

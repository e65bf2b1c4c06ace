package com.selvovia.messenger.network.amazon;

import android.content.Context;
import android.util.Log;
import android.util.Pair;

import com.selvovia.messenger.database.DAO.MessagesDAO;
import com.selvovia.messenger.database.DAO.NotificationsDAO;
import com.selvovia.messenger.interfaces.IAsyncTransactionListener;
import com.selvovia.messenger.utils.misc.AnsaService;
import com.selvovia.messenger.utils.misc.OnNewMessagesNotifier;

import java.io.File;

import org.jivesoftware.smack.packet.Message;

/**
 * Follows the download of a received media message: the stored row is marked while the download
 * runs, becomes OK and is shown as a new message when the file is there, or ERROR when it fails.
 */
public class AmazonMessageStatusUpdater implements AmazonDownloader.IDownloadListener {
	private static final String TAG = AmazonMessageStatusUpdater.class.getSimpleName();

	private final Context context;
	private final Message message;
	private final MessagesDAO.ConversationCallback conversationCallback;

	public AmazonMessageStatusUpdater(Context context, Message message) {
		this(context, message, null);
	}

	public AmazonMessageStatusUpdater(Context context, Message message,
			MessagesDAO.ConversationCallback conversationCallback) {
		this.context = context;
		this.message = message;
		this.conversationCallback = conversationCallback;

		// START_DOWNLOADING rows are downloaded again by AnsaService on the next start, so a
		// download cut short by the process ending is not lost.
		if (message.getStatus() != Message.Status.START_DOWNLOADING
				&& message.getStatus() != Message.Status.DELETED) {
			message.setStatus(Message.Status.START_DOWNLOADING);
			new MessagesDAO().updateMessageStatusAsync(message, null);
		}
	}

	@Override
	public void onCompleted(final File file) {
		final MessagesDAO mDao = new MessagesDAO();
		// The row is read again: a message deleted or cleared during the download is not brought
		// back, and its file is removed.
		mDao.getMessageAsync(message.getPacketID(), new IAsyncTransactionListener<Message>() {
			@Override
			public void onTransactionComplete(Message stored) {
				if (stored == null || stored.getStatus() == Message.Status.DELETED) {
					Log.d(TAG, "message gone during download: " + message.getPacketID());
					file.delete();
					return;
				}

				message.setFile(file);
				message.setStatus(Message.Status.OK);
				mDao.insertOrUpdateMessageAsync(message, conversationCallback, new IAsyncTransactionListener<Pair<Message, Boolean>>() {
					@Override
					public void onTransactionComplete(Pair<Message, Boolean> result) {
						if (result == null || !result.second) {
							return;
						}
						Message m = result.first;
						Log.d(TAG, "media downloaded: " + m.getPacketID());
						AnsaService.notifyClients(25, m);
						if (!m.isRead()) {
							AnsaService.notifyClients(38, null);
							new NotificationsDAO().getTotalNotificationsCountAsync(new OnNewMessagesNotifier(context, m.getFrom()));
						}
					}
				});
			}
		});
	}

	@Override
	public void onError(AmazonDownloader.Reason reason) {
		Log.d(TAG, "download failed: " + message.getPacketID() + ", " + reason);
		message.setStatus(Message.Status.ERROR);
		new MessagesDAO().updateMessageStatusAsync(message, null);
		AnsaService.notifyClients(45, message);

		// As for a text that cannot be decrypted, the sender is told.
		if (reason == AmazonDownloader.Reason.DECRYPTION_ERROR) {
			AnsaService.notifyClients(37, Message.getDecryptionFailedMessage(message));
		}
	}
}

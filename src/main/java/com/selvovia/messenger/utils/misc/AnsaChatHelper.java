/*
 * Posts scripted messages in the built-in "ansa" conversation by handing locally built Message
 * objects to the XMPP incoming-message listener, as if they had arrived from the server.
 * firstMessage sends the first text and sets a progress counter to 1. startMessages then sends the
 * rest of the message array in the background, resuming from that counter, and answerMessage sends
 * a help text after a short delay.
 */
package com.selvovia.messenger.utils.misc;

import android.util.Log;

import com.selvovia.messenger.AnsaApplication;
import com.selvovia.messenger.R;
import com.selvovia.messenger.utils.threading.AsyncTaskEx;
import com.selvovia.messenger.xmpp.XmppListener;

import org.jivesoftware.smack.packet.Message;

public class AnsaChatHelper {
	private static boolean needRunning = true;

	public static void firstMessage() {
		Message m = new Message();
		m.setFrom("ansa");
		m.setTo(Helper.getShortJid(AnsaApplication.getCurrentUser().getJabberId()));
		m.setConversationId("ansa");
		m.setMessageType("text_message");
		m.setExpire(30);
		m.setTimestamp(System.currentTimeMillis());
		/**
		 * message one
		 */
		String concatString = AnsaApplication.getInstance().getResources().getString(R.string.ansa_first_message);
		m.setBody(concatString);
		int ansa_messages = 1;
		// The counter in secure preferences is the index of the next array entry to send, so after
		// this call startMessages begins at array entry 1.
		AnsaApplication.getSecurePreferences().edit().putInt("ansa_messages", ansa_messages).commit();
		// first_entry stays true until startMessages has sent every remaining entry.
		AnsaApplication.getUserPreferences().edit().putBoolean("first_entry", true).commit();
		XmppListener.getInstance(AnsaApplication.getInstance()).incomingMessagesListener.processPacket(m);
	}

	public static void startMessages() {
		Log.d("Start", "AnsaChat");
		new AsyncTaskEx<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				String[] strings = AnsaApplication.getInstance().getResources().getStringArray(R.array.ansa_messages);
				int ansa_messages = AnsaApplication.getSecurePreferences().getInt("ansa_messages", 1);

				// Starting from the stored counter lets a restarted run skip entries already sent;
				// with no counter stored it starts at 1.
				for (int i=ansa_messages;i<strings.length;i++) {
					try {Thread.sleep(3000);} catch (InterruptedException e) {}
					// The counter is saved before the message is posted, so a run stopped between
					// the two steps skips that entry when it resumes.
					AnsaApplication.getSecurePreferences().edit().putInt("ansa_messages", i + 1).commit();
					Message m = new Message();
					m.setFrom("ansa");
					m.setTo(Helper.getShortJid(AnsaApplication.getCurrentUser().getJabberId()));
					m.setConversationId("ansa");
					m.setMessageType("text_message");
					m.setExpire(30);
					// The final entry gets an expire value of 60 instead of 30.
					if(i==strings.length -1)
					m.setExpire(60); // just for last message
					m.setTimestamp(System.currentTimeMillis());
					String concatString = strings[i];
					m.setBody(concatString);
					XmppListener.getInstance(AnsaApplication.getInstance()).incomingMessagesListener.processPacket(m);
				}
				AnsaApplication.getUserPreferences().edit().putBoolean("first_entry", false).commit();
				return null;
			}
		}.executeEx();
	}

	public static void answerMessage() {
			new AsyncTaskEx<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... params) {
					String ansaHelpMsg = AnsaApplication.getInstance().getResources().getString(R.string.ansa_help_message);
					try {
						// An interrupted delay is ignored, and the help message is still sent.
						Thread.sleep(1000);
					} catch (InterruptedException e) {
					}
					Message m = new Message();
					m.setFrom("ansa");
					m.setTo(Helper.getShortJid(AnsaApplication.getCurrentUser().getJabberId()));
					m.setConversationId("ansa");
					m.setMessageType("text_message");
					m.setExpire(30);
					m.setTimestamp(System.currentTimeMillis());
					m.setBody(ansaHelpMsg);
					XmppListener.getInstance(AnsaApplication.getInstance()).incomingMessagesListener.processPacket(m);
					return null;
				}
			}.execute();
	}

}

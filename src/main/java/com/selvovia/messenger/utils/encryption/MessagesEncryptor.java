/*
 * Encrypts and decrypts message bodies, checking each result against an MD5 checksum of the plain
 * text that is carried as a message extension. Keys come from EncryptionHelper per conversation
 * and sender resource. A failed decryption retries with the null key and then with a pending
 * secret filed under the packet ID. The database helpers key on a device-derived identifier
 * instead.
 */
package com.selvovia.messenger.utils.encryption;

import android.text.TextUtils;

import com.selvovia.messenger.AnsaApplication;
import com.selvovia.messenger.R;
import com.selvovia.messenger.utils.misc.Helper;

import org.apache.commons.lang3.StringUtils;
import org.jivesoftware.smack.packet.Message;
import org.spongycastle.util.encoders.Hex;

public class MessagesEncryptor {

	public static String decryptForDatabase(String encrypted) {
		return EncryptionHelper.decrypt(Helper.getUniqueIdentifier(AnsaApplication.getInstance()), encrypted);
	}

	public static String encryptForDatabase(String unencrypted) {
		return EncryptionHelper.encrypt(Helper.getUniqueIdentifier(AnsaApplication.getInstance()), unencrypted);
	}

	public static boolean decrypt(Message m) {
		String resource = m.getResource();
		if (TextUtils.isEmpty(resource)) {
			// The message's own resource wins; the one saved under "resource_" plus the
			// conversation ID is only a fallback.
			resource = AnsaApplication.getUserPreferences().getString("resource_" + m.getConversationId(), null);
		}
		String key = EncryptionHelper.getKeyForResource(m.getConversationId(), resource, null);
		return decrypt(m, key);
	}


	public static boolean decrypt(Message m, String key) {

		boolean result = true;
		// Only these types carry an encrypted body; every other type, and a message with no
		// checksum, keeps its body and is tagged with the placeholder checksum "sum".
		if (m.isText() || m.isLocation() || m.isAnsaContact() || m.isNonAnsaContact()) {

			String chsum = m.getChecksum();
			if (TextUtils.isEmpty(chsum)) {
				m.addExtension(new Message.ChecksumExtension("sum"));
			} else {
				String mBody = m.getBody();
				String decrypt = mBody;
				m.removeBody("");
				try {
					decrypt = EncryptionHelper.decrypt(key, decrypt);
				} catch (StringIndexOutOfBoundsException e) {
					// keep the raw body; the checksum check below falls back to other keys
				}
				String checksum = EncryptionHelper.getMd5Checksum(decrypt);
				if (TextUtils.isEmpty(decrypt) || !StringUtils.equalsIgnoreCase(checksum, chsum)) {
					// checksum mismatch: try the default key, then a not yet approved secret
					boolean rec = false;
					// The null-key retry is the same key encryptWithDefaultKey passes, and it is
					// skipped when the first attempt's key was already empty.
					if (!TextUtils.isEmpty(key)) {
						decrypt = EncryptionHelper.decrypt(null, mBody);
						checksum = EncryptionHelper.getMd5Checksum(decrypt);
						if (!TextUtils.isEmpty(decrypt) && StringUtils.equalsIgnoreCase(checksum, chsum)) {
							rec = true;
						}
					}

					if (!rec) {
						// Pending secrets are looked up by the packet ID's hash code and turned
						// into a hex string key.
						byte[] secret = EncryptionHelper.NotApprovedSecrets.get(m.getPacketID().hashCode(), null);
						String secretString = null;
						if (secret != null) {
							secretString = new String(Hex.encode(secret));
						}

						if (secretString != null) {
							decrypt = EncryptionHelper.decrypt(secretString, mBody);
							checksum = EncryptionHelper.getMd5Checksum(decrypt);
						} else {
							checksum = null;
							decrypt = null;
						}

						if (TextUtils.isEmpty(decrypt) || !StringUtils.equalsIgnoreCase(checksum, chsum)) {
							// Every attempt failed: the message is marked ERROR, its body is
							// replaced by the corrupted-message text, and false is returned; on
							// success the working secret is saved as this conversation's key.
							m.setStatus(Message.Status.ERROR);
							m.setBody(AnsaApplication.getInstance().getString(R.string.message_corrupted));
							return false;
						} else {
							EncryptionHelper.saveKey(m.getConversationId(), m.getResource(), secretString);
						}
					}
				}
				m.setBody(decrypt);
			}
		} else {
			m.addExtension(new Message.ChecksumExtension("sum"));
		}
		return result;
	}

	public static String encrypt(Message m) {
		// This is the opposite order to decrypt: the saved resource for the conversation wins over
		// the message's own.
		String resource = AnsaApplication.getUserPreferences().getString("resource_" + m.getConversationId(), null);
		String conversationId = m.getConversationId();
		if (TextUtils.isEmpty(resource)) {
			resource = m.getResource();
		}
		String key = EncryptionHelper.getKeyForResource(conversationId, resource, null);
		return encrypt(m, key);
	}

	public static String encryptWithDefaultKey(Message m) {
		return encrypt(m, null);
	}

	private static String encrypt(Message m, String key) {
		String checksum;
		if (m.isYoutube()) {
			checksum = "sum";
		} else {
			// The checksum is taken from the plain body before it is replaced, so receivers can
			// verify their decryption; youtube messages stay unencrypted and report "sum".
			checksum = EncryptionHelper.getMd5Checksum(m.getBody());
			String encryptedBody = EncryptionHelper.encrypt(key, m.getBody());
			m.removeBody("");
			m.setBody(encryptedBody);
			m.clearChecksums();
			m.addExtension(new Message.ChecksumExtension(checksum));
		}
		return checksum;
	}
}

/*
 * Fetches encrypted media from S3 into local files, decrypts it and reports the result to
 * listeners on the main thread. Both public add methods build a TaskHolder; the private add
 * registers it in tasks under its server filename and submits it to AMAZON_DOWNLOAD_SERVICE. The
 * worker's download writes the object to a ".enc" file, tries the conversation key and then the
 * default key, checks the MD5 and moves the ".dec" result onto the target. onFinished then drops
 * the entry and notifies. cancel removes the entry, flags it and interrupts the worker.
 */
package com.selvovia.messenger.network.amazon;

import android.text.TextUtils;
import android.util.Log;

import com.amazonaws.AmazonClientException;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.s3.model.GetObjectRequest;
import com.amazonaws.services.s3.model.Region;
import com.amazonaws.services.s3.transfer.Download;
import com.amazonaws.services.s3.transfer.TransferManager;
import com.selvovia.messenger.AnsaApplication;
import com.selvovia.messenger.utils.encryption.EncryptionHelper;
import com.selvovia.messenger.utils.misc.StorageHelper;
import com.selvovia.messenger.utils.threading.PriorityRunnable;
import com.selvovia.messenger.utils.threading.ThreadSafeHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;

import org.apache.commons.lang3.StringUtils;
import org.jivesoftware.smack.packet.Message;

public class AmazonDownloader {
	private static final String TAG = AmazonDownloader.class.getSimpleName();

	/**
	 * SUCCESS never reaches onError: onFinished turns it into onCompleted, so onError sees only
	 * the two error values.
	 */
	public enum Reason {
		SUCCESS,
		DOWNLOADING_ERROR,
		DECRYPTION_ERROR
	}

	public interface IDownloadListener {
		public void onCompleted(File file);

		public void onError(Reason reason);
	}

	/**
	 * Running downloads keyed by the server filename. A second request for the same object while
	 * it is downloading only adds its listener.
	 */
	private static final Map<String, TaskHolder> tasks = new HashMap<String, TaskHolder>();

	/**
	 * Downloads the media of an image, video or audio message into the file the app keeps it in
	 * (StorageHelper) and decrypts it with the key of the conversation.
	 */
	public static void add(Message message, IDownloadListener listener) {
		String bucket = AmazonHelper.getBucket(message);
		File file = StorageHelper.getMediaMessageFile(message);
		// Messages that are not image, video or audio, or that have no storage file, fail at once
		// without a task or a tasks entry.
		if (bucket == null || file == null) {
			Log.d(TAG, "nothing to download for " + message.getPacketID());
			notifyError(listener, Reason.DOWNLOADING_ERROR);
			return;
		}

		// The key is looked up the way AmazonUploader looks it up on the sending side.
		String resource = message.getResource();
		// With no resource on the message, the one saved for the conversation under "resource_"
		// plus the conversation id is used.
		if (TextUtils.isEmpty(resource)) {
			resource = AnsaApplication.getUserPreferences().getString(
					"resource_" + message.getConversationId(), null);
		}
		String key = EncryptionHelper.getKeyForResource(message.getConversationId(), resource, null);

		// The packet ID is the server filename, which is also the name cancel(Message) removes by.
		add(new TaskHolder(bucket, message.getPacketID(), file, key, message.getChecksum()), listener);
	}

	/**
	 * Downloads a profile image (avatar or background) into file. These are stored with the
	 * default key.
	 */
	public static void add(String bucket, String serverFilename, File file, IDownloadListener listener) {
		// With no key and no checksum, only the default key is tried and no MD5 is compared.
		add(new TaskHolder(bucket, serverFilename, file, null, null), listener);
	}

	/**
	 * Stops the download of this message. Its listeners are not called.
	 */
	public static void cancel(Message message) {
		String serverFilename = message.getPacketID();
		synchronized (tasks) {
			// Once removed, a new add for the same name starts a fresh task; the old task's
			// onFinished leaves that new entry alone because it compares by identity.
			TaskHolder holder = tasks.remove(serverFilename);
			if (holder != null) {
				Log.w(TAG, "cancel task " + serverFilename);
				// Set before the interrupt, so a download that finishes without seeing it still
				// calls no listener.
				holder.canceled = true;
				if (holder.future != null) {
					// The interrupt makes download return null, through the InterruptedException
					// from waitForCompletion or the isInterrupted check between keys.
					holder.future.cancel(true);
				}
			}
		}
	}

	private static void add(final TaskHolder holder, IDownloadListener listener) {
		synchronized (tasks) {
			TaskHolder running = tasks.get(holder.serverFilename);
			// A request for the same object into a different file replaces the map entry with a
			// new task; the earlier task keeps running and still notifies its own listeners.
			if (running != null && running.file.equals(holder.file)) {
				Log.d(TAG, "already downloading " + holder.serverFilename);
				running.listeners.add(listener);
				return;
			}

			holder.listeners.add(listener);
			tasks.put(holder.serverFilename, holder);
			Log.d(TAG, "starting task " + holder.bucket + "/" + holder.serverFilename);
			// future is assigned while the lock is held, and cancel and onFinished take the same
			// lock, so neither sees the holder before future is set.
			holder.future = ThreadSafeHelper.AMAZON_DOWNLOAD_SERVICE.submit(new PriorityRunnable() {
				@Override
				public void runImpl() {
					Reason reason = download(holder);
					onFinished(holder, reason);
				}
			});
		}
	}

	private static Reason download(TaskHolder holder) {
		AmazonHelper.checkAndLoadKey();
		if (AmazonHelper.SECRET_KEY == null) {
			return Reason.DOWNLOADING_ERROR;
		}

		File file = holder.file;
		File parent = file.getParentFile();
		if (parent != null && !parent.exists()) {
			parent.mkdirs();
		}
		// For a target photo.jpg the object lands in photo.jpg.enc and is decrypted into
		// photo.jpg.dec beside it; the finally block deletes both in every outcome.
		File encFile = new File(parent, file.getName() + ".enc");
		File decFile = new File(parent, file.getName() + ".dec");

		try {
			TransferManager tm = AmazonHelper.getTransferManager(Region.US_West_2,
					new BasicAWSCredentials("YOUR_ACCESS_KEY_ID", AmazonHelper.SECRET_KEY));

			Download download = tm.download(new GetObjectRequest(holder.bucket, holder.serverFilename), encFile);
			try {
				download.waitForCompletion();
			} catch (InterruptedException e) {
				// Stops the transfer before passing the interrupt on to the catch below, which
				// yields null.
				download.abort();
				throw e;
			}
			Log.i(TAG, "downloaded file length: " + encFile.length());

			// The conversation key first; then the default key, which uploads without a
			// conversation key use (screenshots, profile images).
			List<String> keys = new ArrayList<String>();
			if (!TextUtils.isEmpty(holder.key)) {
				keys.add(holder.key);
			}
			// Null stands for the default key and is always tried last: a key "k1" gives the order
			// k1, null; an empty key gives null alone.
			keys.add(null);

			for (String key : keys) {
				if (Thread.currentThread().isInterrupted()) {
					return null;
				}
				// A key that decrypts but gives a wrong MD5 counts as failed too, and the next
				// attempt overwrites decFile.
				if (decrypt(key, encFile, decFile) && checksumMatches(holder.checksum, decFile)) {
					// The old file is removed first because renameTo can fail onto an existing
					// file; copying is the fallback when the rename still fails.
					if (file.exists()) {
						file.delete();
					}
					if (!decFile.renameTo(file) && !StorageHelper.copyFile(decFile, file)) {
						return Reason.DOWNLOADING_ERROR;
					}
					return Reason.SUCCESS;
				}
			}
			Log.d(TAG, "decryption failed: " + holder.serverFilename);
			return Reason.DECRYPTION_ERROR;
		} catch (InterruptedException e) {
			Log.d(TAG, "download interrupted: " + holder.serverFilename);
			return null;
		} catch (AmazonClientException e) {
			e.printStackTrace();
			return Reason.DOWNLOADING_ERROR;
		} catch (Exception e) {
			e.printStackTrace();
			return Reason.DOWNLOADING_ERROR;
		} finally {
			encFile.delete();
			decFile.delete();
		}
	}

	private static boolean decrypt(String key, File encFile, File decFile) {
		InputStream is = null;
		OutputStream os = null;
		try {
			is = new FileInputStream(encFile);
			os = new FileOutputStream(decFile);
			// A security exception means the key did not fit; it is not logged, and the caller
			// moves to the next key.
			EncryptionHelper.decryptStream(key, is, os);
			return true;
		} catch (GeneralSecurityException e) {
			return false;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			close(is);
			close(os);
		}
	}

	/**
	 * Media messages carry the MD5 of the plain file. Other checksum values ("sum", none) cannot be
	 * checked.
	 */
	private static boolean checksumMatches(String checksum, File file) {
		// Only a 32-digit hex string is taken as an MD5; "sum", null or any other value passes
		// unchecked.
		if (checksum == null || !checksum.matches("[0-9a-fA-F]{32}")) {
			return true;
		}
		return StringUtils.equalsIgnoreCase(checksum, EncryptionHelper.getMd5Checksum(file));
	}

	private static void close(java.io.Closeable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (IOException e) {
				// nothing to do
			}
		}
	}

	/**
	 * Listeners are called on the main thread. A canceled or interrupted download (reason null)
	 * calls none.
	 */
	private static void onFinished(final TaskHolder holder, final Reason reason) {
		final List<IDownloadListener> listeners;
		synchronized (tasks) {
			// Another task may have replaced this entry (see add), so only this holder's own entry
			// is removed.
			if (tasks.get(holder.serverFilename) == holder) {
				tasks.remove(holder.serverFilename);
			}
			if (reason == null || holder.canceled) {
				return;
			}
			// Copied under the lock, since add appends to holder.listeners while holding it.
			listeners = new ArrayList<IDownloadListener>(holder.listeners);
		}

		Log.d(TAG, "download of " + holder.serverFilename + " finished: " + reason);
		for (IDownloadListener listener : listeners) {
			if (reason == Reason.SUCCESS) {
				notifyCompleted(listener, holder.file);
			} else {
				notifyError(listener, reason);
			}
		}
	}

	private static void notifyCompleted(final IDownloadListener listener, final File file) {
		if (listener == null) {
			return;
		}
		ThreadSafeHelper.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				listener.onCompleted(file);
			}
		});
	}

	private static void notifyError(final IDownloadListener listener, final Reason reason) {
		if (listener == null) {
			return;
		}
		ThreadSafeHelper.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				listener.onError(reason);
			}
		});
	}

	static class TaskHolder {
		final String bucket;
		final String serverFilename;
		final File file;
		final String key;
		final String checksum;
		final List<IDownloadListener> listeners = new ArrayList<IDownloadListener>();
		Future<?> future;
		volatile boolean canceled;

		TaskHolder(String bucket, String serverFilename, File file, String key, String checksum) {
			this.bucket = bucket;
			this.serverFilename = serverFilename;
			this.file = file;
			this.key = key;
			this.checksum = checksum;
		}
	}
}

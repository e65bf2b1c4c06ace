/*
 * Uploads media files and optional thumbnails to S3 buckets on a shared executor, tracking each
 * task's percentage for UI listeners and allowing it to be cancelled or timed out. Each task
 * encrypts its file into a sibling ".enc" file, deletes any object already stored under the same
 * key, uploads the encrypted file, checks the stored length and removes the temporary file.
 * Running futures are kept by the hash of the server file name, and progress holders by the task's
 * hash. Every outcome goes through one shared callback, which updates message status, notifies
 * clients, clears progress state and then calls the caller's own listener.
 */
package com.selvovia.messenger.network.amazon;

import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.event.ProgressEvent;
import com.amazonaws.event.ProgressListener;
import com.amazonaws.services.s3.model.AmazonS3Exception;
import com.amazonaws.services.s3.model.DeleteObjectRequest;
import com.amazonaws.services.s3.model.GetObjectRequest;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.amazonaws.services.s3.model.Region;
import com.amazonaws.services.s3.model.S3Object;
import com.amazonaws.services.s3.transfer.TransferManager;
import com.amazonaws.services.s3.transfer.Upload;
import com.selvovia.messenger.AnsaApplication;
import com.selvovia.messenger.database.DAO.MessagesDAO;
import com.selvovia.messenger.network.amazon.AmazonHelper.IProgressListener;
import com.selvovia.messenger.utils.encryption.EncryptionHelper;
import com.selvovia.messenger.utils.misc.AnsaService;
import com.selvovia.messenger.utils.misc.Helper;
import com.selvovia.messenger.utils.threading.PriorityRunnable;
import com.selvovia.messenger.utils.threading.ThreadSafeHelper;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.PacketExtension;

public class AmazonUploader {
	private static final String TAG = AmazonUploader.class.getSimpleName();
	/**
	 * Keyed by TaskHolder.hash. It is guarded by the class lock, which the static synchronized
	 * methods and the progress callback's synchronized block all take.
	 */
	private static final SparseArray<ProgressListenerHolder> progressListeners = new SparseArray<ProgressListenerHolder>();

	/**
	 * A new listener gets the current percentage at once, so it can join mid-upload. If no holder
	 * exists yet, including after onComplete cleared it, a fresh one starts at 0.
	 */
	public static synchronized void addListener(int uid,
			IProgressListener progressListener) {
		ProgressListenerHolder listenerHolder = progressListeners.get(uid,
				null);
		
		if (listenerHolder == null) {
			listenerHolder = new ProgressListenerHolder(0);
		}

		if (!listenerHolder.listeners.contains(progressListener)) {
			listenerHolder.listeners.add(progressListener);
			progressListener.onProgressChanged(listenerHolder.currentProgress);
		}

		// The put is needed because a newly created holder is not yet in the array.
		progressListeners.put(uid, listenerHolder);
	}

	/**
	 * The holder stays in the array even when its last listener is removed; only onComplete clears
	 * it.
	 */
	public static synchronized void removeListener(int uid,
			IProgressListener progressListener) {
		ProgressListenerHolder listenerHolder = progressListeners.get(uid,
				null);
		if (listenerHolder != null) {
			listenerHolder.listeners.remove(progressListener);
		}
	}

	public static void add(Message message) {
		add(new MessageTaskHolder(message));
	}

	/**
	 * The thumbnail bucket is stored, but upload sends thumbnails only for message tasks, so
	 * thumbFile is not uploaded on this path.
	 */
	public static void add(String bucket, String serverFilename, File file, File thumbFile,
			int hash, IUploadListener uploadListener) {
		add(new TaskHolder(bucket, "ansathumbnailbucket-your-access-key-id", serverFilename, file, 
				thumbFile, hash, uploadListener));
	}

	public static void cancel(Message oldMessage) {
		// The packet ID is hashed because MessageTaskHolder uses it as serverFilename, whose hash
		// keys the futures array.
		cancel(oldMessage.getPacketID().hashCode());
	}

	public static void cancel(int hash) {
		Log.w(TAG, "cancel task " + hash);
		synchronized (futures) {
			Future<?> future = futures.get(hash);
			if (future != null) {
				// Passing true interrupts a running upload. The resulting InterruptedException
				// reaches onError, which skips the ERROR status and the caller's callback.
				boolean canceled = future.cancel(true);
				Log.w(TAG, "cancel future " + hash + ", " + canceled);
			}
			// The entry is dropped even when no future was found.
			futures.remove(hash);
		}
	}

	private static void add(final TaskHolder holder) {
		// Submitting, scheduling the timeout and storing the future all happen under the futures
		// lock, so cancel cannot run between the submit and the put.
		synchronized (futures) {
			Future<?> future = ThreadSafeHelper.AMAZON_UPLOAD_SERVICE
					.submit(new PriorityRunnable() {
						@Override
						public void runImpl() {
							upload(holder);
						}
					});

			// abort the upload if it is still running after the timeout
			ThreadSafeHelper.SCHEDULED_EXECUTOR.schedule(new Runnable() {
				public void run() {
					// A task still queued or running after five minutes is cancelled and reported
					// with a TimeoutException, so the message is marked ERROR and the caller's
					// listener gets onError. The interrupted upload's own InterruptedException is
					// then ignored, as for a cancel.
					if (!future.isDone()) {
						future.cancel(true);
						uploadListener.onError(holder,
								new TimeoutException());
					}
				}
			}, 5, TimeUnit.MINUTES);

			// Futures use a different key from progress: for a message, serverFilename is the
			// packet ID, while hash is the recipient's short JID hash.
			int uid = holder.serverFilename.hashCode();
			Log.w(TAG, "starting task " + uid);
			futures.put(uid, future);
		}
	}

	private static void upload(TaskHolder td) {
		Log.d(TAG, "upload");

		AmazonHelper.checkAndLoadKey();

		File file = td.file;
		File thumbFile = td.thumbFile;

		// A missing or empty file ends the task through onError. A non-media message also ends
		// here, because its file is set to null.
		if (file == null || !file.exists() || file.length() == 0) {
			Log.d(TAG, "upload failed: file not exists.");
			uploadListener
					.onError(td, new IllegalArgumentException("file is null"));
			return;
		}

		Message oldMessage = null;
		final boolean isMessage = (td instanceof MessageTaskHolder);
		if (isMessage) {
			oldMessage = ((MessageTaskHolder) td).message;
		}

		// This is an array so the progress callbacks can update it. It is shared by the thumbnail
		// and main uploads, so progress spans both files.
		final long[] totalUploaded = { 0 };
		// For example, with a 900-byte file and a 100-byte thumbnail the total is 1000, so the
		// main file's first event reports 10%.
		final long totalLength = file.length() + (isMessage && thumbFile != null ? thumbFile.length() : 0);
		String keyBase64 = null;

		boolean isScreenshot = false;
		
		if (isMessage && oldMessage != null) {
			String resource = oldMessage.getResource();
			// When the message has no resource, the value saved in preferences for that
			// conversation is used to look up the key.
			if (TextUtils.isEmpty(resource)) {
				resource = AnsaApplication.getUserPreferences().getString(
						"resource_" + oldMessage.getConversationId(), null);
			}
			String chat = oldMessage.getConversationId();

			keyBase64 = EncryptionHelper.getKeyForResource(chat, resource, null);
			for (PacketExtension packetExtension : oldMessage.getExtensions()) {
				if (packetExtension instanceof Message.ScreenshotExtension) {
					isScreenshot = true;
					break;
				}
			}
			// Screenshot messages are encrypted with a null key and are uploaded without progress
			// reporting.
			if (isScreenshot) {
				keyBase64 = null;
			}
		}

		Log.e(TAG, "key: " + (keyBase64 != null ? "present" : "none"));

		// the result of the thumbnail upload is not checked
		if (isMessage && thumbFile != null) {
			uploadFile(keyBase64, td.thumbBucket, td.serverFilename, 
					thumbFile, td.hash, totalUploaded, totalLength, isScreenshot);
		}

		Exception e = uploadFile(keyBase64, td.bucket, td.serverFilename, 
				file, td.hash, totalUploaded, totalLength, isScreenshot);

		if (e == null) {
			Log.d(TAG, "Message media uploaded!");
			uploadListener.onCompleted(td);
		} else {
			Log.d(TAG, "upload failed: amazon upload problems");
			// Screenshot-capture actions are skipped. Any other failed message, including an
			// interrupted one, sends clients a delete message before the error callback.
			if (oldMessage != null && !oldMessage.isScreenshotCapturedAction()) {
				AnsaService.notifyClients(37,
						Message.getDeleteMessage(oldMessage.getTo(),
								oldMessage, false));
			}
			uploadListener.onError(td, e);
		}
	}

	/**
	 * Caller-facing callback carried in TaskHolder. Message tasks leave it null, so their results
	 * arrive only through message status.
	 */
	public interface IUploadListener {
		public void onCompleted();

		public void onError(Exception e);
	}

	interface IFileLoaderListener {
		public void onCompleted(TaskHolder holder);

		public void onError(TaskHolder holder, Exception e);
	}

	/**
	 * Single sink for every task outcome, called from the worker thread or, on timeout, from the
	 * scheduler thread.
	 */
	private static IFileLoaderListener uploadListener = new IFileLoaderListener() {

		@Override
		public void onCompleted(TaskHolder holder) {
			if (holder instanceof MessageTaskHolder) {
				MessageTaskHolder tmp = (MessageTaskHolder) holder;

				Message uploadMessage = Message.getMediaUploadedMessage(tmp.message);
				
				// Local files of a screenshot-capture action are deleted only after a successful
				// upload.
				if (tmp.message.isScreenshotCapturedAction()) {
					uploadMessage.addExtension(new Message.ScreenshotExtension());
					tmp.message.deleteLocalFiles();
				}
				
				uploadMessage.setStatus(Message.Status.UPLOADED);
				uploadMessage.setConversationId(Helper.getShortJid(
						tmp.message.getTo(), true));
				Log.d(TAG, String.format("Message uploader status change: %s",
						uploadMessage.toXML()));

				// A copy is stored, so the message passed to notifyClients is not the same
				// instance the DAO works on.
				new MessagesDAO().updateMessageStatusAsync(
						uploadMessage.copy(), null);
				AnsaService.notifyClients(45, uploadMessage);
				
				AnsaService.notifyClients(37, uploadMessage);
				
			}
			// Progress is set to 100 before the caller's callback, so listeners see completion
			// first.
			onComplete(holder.hash);

			// callback
			if (holder.uploadListener != null) {
				holder.uploadListener.onCompleted();
			}
		}

		@Override
		public void onError(TaskHolder holder, Exception e) {
			// Interrupts come from cancel or from the timeout. The timeout reports its own
			// TimeoutException separately, so the interrupted run adds no second status change.
			boolean interruptException = e instanceof InterruptedException;
			if (holder instanceof MessageTaskHolder && !interruptException) {
				Message message = ((MessageTaskHolder) holder).message;
				message.setStatus(Message.Status.ERROR);
				new MessagesDAO().updateMessageStatusAsync(message, null);
				AnsaService.notifyClients(45, message);
			}
			// Runs for interrupts too, so progress listeners still get 100 and the holder is
			// cleared.
			onComplete(holder.hash);

			// callback
			if (holder.uploadListener != null && !interruptException) {
				holder.uploadListener.onError(e);
			}
		}
	};

	private static final SparseArray<Future<?>> futures = new SparseArray<Future<?>>();

	private static synchronized void onComplete(int uid) {
		ProgressListenerHolder listener = progressListeners.get(uid);
		if (listener != null) {
			listener.setCurrentProgress(100.0);
		}
		// Storing null rather than removing makes the next addListener for this uid create a fresh
		// holder at 0.
		progressListeners.put(uid, null);
	}

	private static Exception uploadFile(String keyBase64,
			String bucketName, String serverFilename, File file,
			final int uid, final long[] prevUploadedLength,
			final long totalLength, boolean isScreenshot) {
		
		// Checked before encrypting, so no temporary file is created without the key.
		if (AmazonHelper.SECRET_KEY == null) {
			return new IllegalArgumentException("Secret key cannot be null");
		}

		File encFile = null;

		PutObjectRequest request = null;

		ProgressListener progressListener = isScreenshot ? null : new ProgressListener() {
			@Override
			public void progressChanged(ProgressEvent progressEvent) {
				// The percentage is taken before this event's bytes are added, so it lags by one
				// event. With four 250-byte events and a total of 1000 it reports 0, 25, 50 and
				// 75; onComplete supplies the 100.
				double percent = (100.0 * prevUploadedLength[0]) / totalLength;
				prevUploadedLength[0] += progressEvent.getBytesTransferred();
				Log.i("Upload", "hash: " + uid);
				synchronized (AmazonUploader.class) {
					ProgressListenerHolder listener = progressListeners.get(uid);
					if (listener != null) {
						listener.setCurrentProgress(percent);
					}
				}

				Log.d(AmazonUploader.class.getSimpleName(), "uploading file "
						+ serverFilename + ": " + percent);
			}
		};

		// The ".enc" file is written next to the source. Thumbnail and main file have different
		// names, so their temporary files do not collide.
		encFile = new File(file.getParent(), file.getName() + ".enc");

		InputStream is = null;
		FileOutputStream os = null;
		Exception encError = null;
		try {
			is = new FileInputStream(file);
			os = new FileOutputStream(encFile);
			try {
				EncryptionHelper.encryptStream(keyBase64, is, os);
			} catch (IllegalBlockSizeException e) {
				e.printStackTrace();
				encError = e;
			} catch (NoSuchProviderException e) {
				e.printStackTrace();
				encError = e;
			} catch (InvalidAlgorithmParameterException e) {
				e.printStackTrace();
				encError = e;
			}
			// Explicit closes flush before the existence and length checks. The finally block
			// closes again, which has no effect on an already closed stream.
			is.close();
			os.close();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			encError = e;
		} catch (NoSuchPaddingException e) {
			e.printStackTrace();
			encError = e;
		} catch (InvalidKeyException e) {
			e.printStackTrace();
			encError = e;
		} catch (IOException e) {
			e.printStackTrace();
			encError = e;
		} finally {
			closeQuietly(is);
			closeQuietly(os);
		}

		// A partly written encrypted file is removed before the error is returned.
		if (encError != null) {
			encFile.delete();
			return encError;
		}

		if (encFile.exists()) {
			request = new PutObjectRequest(bucketName, serverFilename, encFile);
		} else {
			Exception ex = new FileNotFoundException("File not found: " + encFile.getAbsolutePath());
			ex.printStackTrace();
			return ex;
		}

		// The listener is null for screenshots, so no progress is reported for them.
		request.setGeneralProgressListener(progressListener);

		Log.i(AmazonUploader.class.getSimpleName(), "encrypted file length: " + encFile.length());

		Exception ex = uploadMultipartFile(request, encFile.length());

		Log.i(AmazonUploader.class.getSimpleName(), "deleting encrypted file: " + encFile.getAbsolutePath());
		// The temporary file is deleted whether the upload succeeded or failed.
		encFile.delete();

		return ex;
	}

	private static void closeQuietly(Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Returns null on success or the exception that ended the upload. It blocks the worker thread
	 * until the transfer finishes, so the timeout's interrupt can end it.
	 */
	private static Exception uploadMultipartFile(PutObjectRequest request, long fileLength) {
		Exception ex = null;

		if (AmazonHelper.SECRET_KEY == null) {
			return new IllegalArgumentException("Secret key cannot be null");
		}

		TransferManager tm = AmazonHelper.getTransferManager(Region.US_West_2,
				new BasicAWSCredentials("YOUR_ACCESS_KEY_ID",
						AmazonHelper.SECRET_KEY));

		// The existing object under this key is deleted first, so the length check below reads the
		// new upload. A failed delete, such as one for a key that does not exist yet, is ignored.
		try {
			tm.getAmazonS3Client().deleteObject(new DeleteObjectRequest(request.getBucketName(), request.getKey()));
		} catch (AmazonClientException e) {
			// the object may not exist yet
		}

		try {
			Upload upload = tm.upload(request);

			upload.waitForUploadResult();
			
			// check uploaded file length
            GetObjectRequest getRequest = new GetObjectRequest(request.getBucketName(), request.getKey());
            // The stored content length must equal the encrypted file's length; otherwise the
            // upload counts as failed.
            S3Object object = tm.getAmazonS3Client().getObject(getRequest);
            long uploadedFileLength = object.getObjectMetadata().getContentLength();
            if (uploadedFileLength != fileLength) {
            	ex = new IllegalArgumentException("Invalid file size after uploading to server");
            	ex.printStackTrace();
            }
            Log.i(AmazonUploader.class.getSimpleName(), "uploaded file length: " + uploadedFileLength);
            object.close();

		} catch (AmazonS3Exception e1) {
			e1.printStackTrace();
			ex = e1;
		} catch (InterruptedException e2) {
			e2.printStackTrace();
			ex = e2;
		} catch (AmazonServiceException e3) {
			e3.printStackTrace();
			ex = e3;
		} catch (AmazonClientException e4) {
			e4.printStackTrace();
			ex = e4;
		} catch (IOException e4) {
			e4.printStackTrace();
			ex = e4;
		} catch (Throwable e) {
			e.printStackTrace();
			ex = e instanceof Exception ? (Exception) e : new Exception(
					e.getMessage());
		}
		return ex;
	}

	/**
	 * Last known percentage for one uid plus the listeners to notify.
	 */
	static class ProgressListenerHolder {
		double currentProgress = 0;
		List<IProgressListener> listeners = new ArrayList<AmazonHelper.IProgressListener>();

		ProgressListenerHolder(double current) {
			this.currentProgress = current;
		}

		/**
		 * Listeners run on the calling thread while the class lock is held, so they should return
		 * quickly.
		 */
		public void setCurrentProgress(double percent) {
			this.currentProgress = percent;
			for (IProgressListener progressListener : listeners) {
				progressListener.onProgressChanged(currentProgress);
			}
		}
	}

	/**
	 * serverFilename is both the S3 object key and, hashed, the futures key. hash keys the
	 * progress holders.
	 */
	static class TaskHolder {
		String bucket;
		String thumbBucket;
		File file;
		String serverFilename;
		int hash;
		IUploadListener uploadListener;
		File thumbFile;

		/**
		 * Lets MessageTaskHolder compute its fields before calling init.
		 */
		protected TaskHolder() {
		}

		public TaskHolder(String bucket, String thumbBucket, String serverFilename, 
				File file, File thumbFile, int hash, IUploadListener uploadListener) {
			init(bucket, thumbBucket, serverFilename, file, thumbFile, hash, uploadListener);
		}

		void init(String bucket, String thumbBucket, String serverFilename, File file, File thumbFile, 
				int hash, IUploadListener uploadListener) {
			this.bucket = bucket;
			this.serverFilename = serverFilename;
			this.file = file;
			this.hash = hash;
			this.uploadListener = uploadListener;
			this.thumbBucket = thumbBucket;
			this.thumbFile = thumbFile;
		}
	}

	static class MessageTaskHolder extends TaskHolder {
		Message message;

		MessageTaskHolder(Message message) {
			this.message = message;
			// Tasks for the same recipient share this hash, so they share one progress holder.
			int uid = Helper.getShortJid(message.getTo()).hashCode();
			Log.i("Upload", "hash: " + uid);

			String bucket = null;
			File file = message.getFile();
			String serverFilename = message.getPacketID();
			File thumbFile = message.getThumbFile();
			if (message.isImage()) {
				bucket = "ansaimagesbucket-your-access-key-id";
			} else if (message.isVideo()) {
				bucket = "ansavideosbucket-your-access-key-id";
			} else if (message.isAudio()) {
				bucket = "ansaaudiobucket-your-access-key-id";
			} else {
				file = null;
				bucket = null;
				uid = 0;
			}

			// A null caller listener means only the shared callback reacts to this task's result.
			super.init(bucket, "ansathumbnailbucket-your-access-key-id", serverFilename, file, thumbFile, uid, null);

			Log.d(TAG, String.format("%s, %s, %s, %s, %s, %d", bucket, "ansathumbnailbucket-your-access-key-id",
					serverFilename, file, thumbFile, uid));
		}
	}
}

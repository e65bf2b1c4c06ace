package com.selvovia.messenger.network.amazon;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.amazonaws.AmazonClientException;
import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.client.builder.AwsClientBuilder;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.amazonaws.services.s3.model.DeleteObjectRequest;
import com.amazonaws.services.s3.model.Region;
import com.amazonaws.services.s3.transfer.TransferManager;
import com.amazonaws.services.s3.transfer.TransferManagerBuilder;
import com.selvovia.messenger.AnsaApplication;
import com.selvovia.messenger.BuildConfig;
import com.selvovia.messenger.utils.threading.ThreadSafeHelper;

import org.apache.http.HttpHost;
import org.apache.http.conn.socket.LayeredConnectionSocketFactory;
import org.apache.http.protocol.HttpContext;
import org.jivesoftware.smack.packet.Message;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;

public class AmazonHelper {
	private static final String TAG = AmazonHelper.class.getSimpleName();

	/**
	 * Null until checkAndLoadKey runs. AmazonUploader refuses to upload while it is null.
	 */
	public static String SECRET_KEY;

	private static TransferManager transferManager;
	/**
	 * Region, credentials and endpoint the cached transfer manager was built with.
	 */
	private static String transferManagerConfig;

	public interface IProgressListener {
		public void onProgressChanged(double percent);
	}

	public static synchronized void checkAndLoadKey() {
		if (SECRET_KEY == null) {
			SECRET_KEY = "YOUR_SECRET_ACCESS_KEY";
		}
	}

	/**
	 * One transfer manager is shared by all uploads and downloads. It is built again only when the
	 * region, the credentials or the endpoint change; the replaced one is left to finish its
	 * transfers.
	 */
	public static synchronized TransferManager getTransferManager(Region region,
			BasicAWSCredentials credentials) {
		String endpoint = getDevEndpoint();
		String regionName = region.toAWSRegion().getName();
		String config = regionName + "|" + credentials.getAWSAccessKeyId() + "|"
				+ credentials.getAWSSecretKey() + "|" + endpoint;

		if (transferManager == null || !config.equals(transferManagerConfig)) {
			// Android's own org.apache.http.conn.ssl classes hide the ones HttpClient builds its TLS
			// socket factory from, so TLS sockets come from the platform instead.
			ClientConfiguration clientConfiguration = new ClientConfiguration();
			clientConfiguration.getApacheHttpClientConfig().setSslSocketFactory(new PlatformTlsSocketFactory());
			AmazonS3ClientBuilder builder = AmazonS3ClientBuilder.standard()
					.withClientConfiguration(clientConfiguration)
					.withCredentials(new AWSStaticCredentialsProvider(credentials));
			if (TextUtils.isEmpty(endpoint)) {
				builder.withRegion(regionName);
			} else {
				// A development server is addressed by host and port, so the bucket goes into the
				// path and the body is sent as it is.
				Log.d(TAG, "using S3 endpoint: " + endpoint);
				builder.withEndpointConfiguration(new AwsClientBuilder.EndpointConfiguration(endpoint, regionName))
						.withPathStyleAccessEnabled(true)
						.withChunkedEncodingDisabled(true);
			}
			AmazonS3 s3 = builder.build();
			transferManager = TransferManagerBuilder.standard().withS3Client(s3).build();
			transferManagerConfig = config;
		}
		return transferManager;
	}

	/**
	 * TLS over the platform's default SSL socket factory, with the platform's host name check.
	 */
	private static class PlatformTlsSocketFactory implements LayeredConnectionSocketFactory {

		@Override
		public Socket createSocket(HttpContext context) throws IOException {
			return new Socket();
		}

		@Override
		public Socket connectSocket(int connectTimeout, Socket socket, HttpHost host,
				InetSocketAddress remoteAddress, InetSocketAddress localAddress, HttpContext context)
				throws IOException {
			Socket sock = socket != null ? socket : createSocket(context);
			if (localAddress != null) {
				sock.bind(localAddress);
			}
			sock.connect(remoteAddress, connectTimeout);
			return createLayeredSocket(sock, host.getHostName(), remoteAddress.getPort(), context);
		}

		@Override
		public Socket createLayeredSocket(Socket socket, String target, int port, HttpContext context)
				throws IOException {
			SSLSocket sslSocket = (SSLSocket) HttpsURLConnection.getDefaultSSLSocketFactory()
					.createSocket(socket, target, port, true);
			sslSocket.startHandshake();
			if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(target, sslSocket.getSession())) {
				sslSocket.close();
				throw new SSLPeerUnverifiedException("host name " + target + " does not match the certificate");
			}
			return sslSocket;
		}
	}

	/**
	 * Same rule as Constants' dev_server: only builds that are neither prod nor release read the
	 * "dev_s3_server" setting. Null means the Amazon endpoint of the region.
	 */
	private static String getDevEndpoint() {
		if (BuildConfig.BUILD_TYPE.contains("prod") || BuildConfig.BUILD_TYPE.contains("release")) {
			return null;
		}
		SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(AnsaApplication.getInstance());
		String devS3Server = defaultSharedPreferences.getString("dev_s3_server", null);
		return TextUtils.isEmpty(devS3Server) ? null : devS3Server;
	}

	/**
	 * The bucket AmazonUploader puts the media of an image, video or audio message in; null for
	 * other messages.
	 */
	static String getBucket(Message message) {
		if (message.isImage()) {
			return "ansaimagesbucket-your-access-key-id";
		} else if (message.isVideo()) {
			return "ansavideosbucket-your-access-key-id";
		} else if (message.isAudio()) {
			return "ansaaudiobucket-your-access-key-id";
		}
		return null;
	}

	/**
	 * Removes the media of an image, video or audio message: the object named by the packet ID in
	 * the bucket of its type and its thumbnail. Other messages have nothing stored.
	 */
	public static void deleteFileAsync(Message message) {
		if (message == null) {
			return;
		}

		String bucket = getBucket(message);
		if (bucket == null) {
			return;
		}

		deleteAsync(message.getPacketID(), bucket, "ansathumbnailbucket-your-access-key-id");
	}

	/**
	 * Removes an avatar or background image stored under this name from the profile bucket.
	 */
	public static void deleteFileImageAsync(String filename) {
		deleteAsync(filename, "your-s3-bucket");
	}

	private static void deleteAsync(final String key, final String... buckets) {
		if (TextUtils.isEmpty(key)) {
			return;
		}

		ThreadSafeHelper.NETWORK_EXECUTOR.submit(new Runnable() {
			@Override
			public void run() {
				checkAndLoadKey();
				TransferManager tm = getTransferManager(Region.US_West_2,
						new BasicAWSCredentials("YOUR_ACCESS_KEY_ID", SECRET_KEY));

				for (String bucket : buckets) {
					try {
						tm.getAmazonS3Client().deleteObject(new DeleteObjectRequest(bucket, key));
						Log.d(TAG, "deleted " + bucket + "/" + key);
					} catch (AmazonClientException e) {
						// the object may not exist
						Log.d(TAG, "delete failed " + bucket + "/" + key + ": " + e.getMessage());
					}
				}
			}
		});
	}
}

package com.selvovia.messenger.utils.encryption;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.util.SparseArray;

import com.selvovia.messenger.AnsaApplication;

import org.spongycastle.jce.provider.BouncyCastleProvider;
import org.spongycastle.util.encoders.Hex;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Symmetric encryption of texts and files, checksums, and the elliptic-curve key exchange that
 * gives two chat partners a shared key.
 * <p/>
 * A key is any string (the hex of a shared secret, the device identifier, ...); the AES-256 key is
 * its SHA-256. A null key means the default key, which every client has. Ciphertexts are the IV
 * followed by AES/CBC/PKCS5 output; texts carry it as Base64. A text's IV is derived from the key
 * and the text, so one text always gives the same string under one key: the DAOs look rows up by
 * encrypted values and tell an edited text by its stored column. Streams get a random IV.
 * <p/>
 * Agreed secrets are stored in the user preferences under the conversation and the peer's
 * resource, next to the "resource_" entry that holds the peer's last resource.
 */
public class EncryptionHelper {
	private static final String TAG = EncryptionHelper.class.getSimpleName();

	private static final String PROVIDER = "SC";
	private static final String CURVE = "secp256r1";
	private static final String AES_MODE = "AES/CBC/PKCS5Padding";
	private static final int IV_LENGTH = 16;
	private static final String DEFAULT_KEY = "DEFAULT_MESSAGE_KEY_PLACEHOLDER";
	private static final Charset UTF_8 = Charset.forName("UTF-8");
	/**
	 * DER header of an X.509 encoded secp256r1 public key. What follows it is the uncompressed
	 * point (04 | X | Y), the form other clients send and expect.
	 */
	private static final String X509_EC_PUBLIC_KEY_PREFIX = "3059301306072a8648ce3d020106082a8648ce3d030107034200";

	private static final SecureRandom RANDOM = new SecureRandom();

	/**
	 * Secrets derived while answering a public key, keyed by the hash of that key message's
	 * packet ID. They are saved once the peer approves the key.
	 */
	public static SparseArray<byte[]> NotApprovedSecrets = new SparseArray<byte[]>();
	/**
	 * Key pairs whose public key was sent, keyed by the hash of the key message's packet ID.
	 */
	public static SparseArray<KeyPair> GeneratedKeys = new SparseArray<KeyPair>();

	public static synchronized void init() {
		if (Security.getProvider(PROVIDER) == null) {
			Security.addProvider(new BouncyCastleProvider());
		}
	}

	public static String encrypt(String key, String text) {
		if (text == null) {
			return null;
		}
		try {
			Cipher cipher = Cipher.getInstance(AES_MODE);
			SecretKeySpec secretKey = getSecretKey(key);
			byte[] plain = text.getBytes(UTF_8);
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(secretKey);
			byte[] iv = Arrays.copyOf(mac.doFinal(plain), IV_LENGTH);
			cipher.init(Cipher.ENCRYPT_MODE, secretKey, new IvParameterSpec(iv));
			byte[] encrypted = cipher.doFinal(plain);

			byte[] result = new byte[iv.length + encrypted.length];
			System.arraycopy(iv, 0, result, 0, iv.length);
			System.arraycopy(encrypted, 0, result, iv.length, encrypted.length);
			return Base64.encodeToString(result, Base64.NO_WRAP);
		} catch (GeneralSecurityException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Null when the text is not a ciphertext of this key.
	 */
	public static String decrypt(String key, String text) {
		if (text == null) {
			return null;
		}
		try {
			byte[] data = Base64.decode(text, Base64.NO_WRAP);
			if (data.length <= IV_LENGTH) {
				return null;
			}
			Cipher cipher = Cipher.getInstance(AES_MODE);
			cipher.init(Cipher.DECRYPT_MODE, getSecretKey(key), new IvParameterSpec(data, 0, IV_LENGTH));
			byte[] decrypted = cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
			return new String(decrypted, UTF_8);
		} catch (IllegalArgumentException e) {
			// not Base64
			return null;
		} catch (GeneralSecurityException e) {
			return null;
		}
	}

	public static void encryptStream(String key, InputStream is, OutputStream os)
			throws IllegalBlockSizeException, NoSuchProviderException, InvalidAlgorithmParameterException,
			NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, IOException {
		init();
		Cipher cipher = Cipher.getInstance(AES_MODE, PROVIDER);
		byte[] iv = new byte[IV_LENGTH];
		RANDOM.nextBytes(iv);
		cipher.init(Cipher.ENCRYPT_MODE, getSecretKey(key), new IvParameterSpec(iv));

		os.write(iv);
		byte[] buffer = new byte[8192];
		int read;
		while ((read = is.read(buffer)) != -1) {
			byte[] out = cipher.update(buffer, 0, read);
			if (out != null) {
				os.write(out);
			}
		}
		try {
			os.write(cipher.doFinal());
		} catch (BadPaddingException e) {
			// only thrown when decrypting
			throw new IOException(e);
		}
		os.flush();
	}

	/**
	 * Inverse of encryptStream. Throws when the data was not encrypted with this key (in most
	 * cases the padding does not match) or is cut short.
	 */
	public static void decryptStream(String key, InputStream is, OutputStream os)
			throws GeneralSecurityException, IOException {
		init();
		byte[] iv = new byte[IV_LENGTH];
		int offset = 0;
		while (offset < IV_LENGTH) {
			int read = is.read(iv, offset, IV_LENGTH - offset);
			if (read == -1) {
				throw new IOException("Encrypted data is too short");
			}
			offset += read;
		}

		Cipher cipher = Cipher.getInstance(AES_MODE, PROVIDER);
		cipher.init(Cipher.DECRYPT_MODE, getSecretKey(key), new IvParameterSpec(iv));

		byte[] buffer = new byte[8192];
		int read;
		while ((read = is.read(buffer)) != -1) {
			byte[] out = cipher.update(buffer, 0, read);
			if (out != null) {
				os.write(out);
			}
		}
		os.write(cipher.doFinal());
		os.flush();
	}

	private static SecretKeySpec getSecretKey(String key) throws NoSuchAlgorithmException {
		MessageDigest digest = MessageDigest.getInstance("SHA-256");
		byte[] keyBytes = digest.digest((TextUtils.isEmpty(key) ? DEFAULT_KEY : key).getBytes(UTF_8));
		return new SecretKeySpec(keyBytes, "AES");
	}

	public static String getMd5Checksum(String text) {
		if (text == null) {
			return null;
		}
		return getChecksum("MD5", text.getBytes(UTF_8));
	}

	/**
	 * Null when the file cannot be read.
	 */
	public static String getMd5Checksum(File file) {
		InputStream is = null;
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			is = new FileInputStream(file);
			byte[] buffer = new byte[8192];
			int read;
			while ((read = is.read(buffer)) != -1) {
				digest.update(buffer, 0, read);
			}
			return new String(Hex.encode(digest.digest()));
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					// nothing to do
				}
			}
		}
		return null;
	}

	public static String getSha1Checksum(byte[] data) {
		if (data == null) {
			return null;
		}
		return getChecksum("SHA-1", data);
	}

	private static String getChecksum(String algorithm, byte[] data) {
		try {
			MessageDigest digest = MessageDigest.getInstance(algorithm);
			return new String(Hex.encode(digest.digest(data)));
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Generates a secp256r1 key pair and keeps it in GeneratedKeys under the given ID, so the
	 * answer to the public key can be matched with it.
	 */
	public static KeyPair generateEcKeys(int id) throws InvalidAlgorithmParameterException,
			NoSuchProviderException, NoSuchAlgorithmException, InvalidKeySpecException, InvalidKeyException {
		init();
		KeyPairGenerator generator = KeyPairGenerator.getInstance("ECDH", PROVIDER);
		generator.initialize(new ECGenParameterSpec(CURVE), RANDOM);
		KeyPair keyPair = generator.generateKeyPair();
		GeneratedKeys.put(id, keyPair);
		return keyPair;
	}

	/**
	 * ECDH of the peer's X.509 encoded public key and the own PKCS#8 encoded private key. Both
	 * sides get the same bytes.
	 */
	public static byte[] getSharedSecret(byte[] publicKey, byte[] privateKey) throws NoSuchProviderException,
			NoSuchAlgorithmException, InvalidKeySpecException, InvalidKeyException {
		init();
		KeyFactory keyFactory = KeyFactory.getInstance("ECDH", PROVIDER);
		PublicKey pub = keyFactory.generatePublic(new X509EncodedKeySpec(publicKey));
		PrivateKey priv = keyFactory.generatePrivate(new PKCS8EncodedKeySpec(privateKey));

		KeyAgreement agreement = KeyAgreement.getInstance("ECDH", PROVIDER);
		agreement.init(priv);
		agreement.doPhase(pub, true);
		return agreement.generateSecret();
	}

	/**
	 * Hex X.509 public key -> hex of the bare point, the form that travels in key messages.
	 */
	public static String getiOsKey(String key) {
		if (key == null) {
			return null;
		}
		String lower = key.toLowerCase();
		if (lower.startsWith(X509_EC_PUBLIC_KEY_PREFIX)) {
			return lower.substring(X509_EC_PUBLIC_KEY_PREFIX.length());
		}
		return lower;
	}

	/**
	 * Inverse of getiOsKey: a received key is turned back into hex X.509 form. A key that already
	 * has the header is returned as it is.
	 */
	public static String getNormalizedKey(String key) {
		if (key == null) {
			return null;
		}
		String lower = key.trim().toLowerCase();
		if (lower.startsWith(X509_EC_PUBLIC_KEY_PREFIX)) {
			return lower;
		}
		return X509_EC_PUBLIC_KEY_PREFIX + lower;
	}

	/**
	 * The key agreed with this resource of the conversation's peer, or defaultKey when there is
	 * none. An empty resource stands for the peer's last known resource.
	 */
	public static String getKeyForResource(String conversationId, String resource, String defaultKey) {
		if (TextUtils.isEmpty(conversationId)) {
			return defaultKey;
		}
		if (TextUtils.isEmpty(resource)) {
			resource = getLastResource(conversationId);
		}
		if (TextUtils.isEmpty(resource)) {
			return defaultKey;
		}
		return AnsaApplication.getUserPreferences().getString(getKeyName(conversationId, resource), defaultKey);
	}

	public static void saveKey(String conversationId, String resource, String key) {
		if (TextUtils.isEmpty(conversationId) || TextUtils.isEmpty(key)) {
			return;
		}
		if (TextUtils.isEmpty(resource)) {
			resource = getLastResource(conversationId);
		}
		if (TextUtils.isEmpty(resource)) {
			Log.w(TAG, "no resource known for " + conversationId + ", key not saved");
			return;
		}
		Log.d(TAG, "key saved for " + conversationId + "/" + resource);
		AnsaApplication.getUserPreferences().edit().putString(getKeyName(conversationId, resource), key).commit();
	}

	/**
	 * The resource the peer of this conversation was last seen with.
	 */
	public static String getLastResource(String shortJid) {
		if (TextUtils.isEmpty(shortJid)) {
			return null;
		}
		return AnsaApplication.getUserPreferences().getString("resource_" + shortJid, null);
	}

	/**
	 * Records the resource of the last packet from jid. The value is visible at once; it reaches
	 * the disk in the background.
	 */
	public static void updateLastResourceAsync(String shortJid, String jid, String resource) {
		if (TextUtils.isEmpty(shortJid) || TextUtils.isEmpty(resource)) {
			return;
		}
		if (!TextUtils.equals(resource, getLastResource(shortJid))) {
			Log.d(TAG, "last resource of " + shortJid + ": " + jid);
			AnsaApplication.getUserPreferences().edit().putString("resource_" + shortJid, resource).apply();
		}
	}

	private static String getKeyName(String conversationId, String resource) {
		return "key_" + conversationId + "/" + resource;
	}
}

/*
 * Exercises EncryptionHelper and AnsaApplication's per-user preferences. The first test checks
 * that two EC key pairs yield the same shared secret from either side and that a string
 * round-trips. It also checks that a wrong password or undecodable text gives null, and that the
 * stream API throws on a wrong password or a five-byte input. The second test writes a value as
 * one user, checks that another user cannot read it, and inspects the raw preferences store.
 */
package com.selvovia.messenger.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.content.Context;

import com.selvovia.messenger.AnsaApplication;
import com.selvovia.messenger.utils.encryption.EncryptionHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.util.Arrays;

/** What the chat's encryption and the stored account rest on: keys agree, wrong keys and cut data fail. */
@RunWith(RobolectricTestRunner.class)
public class EncryptionRulesTest {

    @Test
    public void bothSidesAgreeOnTheSecretAndAWrongKeyReadsNothing() throws Exception {
        KeyPair mine = EncryptionHelper.generateEcKeys(1);
        KeyPair theirs = EncryptionHelper.generateEcKeys(2);
        // Each side combines the other's encoded public key with its own encoded private key;
        // matching bytes are what let both sides use the same secret.
        byte[] mySecret = EncryptionHelper.getSharedSecret(theirs.getPublic().getEncoded(), mine.getPrivate().getEncoded());
        byte[] theirSecret = EncryptionHelper.getSharedSecret(mine.getPublic().getEncoded(), theirs.getPrivate().getEncoded());
        assertArrayEquals(mySecret, theirSecret);

        String cipher = EncryptionHelper.encrypt("right", "hello");
        assertEquals("hello", EncryptionHelper.decrypt("right", cipher));
        // The string API reports failure as null rather than as an exception, whether the password
        // is wrong or the text cannot be decoded.
        assertNull(EncryptionHelper.decrypt("wrong", cipher));
        assertNull(EncryptionHelper.decrypt("right", "not base64 !"));

        byte[] plain = new byte[20000];
        Arrays.fill(plain, (byte) 7);
        ByteArrayOutputStream encrypted = new ByteArrayOutputStream();
        EncryptionHelper.encryptStream("right", new ByteArrayInputStream(plain), encrypted);
        try {
            // Unlike the string API, the stream API signals a wrong password by throwing
            // GeneralSecurityException.
            EncryptionHelper.decryptStream("wrong", new ByteArrayInputStream(encrypted.toByteArray()), new ByteArrayOutputStream());
            fail("a wrong key decrypted the stream");
        } catch (GeneralSecurityException expected) {
            // the padding does not match
        }
        try {
            EncryptionHelper.decryptStream("right", new ByteArrayInputStream(new byte[5]), new ByteArrayOutputStream());
            fail("a cut stream decrypted");
        } catch (IOException expected) {
            // shorter than the IV
        }
    }

    @Test
    public void securePreferencesKeepValuesEncryptedAndApartPerUser() {
        AnsaApplication.initUserPreferences("alice");
        // commit writes synchronously, so the value is in place before the switch to bob.
        AnsaApplication.getUserPreferences().edit().putString("draft", "plain words").commit();
        AnsaApplication.initUserPreferences("bob");
        assertNull(AnsaApplication.getUserPreferences().getString("draft", null));
        AnsaApplication.initUserPreferences("alice");
        assertEquals("plain words", AnsaApplication.getUserPreferences().getString("draft", null));

        // Opens alice's store directly under the name secure_prefs_ plus the MD5 checksum of her
        // user name, bypassing getUserPreferences, so getAll shows what is actually stored.
        String stored = RuntimeEnvironment.getApplication()
                .getSharedPreferences("secure_prefs_" + EncryptionHelper.getMd5Checksum("alice"), Context.MODE_PRIVATE)
                .getAll().toString();
        assertFalse(stored, stored.contains("plain words"));
    }
}

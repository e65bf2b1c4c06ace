/*
 * Checks that deleting an account from the profile settings removes it everywhere: on the server,
 * in S3, on the device and from a friend's roster. The test first creates each of these traces,
 * with put() uploading two objects under keys derived from the user name. It then taps the delete
 * row, confirms the dialog and polls until the account and avatar are gone. After that it checks
 * the local files, the stored credentials, the login screen and the friend's roster. The friend is
 * passed to closeSession in tearDown.
 */
package com.selvovia.messenger.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.preference.Preference;
import android.widget.ListView;

import com.selvovia.messenger.AnsaApplication;
import com.selvovia.messenger.AppTestSupport;
import com.selvovia.messenger.Peer;
import com.selvovia.messenger.ui.activities.LoginActivity;
import com.selvovia.messenger.ui.activities.ProfileActivity;
import com.selvovia.messenger.ui.fragments.SettingsFragment;
import com.selvovia.messenger.utils.encryption.EncryptionHelper;
import com.selvovia.messenger.utils.misc.StorageHelper;

import org.jivesoftware.smack.packet.RosterPacket;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;

/** Delete the account from the settings; server, local data and S3 avatar go; back to login. */
@RunWith(RobolectricTestRunner.class)
public class DeleteAccountTest {

    private final OpenedScreens screens = new OpenedScreens();

    /**
     * A second account that lists the deleted user, so its roster can show the removal.
     */
    private Peer friend;

    @After
    public void tearDown() {
        AppTestSupport.closeSession(screens, friend);
    }

    @Test
    public void deleteAccountRemovesEverything() throws Exception {
        final String user = AppTestSupport.uniqueName("del");
        AppTestSupport.registerAndLogin(user, "secret1", user + "@mail.example");
        friend = Peer.registered(AppTestSupport.uniqueName("fd"));
        // Puts the user into the friend's roster under the group Friends.
        friend.connection.getRoster().createEntry(user + "@127.0.0.1", user, new String[]{"Friends"},
                RosterPacket.ItemType.force_both);
        // Both objects are keyed by the MD5 checksum of the user name, the second with a bg_
        // prefix.
        final String avatarKey = EncryptionHelper.getMd5Checksum(user);
        put("your-s3-bucket", avatarKey);
        put("your-s3-bucket", "bg_" + avatarKey);
        // Both paths are taken before deletion so that their absence can be checked afterwards.
        File storage = StorageHelper.getCurrentUserStorageDir();
        File database = RuntimeEnvironment.getApplication().getDatabasePath(user);
        assertTrue(database.exists());

        final ProfileActivity profile = screens.open(ProfileActivity.class);
        SettingsFragment settings = (SettingsFragment) profile.getFragmentManager().findFragmentByTag("Profile");
        Preference delete = settings.findPreference("delete_account");
        ListView list = (ListView) settings.getView().findViewById(android.R.id.list);
        for (int i = 0; i < list.getCount(); i++) {
            // Matched by identity with the preference object, so the click goes through the list's
            // own handling.
            if (list.getItemAtPosition(i) == delete) {
                list.performItemClick(null, i, list.getItemIdAtPosition(i));
            }
        }
        // Deletion runs only after the confirmation dialog's positive button.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        AppTestSupport.idleUntil("account deleted", 15000, new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // All three must hold together: the screen finishing, the REST lookup of the name
                // returning 404, and the avatar object returning 404; the bg_ object is checked
                // once afterwards.
                return profile.isFinishing() && AppTestSupport.httpStatus("http://127.0.0.1:8080/api/get_jid?jid=" + user) == 404
                        && AppTestSupport.httpStatus("http://127.0.0.1:8081/your-s3-bucket/" + avatarKey) == 404;
            }
        });
        assertEquals(404, AppTestSupport.httpStatus("http://127.0.0.1:8081/your-s3-bucket/bg_" + avatarKey));
        assertFalse(database.exists());
        assertFalse(storage.exists());
        // The stored user name and password are cleared from secure preferences.
        assertNull(AnsaApplication.getSecurePreferences().getString("user", null));
        assertNull(AnsaApplication.getSecurePreferences().getString("password", null));
        // The next activity started from the application must be the login screen.
        Intent login = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // the friend's roster loses the account
        AppTestSupport.idleUntil("friend's roster updated", 10000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return friend.connection.getRoster().getEntry(user + "@127.0.0.1") == null;
            }
        });
    }

    private static void put(String bucket, String key) throws IOException {
        // Uploads three bytes to the local S3 endpoint on port 8081, so the deletion has something
        // to remove.
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:8081/" + bucket + "/" + key).openConnection();
        c.setRequestMethod("PUT");
        c.setDoOutput(true);
        OutputStream out = c.getOutputStream();
        out.write(new byte[]{1, 2, 3});
        out.close();
        // Any status other than 200 fails the setup before the account is deleted.
        assertEquals(200, c.getResponseCode());
        c.disconnect();
    }
}

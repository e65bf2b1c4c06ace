package com.selvovia.messenger.media;

import static com.selvovia.messenger.media.MediaTestSupport.ATTACH_LOCATION;
import static com.selvovia.messenger.media.MediaTestSupport.attach;
import static com.selvovia.messenger.media.MediaTestSupport.answer;
import static com.selvovia.messenger.media.MediaTestSupport.awaitPeerMessage;
import static com.selvovia.messenger.media.MediaTestSupport.openChat;
import static com.selvovia.messenger.media.MediaTestSupport.startSession;
import static com.selvovia.messenger.media.MediaTestSupport.tapMenu;
import static com.selvovia.messenger.media.MediaTestSupport.tapMessage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MenuItem;
import android.view.View;

import com.google.gson.Gson;
import com.selvovia.messenger.AnsaApplication;
import com.selvovia.messenger.AppTestSupport;
import com.selvovia.messenger.Peer;
import com.selvovia.messenger.R;
import com.selvovia.messenger.model.Location;
import com.selvovia.messenger.ui.activities.ChatActivity;
import com.selvovia.messenger.ui.activities.LocationActivity;
import com.selvovia.messenger.utils.encryption.EncryptionHelper;

import org.jivesoftware.smack.packet.Message;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A location picked in LocationActivity is sent; the view mode shows it as a marker. */
@RunWith(RobolectricTestRunner.class)
public class LocationMessageTest {
    private Peer peer;

    @Before
    public void setUp() throws Exception {
        peer = startSession("loc");
        shadowOf(AnsaApplication.getInstance()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager lm = (LocationManager) AnsaApplication.getInstance().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    @After
    public void tearDown() {
        peer.close();
        AppTestSupport.closeSession();
    }

    @Test
    public void pickedLocationIsSentAndShownAsMarker() throws Exception {
        ChatActivity chat = openChat(peer.jid()).get();
        Intent pick = attach(chat, ATTACH_LOCATION);
        assertEquals(LocationActivity.class.getName(), pick.getComponent().getClassName());

        LocationActivity picker = Robolectric.buildActivity(LocationActivity.class, pick).setup().get();
        MenuItem next = picker.getToolbar().getMenu().findItem(R.id.action_next);
        assertFalse("Next waits for a fix", next.isVisible());
        android.location.Location fix = new android.location.Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(48.2082);
        fix.setLongitude(16.3738);
        fix.setTime(System.currentTimeMillis());
        LocationManager lm = (LocationManager) picker.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).simulateLocation(fix);
        AppTestSupport.idleUntil("Next shown after the fix", 5000, next::isVisible);
        tapMenu(picker, R.id.action_next);
        assertTrue(picker.isFinishing());
        answer(chat, pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());

        Message received = awaitPeerMessage(peer, "location_message");
        Location sent = new Gson().fromJson(EncryptionHelper.decrypt(null, received.getBody()), Location.class);
        assertEquals(48.2082, sent.getLatitude(), 1e-9);
        assertEquals(16.3738, sent.getLongitude(), 1e-9);

        // Tapping the message opens the view mode, which shows the stored location as a marker.
        tapMessage(chat, received.getPacketID());
        Intent view = shadowOf(chat).getNextStartedActivity();
        assertEquals(LocationActivity.class.getName(), view.getComponent().getClassName());
        LocationActivity viewer = Robolectric.buildActivity(LocationActivity.class, view).setup().get();
        final View map = viewer.getSupportFragmentManager().findFragmentById(R.id.content_fragment).getView();
        AppTestSupport.idleUntil("marker drawn", 10000, () -> drawnText(map).contains(": 48.2082, 16.3738"));
    }

    /** The texts the view draws (the map stand-in writes its markers as text). */
    private static String drawnText(View view) {
        Canvas canvas = new Canvas(Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888));
        view.draw(canvas);
        StringBuilder drawn = new StringBuilder();
        for (int i = 0; i < shadowOf(canvas).getTextHistoryCount(); i++) {
            drawn.append(shadowOf(canvas).getDrawnTextEvent(i).text).append('\n');
        }
        return drawn.toString();
    }
}

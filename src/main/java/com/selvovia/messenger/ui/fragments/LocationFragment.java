/*
 * Shows a map in one of two modes. Without conversation and packet ids it follows the user's
 * position, shows the next action after the first fix, and on that action returns the last fix to
 * the calling activity as its result. With both ids, loader 12345 loads the stored message, parses
 * its body as a JSON Location and places a marker there. For messages from other people it also
 * marks them read, shows an expiry countdown in the menu and keeps a screenshot observer
 * registered while resumed. The fragment listens to the app service from onCreate until onDestroy
 * and closes the activity when the shown message or its conversation is removed.
 */
package com.selvovia.messenger.ui.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.alertdialogpro.AlertDialogPro;
import com.selvovia.messenger.AnsaApplication;
import com.selvovia.messenger.R;
import com.selvovia.messenger.database.DAO.MessagesDAO;
import com.selvovia.messenger.interfaces.IServiceListener;
import com.selvovia.messenger.model.Conversation;
import com.selvovia.messenger.model.Location;
import com.selvovia.messenger.services.OTRService;
import com.selvovia.messenger.ui.activities.LocationActivity;
import com.selvovia.messenger.ui.widgets.TimerTextView;
import com.selvovia.messenger.utils.misc.AnsaService;
import com.selvovia.messenger.utils.misc.Helper;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.Gson;

import org.jivesoftware.smack.packet.Message;

public class LocationFragment extends SupportMapFragment implements LoaderManager.LoaderCallbacks<Message>,
        IServiceListener {

    private String conversationId;
    private String packetId;

    /**
     * Updated on every location change; null until the map reports its first fix.
     */
    private Location lastLocation;
    private MenuItem itemNext;

    private AlertDialogPro gpsDialog;

    private TimerTextView timerText;

    private String curTimerText;
    private Message curTimerMessage;
    private boolean isTimerVisible;
    /**
     * Stays null until the message has loaded, so onResume and onPause can tell "not yet known"
     * apart from "mine" and "someone else's".
     */
    private Boolean isMyMessage = null;

    public static LocationFragment instance(String conversationId, String packetId) {
        LocationFragment fragment = new LocationFragment();
        Bundle args = new Bundle();
        args.putString("conversation_id_key", conversationId);
        args.putString("packet_id_key", packetId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Both flags start true in pick mode and are both cleared in view mode; the first is also
     * cleared by the first location fix.
     */
    private boolean isFirstTime = true;
    private boolean isFirstTimeReally = true;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setHasOptionsMenu(true);

        if (getArguments() != null) {
            conversationId = getArguments().getString("conversation_id_key");
            packetId = getArguments().getString("packet_id_key");

            if (!TextUtils.isEmpty(conversationId) && !TextUtils.isEmpty(packetId)) {
                isFirstTime = false;
                isFirstTimeReally = false;
                // restartLoader drops any earlier loader with this id, so the message is always
                // loaded afresh.
                getActivity().getSupportLoaderManager().restartLoader(12345, null, this).forceLoad();
            }
        }

        if (!TextUtils.isEmpty(conversationId) && !TextUtils.isEmpty(packetId)) {
            ((ActionBarActivity) getActivity()).getSupportActionBar().setTitle(2131231104);
        } else {
            ((ActionBarActivity) getActivity()).getSupportActionBar().setTitle(2131231104);
        }

        getMap().getUiSettings().setMyLocationButtonEnabled(true);
        getMap().getUiSettings().setCompassEnabled(false);
        getMap().getUiSettings().setZoomControlsEnabled(false);
        getMap().setMyLocationEnabled(true);

        getMap().setOnMyLocationChangeListener(new GoogleMap.OnMyLocationChangeListener() {
            @Override
            public void onMyLocationChange(android.location.Location location) {

                lastLocation = new Location(location.getLatitude(), location.getLongitude());

                // Only the first fix in pick mode moves the camera. In view mode the flag is
                // already false, so the camera stays on the message marker.
                if (isFirstTime) {
                    isFirstTime = false;

                    if (itemNext != null) {
                        itemNext.setVisible(true);
                    }

                    getMap().animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(),
                            location.getLongitude()), 14.0F));
                }
            }
        });

        if (!TextUtils.isEmpty(conversationId) && !TextUtils.isEmpty(packetId)) {
            // Gives the timer text before the message has loaded, using a hash of the conversation
            // and packet ids. onLoadFinished later computes it again from the packet id hash
            // alone.
            int timerId = (conversationId + packetId).hashCode();
            int curMin = OTRService.getCurrentTime(timerId, 30);
            curTimerText = getString(2131231182, curMin);
            getActivity().supportInvalidateOptionsMenu();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {

        menuInflater.inflate(2131820550, menu);

        itemNext = menu.findItem(R.id.action_next);
        itemNext.setIcon(2130837590);
        // Visible only in pick mode after a fix has arrived: isFirstTime is false and
        // isFirstTimeReally is still true.
        itemNext.setVisible(!isFirstTime && isFirstTimeReally);

        // Once a timer is active, the countdown view takes the place of the next item's icon and
        // forces the item visible.
        if (isTimerVisible) {
            MenuItemCompat.setActionView(itemNext, timerText);
            timerText.setMessage(curTimerMessage);
            timerText.setText(curTimerText);
            itemNext.setVisible(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        switch (item.getItemId()) {
            case R.id.action_next:
                // The last fix is returned under LocationActivity.LAT_LON_KEY with RESULT_OK, and
                // the activity then finishes.
                Location location = getLastLocation();
                Intent data = new Intent();
                data.putExtra(LocationActivity.LAT_LON_KEY, location);
                getActivity().setResult(Activity.RESULT_OK, data);
                getActivity().finish();
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AnsaService.addListener(this);

        // Built once and shown from onResume when no location provider is enabled; its buttons
        // either open the system location settings or finish the activity.
        gpsDialog = new AlertDialogPro.Builder(getActivity())
                .setTitle(2131230766)
                .setMessage(2131230991)
                .setPositiveButton(getString(2131231222), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        getActivity().startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }
                }).setNegativeButton(getString(2131231040), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        getActivity().finish();
                    }
                }).create();

        // Inflated once with no parent and reused as the menu action view each time the menu is
        // rebuilt.
        timerText = (TimerTextView) LayoutInflater.from(getActivity()).inflate(2130903153, null);
    }

    @Override
    public void onResume() {
        super.onResume();

        // When viewing someone else's message, onResume registers the screenshot observer instead
        // of checking location. Otherwise, including before the message has loaded, it shows the
        // settings dialog if neither the GPS nor the network provider is on.
        if (isMyMessage != null && !isMyMessage && !TextUtils.isEmpty(conversationId)) {
            AnsaApplication.registerScreenshotContentObserver(conversationId);
        } else if (!isLocationEnabled() && !gpsDialog.isShowing()) {
            gpsDialog.show();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (isMyMessage != null && !isMyMessage && !TextUtils.isEmpty(conversationId)) {
            // Unregistering goes through the application's delayed call instead of happening
            // immediately.
            AnsaApplication.getInstance().screenshotContentObserverUnregisterWithDelay();
        }
    }

    @Override
    public void onDestroy() {

        AnsaService.removeListener(this);
        super.onDestroy();
    }

    public com.selvovia.messenger.model.Location getLastLocation() {
        return lastLocation;
    }

    @Override
    public Loader<Message> onCreateLoader(int id, Bundle args) {
        return new ContactPreviewFragment.MessageLoader(getActivity(), packetId);
    }

    @Override
    public void onLoadFinished(Loader<Message> loader, Message message) {

        boolean myMessage = Helper.isMyObject(message.getFrom());
        // Registers the observer on the first load, or when the sender side has changed, and only
        // for messages from others.
        if (isMyMessage == null || myMessage != isMyMessage) {
            if (!myMessage) AnsaApplication.registerScreenshotContentObserver(conversationId);
        }
        isMyMessage = myMessage;

        String packetId = message.getPacketID();
        int timerId = packetId.hashCode();

        // An expiring incoming message gets a countdown: its listener is registered with
        // OTRService under the packet id hash, and the menu is rebuilt to show it.
        if (message.getExpire() > 0 && !isMyMessage) {
            isTimerVisible = true;
            curTimerText = getString(2131231182,
                    OTRService.getCurrentTime(timerId, 30));
            curTimerMessage = message;
            OTRService.putTimerListener(timerId, timerText, message);
            getActivity().supportInvalidateOptionsMenu();
        }

        // An unread incoming message sends service action 9 unless its status is ERROR, and is
        // then marked read and saved asynchronously. An incoming message already read but expiring
        // restarts OTRService with it instead.
        if (!isMyMessage && !message.isRead()) {
            if (message.getStatus() != Message.Status.ERROR) {
                AnsaService.notifyClients(9, message);
            }
            message.setRead(true);
            MessagesDAO dao = new MessagesDAO();
            dao.updateMessageAsync(message, false, null);
        } else if (!isMyMessage && message.getExpire() > 0) {
            OTRService.start(getActivity(), message.getTo(), message);
        }

        // The message body must be JSON that Gson can map onto Location, which supplies the marker
        // position.
        Location location = new Gson().fromJson(message.getBody(), Location.class);

        LatLng defaultLocation = new LatLng(location.getLatitude(), location.getLongitude());

        getMap().addMarker(new MarkerOptions()
                .position(defaultLocation)
                .title(Helper.isMyObject(message.getFrom()) ? getString(2131231224) : message.getConversationId()));

        getMap().animateCamera(CameraUpdateFactory.newLatLngZoom(defaultLocation, 14.0F));
    }

    @Override
    public void onLoaderReset(Loader<Message> loader) {
    }

    @Override
    public <T> void handleMessageFromService(int action, T data) {
        // Action 45 closes the screen only when the matching message is DELETED, action 11 closes
        // it for any matching message, and action 18 closes it when the conversation matches and
        // the message came from someone else.
        if (action == 45) {
            Message m = (Message) data;

            if (m.getStatus() == Message.Status.DELETED && TextUtils.equals(m.getConversationId(), conversationId)
                    && TextUtils.equals(m.getPacketID(), packetId)) {
                getActivity().finish();
            }

        } else if (action == 11) {
            Message m = (Message) data;

            if (TextUtils.equals(m.getConversationId(), conversationId)
                    && TextUtils.equals(m.getPacketID(), packetId)) {
                getActivity().finish();
            }

        } else if (action == 18) {
            Conversation c = (Conversation) data;
            if (TextUtils.equals(c.getJid(), conversationId)) {
                if (isMyMessage != null && !isMyMessage) {
                    getActivity().finish();
                }
            }
        }
    }

    private boolean isLocationEnabled() {
        LocationManager lm = (LocationManager)
                getActivity().getSystemService(Context.LOCATION_SERVICE);
        return lm.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
                lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Detaches the countdown view registered in onLoadFinished so OTRService stops updating it
        // once the view is gone.
        OTRService.deleteTimerListener(timerText);
    }
}

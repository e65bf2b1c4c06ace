/*
 * Shows a LocationFragment, either for sending a location (when the conversation and packet ids
 * are both non-empty) or for viewing one. Before loading it, onCreate checks Google Play services
 * and that the GPS or network provider is enabled. Each failed check hides the action bar and
 * shows a dialog, and onActivityResult later loads the fragment once both conditions hold. A null
 * locationFragment means the fragment has not been loaded yet, which keeps it from being added
 * twice.
 */
package com.selvovia.messenger.ui.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.widget.Toast;

import com.alertdialogpro.AlertDialogPro;
import com.selvovia.messenger.R;
import com.selvovia.messenger.ui.fragments.LocationFragment;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

public class LocationActivity extends BaseActivity {

    private LocationFragment locationFragment;
    public static String LAT_LON_KEY = "lat_lon_key";
    private LocationManager locationManager;
    private String packetId;
    private String conversationId;

    /**
     * Use this variant when the caller needs a result back under requestCode; the one below starts
     * without a result.
     */
    public static void startActivity(Activity activity, String conversationId, String packetId, int requestCode) {
        Intent intent = new Intent(activity, LocationActivity.class);
        intent.putExtra("conversation_id_key", conversationId);
        intent.putExtra("packet_id_key", packetId);
        activity.startActivityForResult(intent, requestCode);
    }

    public static void startActivity(Context context, String conversationId, String packetId) {
        Intent intent = new Intent(context, LocationActivity.class);
        intent.putExtra("conversation_id_key", conversationId);
        intent.putExtra("packet_id_key", packetId);
        context.startActivity(intent);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_base);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        boolean canLoadFragment = true;
        int googleAvailable = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (googleAvailable != ConnectionResult.SUCCESS) {
            canLoadFragment = false;
            getSupportActionBar().hide();
            // getErrorDialog returns null when the user cannot resolve the error, and then the
            // activity finishes straight away with the update toast.
            Dialog dialog = GooglePlayServicesUtil.getErrorDialog(googleAvailable, this, 321);
            if (dialog == null) {
                finishUpdateServices();
                return;
            }
            // Cancelling the dialog with back or an outside tap ends the activity with the same
            // toast.
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    finishUpdateServices();

                }
            });
            dialog.show();
        }
        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        // Both checks can fail together. Then both dialogs show, and each path calls loadFragment
        // only once the other condition also holds.
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) && !locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            canLoadFragment = false;
            getSupportActionBar().hide();
            // Yes opens the system location settings under request 210; No finishes the activity.
            new AlertDialogPro.Builder(this)
                    .setTitle(R.string.error)
                    .setMessage(R.string.enable_provider)
                    .setPositiveButton(
                            getString(R.string.dialog_button_yes),
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 210);
                                }
                            }
                    )
                    .setNegativeButton(
                            getString(R.string.dialog_button_no),
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    finish();
                                }
                            }
                    ).show();
        }

        // Read after the checks, but still before loadFragment, which passes both ids to the
        // fragment.
        if (getIntent() != null) {
            conversationId = getIntent().getStringExtra("conversation_id_key");
            packetId = getIntent().getStringExtra("packet_id_key");
        }

        if (canLoadFragment) {
            // After recreation the existing fragment is looked up instead of added again; if a
            // check fails, locationFragment stays null until onActivityResult loads it.
            if (savedInstanceState == null) {
                loadFragment();
            } else {
                locationFragment = (LocationFragment) getSupportFragmentManager().findFragmentById(R.id.content_fragment);
            }
        }

        // The title depends only on the two ids, so it is set even when the fragment is still
        // waiting on a dialog.
        if (!TextUtils.isEmpty(conversationId) && !TextUtils.isEmpty(packetId)) {
            getSupportActionBar().setTitle(R.string.title_sending_location);
        } else {
            getSupportActionBar().setTitle(R.string.title_view_location);
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 321: Google Play services error dialog, 210: location settings screen
        if (requestCode == 321) {
            if (resultCode == Activity.RESULT_OK) {
                // Providers are checked again because the provider dialog may still be open; if
                // both are off, the fragment loads later from the 210 branch.
                if (locationFragment == null && (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                        || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))) {
                    getSupportActionBar().show();
                    loadFragment();
                }
            } else if (resultCode == Activity.RESULT_CANCELED) {
                finishUpdateServices();
            }
        } else if (requestCode == 210) {
            // The settings screen returns no useful result code, so the provider state is read
            // again. For example, after the user turns on GPS, the else branch loads the fragment
            // if Play services are also available.
            if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) && !locationManager
                    .isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                showToast(R.string.failed_to_load_map, Toast.LENGTH_SHORT);
                finish();
            } else if (locationFragment == null
                    && GooglePlayServicesUtil.isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS) {
                getSupportActionBar().show();
                loadFragment();
            }
        }
    }

    /**
     * Shared exit for any Play services failure: a toast, then finish.
     */
    private void finishUpdateServices() {
        showToast(R.string.error_google_services_update, Toast.LENGTH_SHORT);
        finish();

    }

    private void loadFragment() {
        // Assigned before the add, so the null checks in onActivityResult see the fragment as
        // loaded.
        locationFragment = LocationFragment.instance(conversationId, packetId);
        addFragment(locationFragment, null, false);
    }
}

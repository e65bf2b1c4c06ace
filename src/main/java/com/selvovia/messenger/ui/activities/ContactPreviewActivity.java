/*
 * Shows a contact preview in one of two modes taken from the intent: a contact URI (mode 2, the
 * default) or a contact inside a message identified by conversation and packet ids (mode 1). The
 * matching ContactPreviewFragment is added on a fresh start only. In portrait the toolbar
 * background is transparent while the screen is started and set back to opaque when it stops.
 */
package com.selvovia.messenger.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;

import com.selvovia.messenger.R;
import com.selvovia.messenger.ui.fragments.ContactPreviewFragment;

public class ContactPreviewActivity extends BaseActivity {

    private int orientation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_preview);
        getSupportActionBar().setTitle("");

        // mode 2 previews a contact, mode 1 a contact sent in a message
        int mode = 2;
        String conversationId = null;
        String packetId = null;
        Uri uri = null;
        if (getIntent() != null) {
            // An intent without the mode extra falls back to mode 2, so it then needs the
            // contact_id_key extra.
            mode = getIntent().getIntExtra("contact_preview_mode_key", 2);
            if (mode == 2) {
                uri = Uri.parse(getIntent().getStringExtra("contact_id_key"));
            } else if (mode == 1) {
                conversationId = getIntent().getStringExtra("conv_id_key");
                packetId = getIntent().getStringExtra("packet_id_key");
            }
        }
        // A mode other than 1 or 2 adds no fragment, so the screen stays empty.
        if (savedInstanceState == null) {
            if (mode == 2) {
                addFragment(ContactPreviewFragment.instance(uri), null, false);
            } else if (mode == 1) {
                // isMyMessage defaults to false when the extra is absent.
                addFragment(ContactPreviewFragment.instance(conversationId, packetId, getIntent().getBooleanExtra("isMyMessage", false)), null, false);
            }
        }
        // Orientation is read once per creation and then used by onStart and onStop to decide
        // whether to change the toolbar.
        orientation = getResources().getConfiguration().orientation;
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            getToolbar().getBackground().setAlpha(0);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Restoring full alpha on stop undoes the transparency set in onStart.
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            getToolbar().getBackground().setAlpha(255);
        }
    }

    /**
     * Only mode 1 has a starter here, so callers using mode 2 must build the intent themselves.
     */
    public static void startActivity(Context context, String conversationId, String packetId, boolean isMyMessage) {
        Intent intent = new Intent(context, ContactPreviewActivity.class);
        intent.putExtra("contact_preview_mode_key", 1);
        intent.putExtra("isMyMessage", isMyMessage);
        intent.putExtra("conv_id_key", conversationId);
        intent.putExtra("packet_id_key", packetId);
        context.startActivity(intent);
    }
}

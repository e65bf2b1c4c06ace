/*
 * Hosts a PhotoEditorFragment for a file path, a mode and a conversation id, all passed in through
 * startActivityForResult, so the editor's outcome returns to the caller under its request code.
 * The fragment is added only on a fresh start.
 */
package com.selvovia.messenger.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.selvovia.messenger.R;
import com.selvovia.messenger.ui.fragments.PhotoEditorFragment;

public class EditorActivity extends BaseActivity {
    private final static String TAG = EditorActivity.class.getSimpleName();

    /**
     * The type is stored under key_mode; onCreate falls back to -1 if the extra is absent.
     */
    public static void startActivityForResult(Activity activity, int type, String filePath, String conversationID, int requestCode) {
        Intent intent = new Intent(activity, EditorActivity.class);
        intent.putExtra("key_mode", type);
        intent.putExtra("filename", filePath);
        intent.putExtra("jid_key", conversationID);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected boolean addMarginToNotification() {
        return true;
    }


    /**
     * @see BaseActivity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_base);
        String conversationID = getIntent().getStringExtra("jid_key");
        int mode = getIntent().getIntExtra("key_mode", -1);
        String filePath = getIntent().getStringExtra("filename");
        // After recreation the restored editor fragment is kept rather than replaced.
        if (savedInstanceState == null) {
            addFragment(PhotoEditorFragment.newInstance(mode, filePath, conversationID), null, false);
        }
    }
}

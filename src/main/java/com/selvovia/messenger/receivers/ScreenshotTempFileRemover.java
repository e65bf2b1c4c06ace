package com.selvovia.messenger.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The broadcast receiver that removes some files by path list.
 */
public class ScreenshotTempFileRemover extends BroadcastReceiver {

    private static final String INTENT_ACTION = "com.selvovia.messenger.utils.ACTION_REMOVE_FILES";
    private static final String EXTRA_TO_REMOVE = "extra_files_to_remove";

    /**
     * Gets the intent that is needed for sending in order to remove some files.
     *
     * @param paths list of files paths that should be removed.
     * @return the intent object ready to use for the broadcast sending action.
     */
    public static Intent getRemoveFilesIntent(ArrayList<String> paths) {
        Intent intent = new Intent(INTENT_ACTION);
        intent.putExtra(EXTRA_TO_REMOVE, paths);
        return intent;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (INTENT_ACTION.equals(intent.getAction())) {
            List<String> paths = intent.getStringArrayListExtra(EXTRA_TO_REMOVE);
            if (paths != null) {
                for (String path : paths) {
                    File f = new File(path);
                    if (f.exists()) {
                        f.delete();
                    }
                }
            }
        }
    }
}

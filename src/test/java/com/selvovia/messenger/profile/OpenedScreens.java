package com.selvovia.messenger.profile;

import android.app.Activity;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/**
 * The activities a profile test opens. close destroys them after the test, so that no screen of an
 * earlier test keeps listening to AnsaService.
 */
final class OpenedScreens implements AutoCloseable {
    private final List<ActivityController<?>> controllers = new ArrayList<ActivityController<?>>();

    <T extends Activity> T open(Class<T> type) {
        return open(type, null);
    }

    <T extends Activity> T open(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        controllers.add(controller);
        return controller.get();
    }

    @Override
    public void close() {
        for (int i = controllers.size() - 1; i >= 0; i--) {
            controllers.get(i).pause().stop().destroy();
        }
        controllers.clear();
    }
}

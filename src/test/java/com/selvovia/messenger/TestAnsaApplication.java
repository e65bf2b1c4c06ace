package com.selvovia.messenger;

import android.preference.PreferenceManager;

import java.net.Socket;

/**
 * The application as tests start it (robolectric.properties names it): the stand-in server runs
 * on this machine, and the settings that point the app at a server name 127.0.0.1 before the
 * first start.
 */
public class TestAnsaApplication extends AnsaApplication {

    @Override
    public void onCreate() {
        startServer();
        PreferenceManager.getDefaultSharedPreferences(this).edit()
                .putString("dev_server", "127.0.0.1")
                .putString("dev_s3_server", "http://127.0.0.1:8081")
                .commit();
        super.onCreate();
    }

    /** One server per JVM: loaded by the system class loader, outside every Robolectric sandbox. */
    static synchronized void startServer() {
        try (Socket ignored = new Socket("127.0.0.1", 5222)) {
            return;
        } catch (Exception notRunning) {
            // start it below
        }
        try {
            ClassLoader.getSystemClassLoader().loadClass("standin.server.StandInServer")
                    .getMethod("start").invoke(null);
        } catch (Exception e) {
            throw new IllegalStateException("stand-in server did not start", e);
        }
    }
}

/*
 * Holds process-wide state for the app in static fields: encrypted global and per-user
 * preferences, the current user's vCard, login and offline flags, a typeface cache, two avatar
 * image loaders and one screenshot content observer. onCreate must run first, because it publishes
 * the instance that getInstance returns (getInstance throws an Error before that) and creates the
 * typeface map. init builds the global preferences, a per-install resource id and the XMPP
 * connector settings. initUserPreferences opens a store named after the user and applies its saved
 * status to the offline flag. Notification sound and vibration choices combine user preference
 * flags with AppFocusService's foreground state.
 */
package com.selvovia.messenger;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.selvovia.messenger.database.DAO.NotificationTonesDAO;
import com.selvovia.messenger.database.DAO.UsersDAO;
import com.selvovia.messenger.receivers.ForegroundStateReceiver;
import com.selvovia.messenger.receivers.ScreenStateReceiver;
import com.selvovia.messenger.services.AppFocusService;
import com.selvovia.messenger.services.ContactsChangeWatcherService;
import com.selvovia.messenger.ui.widgets.LetterImageView;
import com.selvovia.messenger.utils.encryption.EncryptionHelper;
import com.selvovia.messenger.utils.misc.Constants;
import com.selvovia.messenger.utils.misc.ExceptionHandler;
import com.selvovia.messenger.utils.misc.Helper;
import com.selvovia.messenger.utils.misc.ImageUtils;
import com.selvovia.messenger.utils.misc.NotificationsHelper;
import com.selvovia.messenger.utils.misc.RoundImageDecoder;
import com.selvovia.messenger.utils.misc.SecurePreferences;
import com.selvovia.messenger.utils.misc.StorageHelper;
import com.selvovia.messenger.utils.screenshots.ScreenshotContentObserver;
import com.selvovia.messenger.utils.screenshots.ScreenshotHandler;
import com.selvovia.messenger.utils.threading.ThreadSafeHelper;
import com.selvovia.messenger.xmpp.XmppConnection;
import com.selvovia.messenger.xmpp.XmppConnector;
import com.crashlytics.android.Crashlytics;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.HashMap;
import java.util.Locale;
import java.util.UUID;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.debugger.AndroidDebugger;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smackx.packet.VCard;

public class AnsaApplication extends Application {

    /**
     * Set to true at the end of init and never reset in this class.
     */
    public static boolean IS_INITED = false;
    /**
     * Cleared only by setUserLoggedIn(true); while it is true, shouldVibrate returns false.
     */
    public static boolean IS_REMOVING_ACCOUNT = false;


    private static Locale currentLocale;
    private static AnsaApplication instance;
    private static SecurePreferences securePreferences;
    /**
     * Volatile so that the null check in getUserPreferences sees a reset made by
     * releaseUserPreferences on another thread; the store is then reopened for lastUsername.
     */
    private static volatile SecurePreferences userPreferences;
    /**
     * Remembered by initUserPreferences so a released per-user store can be rebuilt for the same
     * name.
     */
    private static String lastUsername;
    private static volatile VCard currentUser;
    private static volatile boolean userLoggedIn = false;
    private static RoundedBitmapDisplayer roundedDisplayer;
    /**
     * One observer shared by all conversations, created once and pointed at a new conversation id
     * on each lookup.
     */
    private static volatile ScreenshotContentObserver screenshotContentObserverInstance;

    /**
     * Loads each asset path once and reuses the Typeface afterwards; relies on the map created in
     * onCreate.
     */
    public static Typeface getTypeface(String typefaceName) {
        Typeface typeface;
        if (typefaces.containsKey(typefaceName)) {
            typeface = typefaces.get(typefaceName);
        } else {
            typeface = Typeface.createFromAsset(getInstance().getAssets(), typefaceName);
            typefaces.put(typefaceName, typeface);
        }
        return typeface;
    }

    private static HashMap<String, Typeface> typefaces;

    /**
     * Lazily runs the whole of init, so the first call also configures the XMPP connector, not
     * only the preferences.
     */
    public static SecurePreferences getSecurePreferences() {
        if (securePreferences == null) {
            init();
        }
        return securePreferences;
    }

    public static boolean isLoggedIn() {
        return userLoggedIn;
    }

    /**
     * Holds the same class lock as initUserPreferences so a reset cannot interleave with a
     * rebuild; the next getUserPreferences call reopens the store.
     */
    public static synchronized void releaseUserPreferences() {
        if (userPreferences != null) {
            userPreferences = null;
        }
    }

    /**
     * Double-checked locking on the volatile field; never returns null, because an empty VCard is
     * created as a placeholder when none is set.
     */
    public static VCard getCurrentUser() {
        VCard result = currentUser;
        if (result == null) {
            synchronized (AnsaApplication.class) {
                result = currentUser;
                if (result == null) {
                    result = new VCard();
                    currentUser = result;
                }
            }
        }
        return result;
    }

    /**
     * Null is accepted; the next getCurrentUser call then replaces it with an empty VCard.
     */
    public static void setCurrentUser(VCard user) {
        synchronized (AnsaApplication.class) {
            currentUser = user;
        }
    }

    /**
     * Safe to call more than once: an existing preferences object and stored resource id are
     * reused.
     */
    public static synchronized void init() {

        if (securePreferences == null) {
            securePreferences = new SecurePreferences(getInstance());
        }

        // The resource is a random UUID stored once per install, so the XMPP resource stays the
        // same across restarts.
        if (!securePreferences.contains("resource")) {
            securePreferences.edit()
                    .putString("resource", UUID.randomUUID().toString())
                    .commit();
        }

        securePreferences.edit().putBoolean("push_key", true);

        XmppConnector.init(Constants.XMPP_SERVER, Constants.XMPP_PORT,
                securePreferences.getString("resource", null), "out.chat.example");
        // An IllegalArgumentException from constructing UsersDAO is swallowed so that init still
        // reaches IS_INITED.
        try {
            new UsersDAO();
        } catch (IllegalArgumentException e) {
        }

        IS_INITED = true;
    }

    /**
     * A null or empty name falls back to the "user" key of the global preferences; the "+ \"\""
     * makes Crashlytics record a null name as the text "null".
     */
    public static synchronized void initUserPreferences(String username) {
        username = !TextUtils.isEmpty(username)
                ? username
                : getSecurePreferences().getString("user", null);
        lastUsername = username;
        Crashlytics.setString("lastUsername", lastUsername + "");
        Log.i(AnsaApplication.class.getSimpleName(), "username: " + username);
        // Each username gets its own SecurePreferences store, so per-user settings never mix.
        userPreferences = new SecurePreferences(getInstance(), username);

        // status_key true means online, and a missing key defaults to online, so offlineStatus is
        // false. The state is forced and no presence is sent.
        boolean offlineStatus = !userPreferences.getBoolean("status_key", true);
        setGlobalOfflineState(offlineStatus, true, false);
    }

    /**
     * If the name was never set, initUserPreferences falls back to the saved "user" key.
     */
    public static SharedPreferences getUserPreferences() {
        if (userPreferences == null) {
            initUserPreferences(lastUsername);
        }
        return userPreferences;
    }


    /**
     * Sets user's global offline state.
     *
     * @param offline       State to be set. If second param (forced) is <b>false</b> it is combined with the user's saved status
     * @param forced        When <b>true</b> then specified offline state will be forced
     * @param sendPresence  Should a presence stanza be sent with this offline state
     * @param forcePriority Force presence stanza priority to be 1
     */
    public static void setGlobalOfflineState(boolean offline, boolean forced, boolean sendPresence, boolean forcePriority) {
        // Without a usable connection and a logged-in user, nothing changes, not even
        // Presence.IS_OFFLINE.
        if (XmppConnector.canUseConnection() && isLoggedIn()) {
            if (!forced) {
                boolean isUserStatusOnline = getUserPreferences().getBoolean("status_key", true);
                // The result is offline unless the saved status is online and the caller asked for
                // online. Example: status_key false and offline false give !(false && true) =
                // true.
                offline = !(isUserStatusOnline && !offline);
            }
            Presence.IS_OFFLINE = offline;
            if (sendPresence) {
                // The presence is built now and sent later from the listener, so it carries the
                // state as of this call.
                final Presence presence = XmppConnection.getPresence(Presence.Type.available, false);
                if (forcePriority) {
                    presence.setPriority(1);
                }
                XmppConnector.getConnection(new XmppConnector.IGetConnectionListener() {
                    @Override
                    public void onConnectionEstablished(final XmppConnection connection, final XMPPException e) {
                        // A connection failure drops the presence silently, and an
                        // IllegalStateException from sendPacket is only printed.
                        if (connection != null && e == null) {
                            try {
                                connection.sendPacket(presence);
                            } catch (IllegalStateException error) {
                                error.printStackTrace();
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Sets user's global offline state.
     *
     * @param offline      State to be set. If second param (forced) is <b>false</b> it is combined with the user's saved status
     * @param forced       When <b>true</b> then specified offline state will be forced
     * @param sendPresence Should a presence stanza be sent with this offline state
     */
    public static void setGlobalOfflineState(boolean offline, boolean forced, boolean sendPresence) {
        // Leaves the presence priority as built.
        setGlobalOfflineState(offline, forced, sendPresence, false);
    }

    /**
     * Base options that the other builders start from: a 500 ms delay, the view reset before
     * loading, and caching in memory and on disc.
     */
    public static DisplayImageOptions.Builder getImageLoaderDefaultDisplayOptionsBuilder() {
        return new DisplayImageOptions.Builder()
                .delayBeforeLoading(500)
                .resetViewBeforeLoading(true)
                .cacheInMemory(true)
                .cacheOnDisc(true);
    }

    /**
     * The memory cache is a percentage of available memory; the disc cache has no size limit and
     * lives in the temp "images" subdirectory.
     */
    public static ImageLoaderConfiguration.Builder getImageLoaderDefaultConfigurationBuilder(int availableMemoryPercent) {
        return new ImageLoaderConfiguration.Builder(getInstance())
                .memoryCacheSizePercentage(availableMemoryPercent)
                .defaultDisplayImageOptions(getImageLoaderDefaultDisplayOptionsBuilder().build())
                .discCache(new UnlimitedDiscCache(StorageHelper.getTempSubdir("images")));
    }

    public static ImageLoaderConfiguration.Builder getImageLoaderDefaultConfigurationBuilder() {
        return getImageLoaderDefaultConfigurationBuilder(42);
    }

    public static ImageLoaderConfiguration getImageLoaderDefaultConfiguration() {
        return getImageLoaderDefaultConfigurationBuilder().build();
    }

    /**
     * Round avatars do not reset the view before loading, so the previous image stays visible
     * until the new one arrives (round true gives resetViewBeforeLoading false).
     */
    public static DisplayImageOptions.Builder getImageLoaderAvatarDisplayOptionsBuilder(
            boolean round, boolean cacheImMemory, boolean cacheOnDisc) {
        return getImageLoaderDefaultDisplayOptionsBuilder()
                .resetViewBeforeLoading(!round)
                .cacheInMemory(cacheImMemory)
                .cacheOnDisc(cacheOnDisc);
    }

    /**
     * Mutates the builder passed in; round adds a RoundImageDecoder, so bitmaps are rounded when
     * decoded rather than when displayed.
     */
    public static ImageLoaderConfiguration getImageLoaderAvatarConfiguration(ImageLoaderConfiguration.Builder imageLoaderConfig,
                                                                             boolean round, boolean cacheImMemory, boolean cacheOnDisc) {
        imageLoaderConfig.defaultDisplayImageOptions(
                getImageLoaderAvatarDisplayOptionsBuilder(round, cacheImMemory, cacheOnDisc).build());
        if (round) {
            imageLoaderConfig.imageDecoder(new RoundImageDecoder(false));
        }
        return imageLoaderConfig.build();
    }

    /**
     * Uses the round loader with the caller's options unchanged.
     */
    public static void displayAvatarRound(String uri, ImageView view, DisplayImageOptions options) {
        ImageLoaderAvatarRound.INSTANCE.displayImage(uri, view, options);
    }

    /**
     * This overload uses the square loader and rounds at display time with roundedDisplayer, which
     * onCreate creates.
     */
    public static void displayAvatarRound(String uri, ImageView view) {
        ImageLoaderAvatarSquare.INSTANCE.displayImage(uri, view,
                getImageLoaderDefaultDisplayOptionsBuilder()
                        .resetViewBeforeLoading(true)
                        .displayer(roundedDisplayer)
                        .build());
    }

    /**
     * Clears cached entries for the current user's avatar URL, reloads it at 96x96, puts the
     * result in the memory cache under its URI, and then sends the local "avatarUpdated"
     * broadcast.
     */
    public void updateUserAvatar() {
        final String avatarUrl = Helper.getAvatarApi(Helper.getShortJid(Helper.getCurrentUserJid()));
        ImageUtils.clearImagesCache(ImageLoaderAvatarSquare.INSTANCE, avatarUrl);
        ImageSize targetSize = new ImageSize(96, 96);
        ImageLoaderAvatarSquare.INSTANCE.loadImage(avatarUrl, targetSize,
                getImageLoaderDefaultDisplayOptionsBuilder().build(), new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        super.onLoadingComplete(imageUri, view, loadedImage);
                        ImageLoaderAvatarSquare.INSTANCE.getMemoryCache().put(imageUri, loadedImage);
                        Log.d("Avatar", "notify Avatar Updated");
                        LocalBroadcastManager.getInstance(AnsaApplication.this)
                                .sendBroadcast(new Intent("avatarUpdated"));
                    }
                });
    }

    /**
     * Checks only the square loader's memory cache, not its disc cache.
     */
    public boolean isUserAvatarInCache() {
        return ImageLoaderAvatarSquare.INSTANCE.getMemoryCache()
                .get(Helper.getAvatarApi(Helper.getShortJid(Helper.getCurrentUserJid()))) != null;
    }

    /**
     * Id 1 is the round loader and 2 is the square one. Any other id throws an Error, which a
     * catch of Exception does not catch.
     */
    public static ImageLoader getImageLoader(final int instanceId) {
        ImageLoader loader = null;
        switch (instanceId) {
            case 1:
                loader = ImageLoaderAvatarRound.INSTANCE;
                break;
            case 2:
                loader = ImageLoaderAvatarSquare.INSTANCE;
                break;
            default:
                throw new Error(String.format("Unrecognized instance ID! (%d)", instanceId));
        }
        return loader;
    }

    public static String getAvatarUriFor(String jid) {
        jid = Helper.getShortJid(jid, true);
        return Helper.getAvatarApi(jid);
    }

    public static Locale getCurrentLocale() {
        return currentLocale;
    }

    public static void setCurrentLocale(Locale currentLocale) {
        AnsaApplication.currentLocale = currentLocale;
    }

    /**
     * The default handler is installed before super.onCreate, so a crash during startup also
     * reaches ExceptionHandler.
     */
    @Override
    public void onCreate() {
        Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler());
        super.onCreate();


        currentLocale = getResources().getConfiguration().locale;
        startService(new Intent(this, ContactsChangeWatcherService.class));

        // Published under the class lock that getInstance uses for its second check.
        synchronized (AnsaApplication.class) {
            instance = this;
        }

        LetterImageView.init(this, R.color.grey, 1, 12);
        typefaces = new HashMap<String, Typeface>();

        // The global ImageLoader singleton gets the library's default config; the avatar loaders
        // are separate instances with their own configs.
        ImageLoaderConfiguration config = ImageLoaderConfiguration.createDefault(this);
        ImageLoader.getInstance().init(config);

        IntentFilter foreground = new IntentFilter(AppFocusService.ACTION_FOREGROUND_APPLICATION);
        LocalBroadcastManager.getInstance(this).registerReceiver(new ForegroundStateReceiver(), foreground);

        EncryptionHelper.init();

        IntentFilter screenFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        screenFilter.addAction(Intent.ACTION_SCREEN_OFF);
        // Screen on and off intents are delivered only to receivers registered at runtime, so this
        // cannot live in the manifest.
        registerReceiver(new ScreenStateReceiver(), screenFilter);

        roundedDisplayer = new RoundedBitmapDisplayer();
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        stopService(new Intent(this, ContactsChangeWatcherService.class));
    }

    /**
     * Throws an Error, not an exception, when called before onCreate has set the instance, for
     * example from code that runs during class loading.
     */
    public static AnsaApplication getInstance() {
        AnsaApplication result = instance;
        if (result == null) {
            synchronized (AnsaApplication.class) {
                result = instance;
                if (result == null)
                    throw new Error("getInstance() call prior application's onCreate() pass!");
            }
        }
        return result;
    }

    /**
     * Logging in clears IS_REMOVING_ACCOUNT; logging out leaves it unchanged.
     */
    public static void setUserLoggedIn(boolean loggedIn) {
        userLoggedIn = loggedIn;
        if (loggedIn) {
            IS_REMOVING_ACCOUNT = false;
        }
    }

    static {
        // Runs when the class loads, before onCreate, so Smack picks up the debugger class and
        // flags before any connection is made.
        System.setProperty("smack.debuggerClass", AndroidDebugger.class.getName());
        // Neither substring occurs in "release", so this evaluates to false.
        XMPPConnection.DEBUG_ENABLED = "release".contains("debug") || "release".contains("dev");
        Presence.PRESENCE_VERSION = "2.13";
    }

    /**
     * Holder class: INSTANCE is built on first access, which must come after onCreate because the
     * builder calls getInstance. The round loader uses 42 percent of memory for its cache size, a
     * rounding decoder, and no memory or disc caching by default.
     */
    private static final class ImageLoaderAvatarRound {
        public static final ImageLoader INSTANCE = new ImageLoaderWrapper(42, true, false, false);
    }

    private static final class ImageLoaderAvatarSquare {
        /**
         * The square loader uses an 18 percent memory cache, no rounding decoder, and caches in
         * memory and on disc.
         */
        public static final ImageLoader INSTANCE = new ImageLoaderWrapper(18, false, true, true);
    }

    /**
     * Subclassing ImageLoader lets each holder own a separate loader instead of the library
     * singleton; the constructor calls init with the avatar config.
     */
    private static class ImageLoaderWrapper extends ImageLoader {

        @SuppressWarnings("deprecation")
        public ImageLoaderWrapper(int inMemoryPercentage, boolean useRounding, boolean cacheImMemory, boolean cacheOnDisc) {
            init(getImageLoaderAvatarConfiguration(getImageLoaderDefaultConfigurationBuilder(inMemoryPercentage),
                    useRounding, cacheImMemory, cacheOnDisc));
        }
    }

    /**
     * Returns null (no sound) in silence mode, or when the app is in the foreground and
     * in_app_sounds is off. Example: foreground with in_app_sounds false gives null, while
     * background gives the user's tone.
     */
    public static Uri getNotificationSound() {
        boolean mIsAppForeground = AppFocusService.isForeground();
        boolean silenceMode = getUserPreferences().getBoolean("silence", false);
        return !silenceMode && ((getUserPreferences().getBoolean("in_app_sounds", true) ||
                !mIsAppForeground)) ? NotificationsHelper.getNotificationToneUri(NotificationTonesDAO.getUserNotificationTone()) : null;
    }


    /**
     * Vibration is off by default. It needs "vibration" true, no silence mode, no account removal
     * in progress, and either the app in the background or in_app_vibration true.
     */
    public static boolean shouldVibrate() {

        boolean mIsAppForeground = AppFocusService.isForeground();
        boolean silenceMode = getUserPreferences().getBoolean("silence", false);

        return
                !IS_REMOVING_ACCOUNT
                        &&
                        (!silenceMode)
                        &&
                        (getUserPreferences().getBoolean("vibration", false) &&
                                (!mIsAppForeground || getUserPreferences().getBoolean("in_app_vibration", false)));
    }

    /**
     * Sets the conversation id on every call, including the null that unregistering passes.
     */
    private ScreenshotContentObserver getScreenshotContentObserverInstance(String cid) {
        ScreenshotContentObserver result = screenshotContentObserverInstance;
        if (result == null) {
            synchronized (ScreenshotContentObserver.class) {
                result = screenshotContentObserverInstance;
                if (result == null) {
                    final Context context = AnsaApplication.getInstance();
                    result = new ScreenshotContentObserver(context, new ScreenshotHandler(context, Looper.getMainLooper()));
                    screenshotContentObserverInstance = result;
                }
            }
        }
        return result.setCurrentConversationId(cid);
    }

    /**
     * A pending delayed unregister plus an observer already registered for this id means it is
     * still attached, so only the flag is cleared. Otherwise the observer is registered, with
     * descendant URIs included.
     */
    private void screenshotContentObserverRegister(String cid) {
        if (!shouldUnregister || !screenshotContentObserverInstance.isRegistered(cid)) {
            ScreenshotContentObserver timestampBasedObserver = getScreenshotContentObserverInstance(cid);
            getContentResolver().registerContentObserver(timestampBasedObserver.getRegisteredUri(), true, timestampBasedObserver);
        }
        shouldUnregister = false;
    }

    public static void registerScreenshotContentObserver(String cid) {
        getInstance().screenshotContentObserverRegister(cid);
    }

    private void screenshotContentObserverUnregister() {
        ScreenshotContentObserver timestampBasedObserver = getScreenshotContentObserverInstance(null);
        getContentResolver().unregisterContentObserver(timestampBasedObserver);
    }

    private boolean shouldUnregister;

    /**
     * Unregistering waits 2000 ms on the main handler. A register within that window clears the
     * flag, so the runnable does nothing and the observer survives a quick switch between
     * conversations.
     */
    public void screenshotContentObserverUnregisterWithDelay() {
        shouldUnregister = true;
        ThreadSafeHelper.getMainHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (shouldUnregister) {
                    screenshotContentObserverUnregister();
                    shouldUnregister = false;
                }
            }
        }, 2000);
    }

    /**
     * Set by callers; lastTopActivity changes only through setLastTopActivity.
     */
    private Class currentTopActivity;

    private Class lastTopActivity;


    public Class getCurrentTopActivity() {
        return currentTopActivity;
    }

    public Class getLastTopActivity() {
        return lastTopActivity;
    }

    public void setCurrentTopActivity(Class currentTopActivity) {
        this.currentTopActivity = currentTopActivity;

    }

    /**
     * A null current activity leaves the last one unchanged.
     */
    public void setLastTopActivity() {

        if (currentTopActivity != null) {
            this.lastTopActivity = currentTopActivity;
        }

    }


    /**
     * Builds a market: scheme URI from this app's package name.
     */
    public Uri getGooglePlayApplicationUri(boolean withHttpProtocol) {

        if (withHttpProtocol) {
            return Uri.parse("market://details?id=" + getPackageName());
        } else {
            return Uri.parse("market://details?id=" + getPackageName());
        }
    }
}

/*
 * Runs countdown timers for expiring text messages and deletes each message when its time is up.
 * Callers use start, which sends only messages with a positive expire value that are not video or
 * audio to the service as intent extras. onStartCommand loads the message through the DAO, or
 * rebuilds it from those extras, and schedules two tasks on a shared executor, keyed by the hash
 * of the packet ID: a ticker that runs once per second and a one-shot deletion task. The ticker
 * lowers a countdown held in timerListeners and passes each new value to the registered listeners.
 * Either task can delete the message through AnsaService and then remove the hash from all three
 * static maps, which are read and changed under the OTRService class lock.
 */
package com.selvovia.messenger.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.Process;
import android.util.Log;
import android.util.SparseArray;

import com.selvovia.messenger.AnsaApplication;
import com.selvovia.messenger.database.DAO.MessagesDAO;
import com.selvovia.messenger.interfaces.IAsyncTransactionListener;
import com.selvovia.messenger.utils.misc.AnsaService;
import com.selvovia.messenger.utils.misc.Helper;
import com.selvovia.messenger.utils.threading.PriorityRunnable;
import com.selvovia.messenger.utils.threading.ThreadSafeHelper;
import com.crashlytics.android.Crashlytics;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.packet.Message;

public class OTRService extends Service {
    /**
     * Per-second ticker futures, keyed by the hash code of the message packet ID.
     */
    private static final SparseArray<ScheduledFuture> runnableHandlers = new SparseArray<>();
    /**
     * One-shot deletion futures, keyed the same way as runnableHandlers.
     */
    private static final SparseArray<ScheduledFuture> globalHandlers = new SparseArray<>();
    /**
     * Countdown state per packet ID hash: the remaining seconds plus the listeners to notify.
     */
    private static final SparseArray<TimerChangedListenerHolder> timerListeners =
            new SparseArray<>();

    /**
     * Only the fields the service needs travel as extras, and onStartCommand rebuilds the message
     * from them if the DAO lookup returns nothing. When a message is rejected, only the first
     * reason that matches is logged, so an audio message with no timer logs only "message without
     * timer".
     */
    public static void start(Context context, String jid, Message message) {
        if (message != null && message.getExpire() > 0 && !message.isVideo() && !message.isAudio()) {
            Intent intent = new Intent(context, OTRService.class);
            intent.putExtra("jid_user", Helper.getShortJid(jid, true));
            intent.putExtra("message_id_key", message.getPacketID());
            intent.putExtra("message_from_key", message.getFrom());
            intent.putExtra("message_to_key", message.getTo());
            intent.putExtra("message_type_key", message.getMessageType());
            intent.putExtra("message_expire_key", message.getExpire());
            context.startService(intent);
        } else {
            Log.e("OTR", "timer not started: " +
                    (message == null ? "unknown" : message.getPacketID()));
            if (message == null) {
                Log.e("OTR", "message is null");
            } else if (message.getExpire() <= 0) {
                Log.e("OTR", "message without timer");
            } else if (message.isVideo()) {
                Log.e("OTR", "message is video");
            } else if (message.isAudio()){
                Log.e("OTR", "message is audio");
            }
        }
    }

    /**
     * Registers a listener under a packet ID hash. If no holder exists yet, one is created with
     * message.getExpireTime(), and getRunnable later keeps that holder instead of replacing it. A
     * new listener gets the current value at once, on the caller's thread while the class lock is
     * held. Adding the same listener again does nothing and sends no callback.
     */
    public static void putTimerListener(int hash, ITimerChangedListener listener,
                                        Message message) {
        if (listener == null || message == null) {
            return;
        }
        synchronized (OTRService.class) {
            TimerChangedListenerHolder listeners = timerListeners.get(hash);
            if (listeners == null) {
                listeners = new TimerChangedListenerHolder(message.getExpireTime());
            }
            if (!listeners.listeners.contains(listener)) {
                listeners.listeners.add(listener);
                listener.onTimerChanged(hash, listeners.currentValue);
                Log.i(TAG, "added listener: " + listener.hashCode() + ", cur value: " +
                        listeners.currentValue);
            }
            timerListeners.put(hash, listeners);
        }
    }

    /**
     * Removes the listener from each holder in turn.
     */
    public static void deleteTimerListener(ITimerChangedListener listener) {
        if (listener == null) {
            return;
        }
        synchronized (OTRService.class) {
            for (int i = 0; i < timerListeners.size(); i++) {
                int key = timerListeners.keyAt(i);
                TimerChangedListenerHolder listeners = timerListeners.get(key);
                if (listeners == null) {
                    Log.i(TAG, "no listeners for hash " + listener.hashCode());
                    break;
                } else {
                    Log.i(TAG, "removed (" + listener.hashCode() + "): "
                            + listeners.listeners.remove(listener));
                    // Putting the same holder back under a key that already exists leaves the
                    // array size and key order unchanged, so index i stays valid for the loop.
                    timerListeners.put(key, listeners);
                }
            }
        }
    }

    public interface ITimerChangedListener {
        /**
         * Receives the packet ID hash and the remaining seconds.
         */
        void onTimerChanged(int hash, int timer);
    }

    /**
     * Stays null if the MessagesDAO constructor throws IllegalArgumentException; onStartCommand
     * tries once more before it gives up.
     */
    private MessagesDAO mDao;

    private void tryGetDao() {
        try {
            mDao = new MessagesDAO();
        } catch (IllegalArgumentException e) {
            Crashlytics.logException(e);
        }
    }

    /**
     * currentValue holds the remaining seconds. setCurrentValue stores the new value first, then
     * calls each non-null listener in list order.
     */
    public static class TimerChangedListenerHolder {
        List<ITimerChangedListener> listeners = new ArrayList<>();
        public TimerChangedListenerHolder(int cur) {
            this.currentValue = cur;
        }
        int currentValue = 0;
        public void setCurrentValue(int hash, int val) {
            currentValue = val;
            for (ITimerChangedListener listener : listeners) {
                if (listener != null) {
                    Log.i(OTRService.class.getSimpleName(),
                            "setting cur value: " + listener.hashCode() +
                                    ", value: " + val
                    );
                    listener.onTimerChanged(hash, val);
                }
            }
        }
    }

    @Override
    public void onCreate() {
        // The DAO is created before super.onCreate so it is ready for the first onStartCommand.
        tryGetDao();
        super.onCreate();
    }

    private static final String TAG = OTRService.class.getSimpleName();

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent schedules nothing but still returns START_STICKY.
        if (intent != null) {
            Helper.printBundle(TAG,intent.getExtras());
            final String jid = intent.getStringExtra("jid_user");
            final String messageId = intent.getStringExtra("message_id_key");
            final String messageFrom = intent.getStringExtra("message_from_key");
            final String messageTo = intent.getStringExtra("message_to_key");
            final String messageType = intent.getStringExtra("message_type_key");
            // A missing expire extra becomes 0, and it is used only if the message has to be
            // rebuilt.
            final int expire = intent.getIntExtra("message_expire_key", 0);

            // When Helper.isMyObject accepts the sender, the recipient's short jid becomes the
            // conversation ID; otherwise the sender's does.
            final String conversationId = Helper.isMyObject(messageFrom) ?
                    Helper.getShortJid(messageTo) : Helper.getShortJid(messageFrom);

            if (mDao == null) {
                tryGetDao();

                if (mDao == null) {
                    // If the DAO still can't be built, no timer is started for this message.
                    return START_STICKY;
                }
            }

            // Scheduling happens in the callback, so it runs only after the lookup completes.
            mDao.getMessageAsync(messageId, new IAsyncTransactionListener<Message>() {
                @Override
                public void onTransactionComplete(Message message) {
                    // A message missing from the database is rebuilt from the extras so that its
                    // timer can still run.
                    if (message == null) {
                        message = new Message();
                        message.setPacketID(messageId);
                        message.setFrom(messageFrom);
                        message.setTo(messageTo);
                        message.setMessageType(messageType);
                        message.setConversationId(conversationId);
                        message.setExpire(expire);
                    }

                    synchronized (OTRService.class) {

                        // This hash is the key in all three maps, so two packet IDs with equal
                        // hash codes share one entry.
                        final int hash = message.getPacketID().hashCode();
                        ScheduledFuture future = OTRService.runnableHandlers.get(hash, null);
                        // A new ticker is created only if none is registered or the old one has
                        // finished or been cancelled, so a second start for the same message does
                        // not count down twice. The first tick comes one second after scheduling.
                        if (future == null || future.isCancelled() || future.isDone()) {
                            future = ThreadSafeHelper.SCHEDULED_EXECUTOR.scheduleAtFixedRate(
                                    getExpireRunnable(jid, message),
                                    1, 1, TimeUnit.SECONDS
                            );
                            OTRService.runnableHandlers.append(hash, future);
                            Log.e("OTR", "timer per second set up: " + message.getPacketID());
                        } else {
                            Log.e("OTR", "another timer per second found: " +
                                    message.getPacketID());
                        }

                        future = OTRService.globalHandlers.get(hash, null);
                        if (future == null || future.isCancelled() || future.isDone()) {
                            // getRunnable runs before scheduling and creates the countdown holder
                            // if there is none. The ticker scheduled above can't run first,
                            // because its first tick is a second away and needs the class lock
                            // held here. Example: with getExpireTime() of 30, ticks 1 to 30 set 29
                            // down to 0, and this task fires at about 30 seconds.
                            future = ThreadSafeHelper.SCHEDULED_EXECUTOR.schedule(
                                    getRunnable(jid, message),
                                    message.getExpireTime(),
                                    TimeUnit.SECONDS
                            );
                            OTRService.globalHandlers.append(hash, future);
                            Log.e("OTR", "global timer set up: " +
                                    message.getPacketID());
                        } else {
                            Log.e("OTR", "another global timer found: " +
                                    message.getPacketID());
                        }
                    }
                }
            });
        }
        return START_STICKY;
    }

    /**
     * Creates the one-shot deletion task and, as a side effect, sets up the countdown holder for
     * this hash.
     */
    private Runnable getRunnable(final String jid, final Message message) {
        final int hash = message.getPacketID().hashCode();
        // An existing holder, for example one made by putTimerListener, keeps its current value.
        if (OTRService.timerListeners.get(hash, null) == null) {
            OTRService.timerListeners.put(hash, new TimerChangedListenerHolder(
                    message.getExpireTime()));
        }
        return new PriorityRunnable() {
            @Override
            public void runImpl() {
                // The delete request is sent before the lock is taken, whether or not a holder
                // still exists.
                deleteMessage(jid, message);

                synchronized (OTRService.class) {
                    TimerChangedListenerHolder holder = OTRService.timerListeners.get(hash, null);

                    if (holder != null) {
                        ScheduledFuture ticker = OTRService.runnableHandlers.get(hash, null);
                        if (ticker != null) {
                            // cancel(false) does not interrupt a tick already running; such a tick
                            // waits for the lock and then finds no holder and returns.
                            ticker.cancel(false);
                        }
                        OTRService.globalHandlers.delete(hash);
                        OTRService.runnableHandlers.delete(hash);
                        OTRService.timerListeners.delete(hash);
                    }
                }
            }
        };
    }

    // Counts the remaining time down once per second and deletes the message when it runs out.
    private Runnable getExpireRunnable(final String jid, final Message message) {
        return new PriorityRunnable(Process.THREAD_PRIORITY_DISPLAY) {
            @Override
            public void runImpl() {
                synchronized (OTRService.class) {
                    final int hash = message.getPacketID().hashCode();

                    TimerChangedListenerHolder listeners = OTRService.timerListeners.get(hash, null);
                    if (listeners == null) {
                        return;
                    }
                    // Example: from 2, the next ticks give 1 and then 0, and the tick after that
                    // computes -1 and goes to the else branch.
                    final int val = listeners.currentValue - 1;
                    if (val >= 0) {
                        listeners.setCurrentValue(hash, val);
                    } else {
                        ScheduledFuture runnable = OTRService.runnableHandlers.get(hash, null);
                        if (runnable != null) {
                            // The ticker cancels its own future, which ends the repeating
                            // schedule.
                            runnable.cancel(true);
                        }

                        OTRService.globalHandlers.delete(hash);
                        OTRService.runnableHandlers.delete(hash);
                        OTRService.timerListeners.delete(hash);

                        deleteMessage(jid, message);
                    }
                }
            }
        };
    }

    /**
     * Sends a delete request for the message to AnsaService, carrying the same identity fields
     * that start puts in its extras.
     */
    public static void deleteMessage(final String jid, final Message message) {
        final Intent deleteMessageIntent = new Intent(AnsaApplication.getInstance(), AnsaService.class);
        deleteMessageIntent.putExtra("action_key", "com.selvovia.messenger.ACTION_DELETE_MESSAGE");
        deleteMessageIntent.putExtra("message_id_key", message.getPacketID());
        deleteMessageIntent.putExtra("jid_user", jid);
        deleteMessageIntent.putExtra("message_from_key", message.getFrom());
        deleteMessageIntent.putExtra("message_to_key", message.getTo());
        deleteMessageIntent.putExtra("message_type_key", message.getMessageType());
        AnsaService.start(-1, deleteMessageIntent);
    }

    /**
     * A plain Binder with no methods of its own, returned to any client that binds.
     */
    private final IBinder mBinder = new Binder();

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Gives the remaining seconds if a countdown exists and is above 0, otherwise the time the
     * caller passed in. Example: a holder at 12 gives 12, while a holder at 0 or no holder returns
     * time unchanged.
     */
    public static int getCurrentTime(int hash, int time) {
        synchronized (OTRService.class) {
            TimerChangedListenerHolder listeners = OTRService.timerListeners.get(hash, null);

            if (listeners != null && listeners.currentValue > 0) {
                time = listeners.currentValue;
            }
        }
        return time;
    }
}

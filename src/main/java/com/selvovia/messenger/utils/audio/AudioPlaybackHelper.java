/*
 * Plays voice messages one at a time through a single MediaPlayer, and remembers each message's
 * last position and length in a map keyed by packet ID. Both play and seekTo go through
 * checkAndPlay. It either resumes or seeks the current message, or pauses it and switches to
 * another message on a newly built player. startPlaying prepares the player asynchronously, seeks,
 * pauses other music and starts a 100 ms timer that drives the view's progress. Stopping,
 * completion, errors and switching all end in onPlaybackStop, which detaches the view and message.
 */
package com.selvovia.messenger.utils.audio;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.CountDownTimer;
import android.widget.Toast;

import com.selvovia.messenger.AnsaApplication;
import com.selvovia.messenger.R;
import com.selvovia.messenger.database.DAO.MessagesDAO;
import com.selvovia.messenger.services.OTRService;
import com.selvovia.messenger.ui.widgets.MultimediaView;
import com.selvovia.messenger.utils.misc.AnsaService;
import com.selvovia.messenger.utils.misc.Helper;
import com.selvovia.messenger.utils.misc.StorageHelper;
import com.selvovia.messenger.utils.threading.ThreadSafeHelper;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import org.jivesoftware.smack.packet.Message;

public class AudioPlaybackHelper
        implements MediaPlayer.OnErrorListener, MultimediaView.AudioPlayback {

    private MediaPlayer mPlayer;

    private MultimediaView multimediaView;
    private Message message;

    /**
     * Keyed by packet ID and holding milliseconds; 0 and 100 are stored as the position and length
     * while the real duration is unknown.
     */
    private final HashMap<String, AudioInfo> positions = new HashMap<>();
    /**
     * True only while this helper has paused other music and still owes it a resume broadcast.
     */
    private boolean needStartAudio = false;

    /**
     * With Long.MAX_VALUE as the length, the timer in practice never finishes, so it ticks every
     * 100 ms until cancel() is called; that is why onFinish is empty.
     */
    private final CountDownTimer timer = new CountDownTimer(Long.MAX_VALUE, 100) {
        @Override
        public void onTick(long millisUntilFinished) {
            if (multimediaView != null && mPlayer != null) {
                // Playback has ended or paused, so ticking stops. The view is reset only if it
                // still shows this message, and position 0 is stored so that the next play starts
                // from the beginning.
                if (!mPlayer.isPlaying()) {
                    cancel();
                    if (null!=message && message.equals(multimediaView.getMessage())) {
                        multimediaView.resetPlaybackState();
                        updateOrAddPosition(message, 0, isForMessage(message) ? mPlayer.getDuration() : 100);
                    }
                } else if (message != null && message.equals(multimediaView.getMessage())) {
                    multimediaView.onProgressChanged(mPlayer.getCurrentPosition());
                }
            } else {
                cancel();
            }
        }

        @Override
        public void onFinish() {

        }
    };

    /**
     * May be null; it is told about errors only after this helper has done its own cleanup.
     */
    private MediaPlayer.OnErrorListener onErrorListener;

    public AudioPlaybackHelper(MediaPlayer.OnErrorListener onErrorListener) {
        this.onErrorListener = onErrorListener;
    }

    @Override
    public void play(MultimediaView multimedia, Message message, long position) {
        // Starts from the position stored in positions for the message; seekTo is the path that
        // updates that position before playing.
        checkAndPlay(multimedia, message);
    }

    /**
     * Stops, resets and releases the player, then clears the reference, so that the next
     * initPlayer builds a new instance.
     */
    private void resetPlayer() {
        if (mPlayer != null) {
            mPlayer.stop();
            mPlayer.reset();
            mPlayer.release();
            mPlayer = null;
        }
    }

    /**
     * Only unread messages sent by someone else are marked read, saved asynchronously and
     * announced to clients.
     */
    private void checkReadStatus(Message message) {
        if (!message.isRead() && !Helper.isMyObject(message.getFrom())) {
            message.setRead(true);
            message.setStatus(Message.Status.READ);
            new MessagesDAO().updateMessageAsync(message, false, null);
            AnsaService.notifyClients(9, message);
        }
    }

    /**
     * Expects the player built by initPlayer and not yet used, because a MediaPlayer accepts a
     * data source only in its idle state.
     */
    private void startPlaying(File audioFile, final MultimediaView multimediaView, final long position) {
        assert mPlayer != null;
        try {
            // Turns any literal "%2B" in the path into "+" before the player opens the file.
            mPlayer.setDataSource(audioFile.getAbsolutePath().replace("%2B", "+"));
            mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    // The view is attached only once the player is prepared, so ticks and
                    // onPlaybackStop act on it only from this point.
                    AudioPlaybackHelper.this.multimediaView = multimediaView;
                    multimediaView.setIsPlaying(true);
                    if (multimediaView.getMaxProgress() != mp.getDuration()) {
                        multimediaView.setMaxProgress(mp.getDuration());
                    }
                    if (multimediaView.getCurrentProgress() != position) {
                        multimediaView.onProgressChanged(position);
                    }
                    int localPosition = (int)position;
                    // A position past the track length is read as a share of Integer.MAX_VALUE.
                    // For example, with a 60000 ms track and a position of Integer.MAX_VALUE / 2,
                    // the share is 0.5 and playback seeks to 30000. A position equal to
                    // Integer.MAX_VALUE gives a share of 1 and is left as it is.
                    if(position > mp.getDuration()){
                        // position beyond the track length is treated as a fraction of Integer.MAX_VALUE
                        double percentage = 1.0 * position / Integer.MAX_VALUE;
                        if(percentage < 1)
                            localPosition = (int) (mp.getDuration() * percentage);
                    }
                    if (AudioPlaybackHelper.this.message != null) {
                        AudioInfo audioInfo = positions.get(AudioPlaybackHelper.this.message.getPacketID());
                        if (audioInfo != null) {
                            audioInfo.totalLength = mp.getDuration();
                            audioInfo.currentPosition = localPosition;
                        } else {
                            // A new entry records the player's position before the seek below
                            // runs.
                            positions.put(AudioPlaybackHelper.this.message.getPacketID(), new AudioInfo(mp.getCurrentPosition(), mp.getDuration()));
                        }
                    }
                    mp.seekTo(localPosition);
                    AudioManager am = (AudioManager) AnsaApplication.getInstance().getSystemService(Context.AUDIO_SERVICE);
                    // Other music that is playing is paused and flagged, so that pause or
                    // onPlaybackStop can resume it later.
                    if (am.isMusicActive()) {
                        needStartAudio = true;
                        Intent i1 = new Intent("com.android.music.musicservicecommand");
                        i1.putExtra("command", "pause");
                        AnsaApplication.getInstance().sendBroadcast(i1);
                    }
                    mp.start();
                    // The timer starts after start(), so its first tick sees the player as playing
                    // and does not cancel at once.
                    timer.start();
                    checkReadStatus(AudioPlaybackHelper.this.message);
                }
            });
            mPlayer.prepareAsync();
        } catch (IOException e) {
            e.printStackTrace();
            mPlayer.release();
            mPlayer = null;
            AudioPlaybackHelper.this.multimediaView = multimediaView;
            ThreadSafeHelper.broadcastToast(R.string.failed_to_play, Toast.LENGTH_SHORT);
            onPlaybackStop(true);
        }
    }

    /**
     * Also runs onPlaybackStop(false, false), which keeps the view's progress but clears the
     * message; an expiring message received from someone else is deleted at this point too.
     */
    public void pause() {
        pause(multimediaView);
        onPlaybackStop(false, false);
    }

    @Override
    public void pause(MultimediaView multimedia) {
        // The timer is cancelled first, so no tick reads the player while it is pausing.
        timer.cancel();
        if (mPlayer != null) {
            if (mPlayer.isPlaying()) {
                if (needStartAudio) {
                    needStartAudio = false;
                    Intent i1 = new Intent("com.android.music.musicservicecommand");
                    i1.putExtra("command", "play");
                    AnsaApplication.getInstance().sendBroadcast(i1);
                }
                mPlayer.pause();
            }
            if (message != null) {
                updateOrAddPosition(message, mPlayer.getCurrentPosition(), mPlayer.getDuration());
            }
        }else if (message != null) {
            // With no player, the message falls back to the 0-of-100 placeholder.
            updateOrAddPosition(message, 0, 100);
        }
    }

    @Override
    public void seekTo(MultimediaView multimedia, Message message, long position) {
        // The new position is stored before checkAndPlay reads it. The live duration is used only
        // when the player belongs to this message; otherwise the placeholder 100 is stored.
        updateOrAddPosition(message, position, isForMessage(message) && mPlayer != null ? mPlayer.getDuration() : 100);
        checkAndPlay(multimedia, message);
    }

    private void checkAndPlay(MultimediaView multimedia, Message message) {
        // The audio file is named by the packet ID inside the conversation's audio directory.
        File audioFile = new File(StorageHelper.getAudiosDirForConversation(message.getConversationId()) + "/" + message.getPacketID());
        try {
            if (message.equals(this.message)) {
                boolean playerInited = false;
                if (mPlayer == null) {
                    initPlayer();
                    playerInited = true;
                }
                AudioInfo audioInfo = positions.get(message.getPacketID());
                int position;
                if (audioInfo == null) {
                    position = 0;
                } else {
                    position = (int)audioInfo.currentPosition;
                }
                if (!mPlayer.isPlaying()) {
                    // A player that existed but is not playing is rebuilt, because startPlaying
                    // must set the data source on a fresh instance.
                    if (!playerInited) {
                        resetPlayer();
                        initPlayer();
                    }
                    startPlaying(audioFile, multimedia, position);
                } else {
                    mPlayer.seekTo(position);
                }
            } else {
                // Switching messages: pause saves the old message's position, and onPlaybackStop
                // detaches the old view and message before the new message is taken over.
                pause(multimediaView);
                onPlaybackStop(false, false);
                this.message = message;
                if (!positions.containsKey(message.getPacketID()))
                    positions.put(message.getPacketID(), new AudioInfo(0, 100));
                resetPlayer();
                initPlayer();
                // New messages begin at the stored position, or at 0 with the placeholder length.
                startPlaying(audioFile, multimedia, positions.get(message.getPacketID()).currentPosition);
            }
        } catch (UnsatisfiedLinkError | ExceptionInInitializerError | NoClassDefFoundError e) {
            ThreadSafeHelper.broadcastToast(R.string.failed_to_play, Toast.LENGTH_SHORT);
            onPlaybackStop(true);
        }
    }

    private void initPlayer() throws UnsatisfiedLinkError, ExceptionInInitializerError {
        mPlayer = new MediaPlayer();
        // On completion the position goes back to 0, so the next play starts again from the start.
        mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (message != null) {
                    updateOrAddPosition(message, 0, mPlayer.getDuration());
                }
                onPlaybackStop(false);
            }
        });
        mPlayer.setOnErrorListener(this);
    }

    private void onPlaybackStop(boolean playerCrashed) {
        onPlaybackStop(playerCrashed, true);
    }
    /**
     * With resetPlaybackState false, the view only shows that it is not playing and keeps its
     * progress. Either way the view and message are cleared, so later calls start from a clean
     * state.
     */
    private void onPlaybackStop(boolean playerCrashed, boolean resetPlaybackState) {
        if (multimediaView != null) {
            if (resetPlaybackState)
                multimediaView.resetPlaybackState();
            else
                multimediaView.setIsPlaying(false);
            multimediaView = null;
        }
        if (message != null) {
            // A failed playback marks the message as ERROR, saves the status and notifies clients.
            // Otherwise a received message with an expiry is deleted once it has been listened to.
            if (playerCrashed) {
                message.setStatus(Message.Status.ERROR);
                new MessagesDAO().updateMessageStatusAsync(message, null);
                AnsaService.notifyClients(45, message);
            }else if (message.getExpire() > 0 && !Helper.isMyObject(message.getFrom())) {
                OTRService.deleteMessage(Helper.getShortJid(Helper.getCurrentUserJid()), message);
            }
            if (needStartAudio) {
                needStartAudio = false;
                Intent i1 = new Intent("com.android.music.musicservicecommand");
                i1.putExtra("command", "play");
                AnsaApplication.getInstance().sendBroadcast(i1);
            }
            message = null;
        }
    }

    /**
     * With release false, the player is stopped and its reference dropped without calling
     * release().
     */
    public void stop(boolean release) {
        timer.cancel();
        if (mPlayer != null) {
            if (mPlayer.isPlaying())
                mPlayer.stop();
            if (release)
                mPlayer.release();
        }
        onPlaybackStop(false);
        mPlayer = null;
    }

    public boolean isPlaying() {
        return mPlayer != null && mPlayer.isPlaying();
    }

    public boolean isForMessage(Message message) {
        return message.equals(this.message);
    }

    public void setMultimediaView(MultimediaView multimediaView) {
        this.multimediaView = multimediaView;
    }

    public long getDuration() {
        return mPlayer != null ? mPlayer.getDuration() : 0;
    }

    /**
     * Returns 0 whenever no player exists, even if a position is stored for the message.
     */
    public long getPosition(Message message) {
        long position = 0;
        if (mPlayer != null) {
            if (isForMessage(message)) position = mPlayer.getCurrentPosition();
            else if (positions.containsKey(message.getPacketID()))
                position = positions.get(message.getPacketID()).currentPosition;
        }
        return position;
    }

    public long getDuration(Message message) {
        // Integer.MAX_VALUE is the default when nothing is known, the same scale onPrepared uses
        // to read out-of-range positions as a share.
        long duration = Integer.MAX_VALUE;
        if (mPlayer != null) {
            if (isForMessage(message)) duration = mPlayer.getDuration();
            else if (positions.containsKey(message.getPacketID()))
                duration = positions.get(message.getPacketID()).totalLength;
        }
        return duration;
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        onPlaybackStop(true);
        if (onErrorListener != null)
            onErrorListener.onError(mp, what, extra);
        // Returning true marks the error as handled, so MediaPlayer does not also call the
        // completion listener.
        return true;
    }

    /**
     * Creates the entry on first use; otherwise it overwrites both fields in place.
     */
    private void updateOrAddPosition(Message message, long currentPosition, long totalLength) {
        if (positions.containsKey(message.getPacketID())) {
            AudioInfo audioInfo = positions.get(message.getPacketID());
            audioInfo.currentPosition = currentPosition;
            audioInfo.totalLength = totalLength;
        } else {
            positions.put(message.getPacketID(), new AudioInfo(currentPosition, totalLength));
        }
    }

    public Message getMessage() {
        return message;
    }

    /**
     * A mutable pair of position and length in milliseconds, updated in place through the
     * positions map.
     */
    public static class AudioInfo {
        public long currentPosition, totalLength;

        public AudioInfo(long currentPosition, long totalLength) {
            this.currentPosition = currentPosition;
            this.totalLength = totalLength;
        }
    }
}

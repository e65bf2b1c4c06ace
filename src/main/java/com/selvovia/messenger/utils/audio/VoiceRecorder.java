package com.selvovia.messenger.utils.audio;

import android.media.MediaRecorder;
import android.net.Uri;
import android.util.Log;

import com.selvovia.messenger.ui.widgets.SendPanelView;

import java.io.File;
import java.io.IOException;

/**
 * Records a voice message from the microphone into getRecordFile().
 */
public abstract class VoiceRecorder implements SendPanelView.AudioRecorder {
    private static final String TAG = VoiceRecorder.class.getSimpleName();

    private MediaRecorder mRecorder;
    private File mFile;

    public abstract File getRecordFile();

    @Override
    public void startRecord() {
        if (isRecording()) {
            return;
        }

        mFile = getRecordFile();
        mRecorder = new MediaRecorder();
        try {
            mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            mRecorder.setAudioSamplingRate(44100);
            mRecorder.setAudioEncodingBitRate(128000);
            mRecorder.setOutputFile(mFile.getAbsolutePath());
            mRecorder.prepare();
            mRecorder.start();
            Log.d(TAG, "recording to " + mFile.getAbsolutePath());
        } catch (IOException e) {
            Log.e(TAG, "recorder prepare failed", e);
            release();
        } catch (RuntimeException e) {
            // no microphone or it is in use
            Log.e(TAG, "recorder start failed", e);
            release();
        }
    }

    /**
     * The Uri of the recorded file. When nothing usable was recorded (stopped right after the
     * start) the Uri is empty, which the sender rejects as too short.
     */
    @Override
    public Uri finishRecord() {
        if (!isRecording()) {
            return Uri.EMPTY;
        }

        File file = mFile;
        boolean stopped = stop();
        release();
        if (!stopped) {
            file.delete();
            return Uri.EMPTY;
        }
        return Uri.fromFile(file);
    }

    @Override
    public void cancelRecord() {
        if (!isRecording()) {
            return;
        }

        File file = mFile;
        stop();
        release();
        file.delete();
    }

    @Override
    public boolean isRecording() {
        return mRecorder != null;
    }

    /**
     * MediaRecorder.stop throws when no data was recorded yet.
     */
    private boolean stop() {
        try {
            mRecorder.stop();
            return true;
        } catch (RuntimeException e) {
            Log.w(TAG, "recording too short", e);
            return false;
        }
    }

    private void release() {
        if (mRecorder != null) {
            mRecorder.release();
            mRecorder = null;
        }
    }
}

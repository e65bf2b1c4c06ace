package com.selvovia.messenger.utils.misc;

import android.os.Environment;
import android.util.Log;

import com.selvovia.messenger.AnsaApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import org.jivesoftware.smack.packet.Message;

public class StorageHelper {
    /**
     * Tag for logging
     */
    private static final String TAG = StorageHelper.class.getSimpleName();
    /**
     * Current state of external storage writable state
     */
    private static boolean mExternalStorageWriteable;
    /**
     * Current state of external storage available state
     */
    private static boolean mExternalStorageAvailable;

    /**
     * Gets default storage directory
     * @return Directory depends on external storage mounted state
     */
    public static File getStorageDir() {
        updateExternalStorageState();

        File dir;

        if (!mExternalStorageAvailable) {
            dir = AnsaApplication.getInstance().getFilesDir();
        } else {
            dir = AnsaApplication.getInstance().getExternalFilesDir(null);
        }

        // getExternalFilesDir may return null even when storage is reported as mounted, so
        // internal storage is used instead.
        if (dir == null && mExternalStorageAvailable) {
            dir = AnsaApplication.getInstance().getFilesDir();
        }

        if (!dir.exists()) {
            dir.mkdirs();
        }

        createNomedia(dir);
        return dir;
    }

    /**
     * Gets default storage directory for current user
     * @return Directory depends on external storage mounted state
     */
    public static File getCurrentUserStorageDir() {
        updateExternalStorageState();

        File dir;

        if (!mExternalStorageAvailable) {
            dir = AnsaApplication.getInstance().getFilesDir();
        } else {
            dir = AnsaApplication.getInstance().getExternalFilesDir(null);
        }

        if (dir == null && mExternalStorageAvailable) {
            dir = AnsaApplication.getInstance().getFilesDir();
        }

        dir = new File(dir.getAbsolutePath() + File.separator + Helper.getShortJid(Helper.getCurrentUserJid()));

        if (!dir.exists()) {
            dir.mkdirs();
        }

        createNomedia(dir);
        return dir;
    }

    /**
     * Updates current storage state
     */
    private static void updateExternalStorageState() {
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            mExternalStorageWriteable = true;
            mExternalStorageAvailable = true;
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            mExternalStorageAvailable = true;
            mExternalStorageWriteable = false;
        } else {
            mExternalStorageWriteable = false;
            mExternalStorageAvailable = false;
        }
    }

    /**
     * Gets default avatars directory as File
     * @return Default avatars directory as File on external/internal storage.
     * If external storage not available - using internal. If you need read-only access
     * then external storage is enough. For write access need check @see #isExternalStorageAvailable()
     */
    public static File getAvatarsDir() {
        return getDir("avatars");
    }

    /**
     * Gets default backgrounds directory as File
     * @return Default backgrounds directory as File on external/internal storage.
     * If external storage not available - using internal. If you need read-only access
     * then external storage is enough. For write access need check @see #isExternalStorageAvailable()
     */
    public static File getBackgroundsDir() {
        return getDir("backgrounds");
    }

    /**
     * Gets default images directory as File for specific conversation
     * @param conversationId Id of conversation to get directory for
     * @return Default images directory as File for specific conversation on external/internal storage.
     * If external storage not available - using internal. If you need read-only access
     * then external storage is enough. For write access need check @see #isExternalStorageAvailable()
     */
    public static File getImagesDirForConversation(String conversationId) {
        return getDir(Helper.getShortJid(Helper.getCurrentUserJid()) + File.separator + "conversations" + File.separator
                + "images" + File.separator + conversationId);
    }

    /**
     * Gets images directory path for specific conversation, deleting the directory if it is empty
     * @param conversationId Id of conversation to get directory for
     * @return Images directory as File for specific conversation on external/internal storage
     */
    public static File getImagesDirName(String conversationId) {
        File dir = new File(getStorageDir(), Helper.getShortJid(Helper.getCurrentUserJid()) + File.separator + "conversations" + File.separator
                + "images" + File.separator + conversationId);
        dir.delete();
        return dir;
    }

    /**
     * Move directory from old to new
     * @param oldLocation Old directory
     * @param newLocation New directory
     * @return True if old dir was moved to new successfully
     */
    @SuppressWarnings("ResultOfMethodCallIgnored")
    public static boolean renameDir(File oldLocation, File newLocation) {
        try {
            File [] listDirs = oldLocation.listFiles();

            for (File file : listDirs) {
                if(file.isFile()){
                    // A file that cannot be copied stops the move, and the original stays.
                    if (!copyFile(file, new File(newLocation, file.getName()))) {
                        break;
                    }

                    // delete the original file
                    new File(file.getAbsolutePath()).delete();
                }
            }
        } catch (Exception e) {
            Log.e("tag", e.getMessage());
        }

        // Into an existing folder the files are moved already, and only the emptied old folder goes.
        return oldLocation.renameTo(newLocation) || oldLocation.delete();
    }

    /**
     * Gets videos directory path for specific conversation, deleting the directory if it is empty
     * @param conversationId Id of conversation to get directory for
     * @return Videos directory as File for specific conversation on external/internal storage
     */
    public static File getVideosDirName(String conversationId) {
        File videos = new File(getStorageDir(), Helper.getShortJid(Helper.getCurrentUserJid()) + File.separator + "conversations" + File.separator
                + "videos" + File.separator + conversationId);
        videos.delete();
        return videos;
    }

    public static File getVideosDirForConversation(String conversationId) {
        return getDir(Helper.getShortJid(Helper.getCurrentUserJid()) + File.separator + "conversations" + File.separator
                + "videos" + File.separator + conversationId);
    }

    public static File getTempDir() {
        return getDir("temp");
    }

    public static File getTempFile(String fname) {
        return getFile(getTempDir(), fname);
    }

    /**
     * Get file in specific dir
     * @param parent Directory
     * @param fname Filename
     * @return File in specific dir
     */
    private static File getFile(File parent, String fname) {
        File f = new File(parent.getPath() + File.separator + fname);

        if (!f.exists()) {
            try {
                f.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return f;
    }

    /**
     * Children are deleted first because File.delete() does not remove a non-empty directory.
     * listFiles() returns null for an unreadable directory.
     */
    public static void deleteRecursively(File file) {
        if (file.exists()) {
            if (file.isDirectory()) {
                File[] files = file.listFiles();
                if (files != null) {
                    for (File f : files) {
                        deleteRecursively(f);
                    }
                }
            }

            file.delete();
        }
    }

    /**
     * Creates .nomedia file in specific directory to hide content from media scanner
     * @param f Directory to create the file in
     */
    @SuppressWarnings("ResultOfMethodCallIgnored")
    public static void createNomedia(File f) {
        File nomediafile = new File(f, ".nomedia");

        if (!nomediafile.exists()) {
            try {
                f.mkdirs();
                nomediafile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Gets default dir as File using dir name
     * @param name Dir name
     * @return Directory as File on external/internal storage.
     * If external storage not available - using internal. If you need read-only access
     * then external storage is enough. For write access need check @see #isExternalStorageAvailable()
     */
    private static File getDir(String name) {
        File f = new File(getStorageDir(), name);

        if (!f.exists()) {
            f.mkdirs();
        }

        createNomedia(f);

        return f;
    }

    /**
     * Gets temp dir as File
     * @param subDir Dir in temp dir name
     * @return Subdirectory of the temp directory as File on external/internal storage.
     * If external storage not available - using internal. If you need read-only access
     * then external storage is enough. For write access need check @see #isExternalStorageAvailable()
     */
    public static File getTempSubdir(String subDir) {
        File parent = getTempDir();
        File f = new File(parent, subDir);

        if (!f.exists()) {
            f.mkdirs();
        }

        createNomedia(f);

        return f;
    }

    /**
     * Copies file into another
     * @param in Input
     * @param out Output
     * @return True if input was copied into output
     */
    public static boolean copyFile(File in, File out) {
        boolean isCopied = false;

        if (in.exists()) {
            // Opening the output would truncate the file before it is read, so copying a path onto
            // itself returns early.
            if (in.equals(out)) {
                return true;
            }

            try {
                FileInputStream fis = new FileInputStream(in);

                try {
                    FileOutputStream fos = new FileOutputStream(out);

                    try {
                        Helper.copyStream(fis, fos);
                        isCopied = true;
                    } finally {
                        fos.close();
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    fis.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return isCopied;
    }

    /**
     * Gets folder of specific message
     * @param message Message to get folder for
     * @return Folder as File
     */
    public static File getMediaMessageFile(Message message) {
        String type = message.isImage() ? "images" : message.isVideo() ? "videos" : message.isAudio() ? "audios" : null;

        if (type != null) {
            File typeDir = new File(getStorageDir(), Helper.getShortJid(Helper.getCurrentUserJid()) + File.separator
                    + "conversations" + File.separator + type);
            String conversationId = String.valueOf(message.getConversationId());

            // Checked in two steps: the conversation id must stay inside the type directory, then
            // the packet id inside that conversation's folder.
            if (!isWithin(typeDir, conversationId)
                    || !isWithin(new File(typeDir, conversationId), message.getPacketID())) {
                return null;
            }
        }

        return message.isImage() ? new File(getImagesDirForConversation(message.getConversationId()), message.getPacketID()) :
                message.isVideo() ? new File(getVideosDirForConversation(message.getConversationId()), message.getPacketID()) :
                        message.isAudio() ? new File(getAudiosDirForConversation(message.getConversationId()), message.getPacketID()) : null;
    }

    /**
     * Checks whether a name resolves to a path below the given directory
     * @param parent Directory
     * @param name Name relative to the directory
     * @return True if the resulting path lies inside the directory
     */
    private static boolean isWithin(File parent, String name) {
        try {
            String base = parent.getCanonicalPath();
            String path = new File(parent, name).getCanonicalPath();
            return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Gets default audios directory as File for specific conversation
     * @param conversationId Id of conversation to get directory for
     * @return Default audios directory as File for specific conversation on external/internal storage.
     * If external storage not available - using internal. If you need read-only access
     * then external storage is enough. For write access need check @see #isExternalStorageAvailable()
     */
    public static File getAudiosDirForConversation(String conversationId) {
        return getDir(Helper.getShortJid(Helper.getCurrentUserJid()) + File.separator + "conversations" + File.separator
                + "audios" + File.separator + conversationId);
    }

    /**
     * True only when external storage is mounted read-write.
     */
    public static boolean isExternalStorageAvailable() {
        updateExternalStorageState();

        return mExternalStorageAvailable && mExternalStorageWriteable;
    }
}

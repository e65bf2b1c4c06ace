/*
 * Runs on the looper given to it and turns each screenshot-taken message into notifications for
 * the conversation. These are a client update for the conversation, a text notice addressed to the
 * conversation's JID naming the current user, and an image message carrying the saved copy and its
 * thumbnail. Messages with any other code, or whose payload is not a String array, are ignored.
 */
package com.selvovia.messenger.utils.screenshots;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.selvovia.messenger.R;
import com.selvovia.messenger.model.Conversation;
import com.selvovia.messenger.utils.misc.AnsaService;
import com.selvovia.messenger.utils.misc.Helper;

import java.io.File;

import org.jivesoftware.smack.packet.Message;

public class ScreenshotHandler extends Handler {

    public static final int HANDLER_SCREENSHOT_TAKEN = 1;
    private final Context context;

    public ScreenshotHandler(Context context, Looper looper) {
        super(looper);
        this.context = context;
    }

    private void onScreenshotTaken(String conversationId, String[] paths) {
        // The array built in handleMessage always has two entries: the full image path, then the
        // thumbnail path, which may be null.
        if(paths.length > 1) {
            Conversation conversation = new Conversation(conversationId);
            AnsaService.notifyClients(28, conversation);

            Message screenshotNoticeMessage = new Message(Helper.getLongJid(conversationId));
            // screenshot_taken is a format string filled with the current user's short JID.
            screenshotNoticeMessage.setBody(String.format(context.getString(R.string.screenshot_taken), Helper.getShortJid(Helper.getCurrentUserJid())));
            screenshotNoticeMessage.setConversationId(conversationId);
            screenshotNoticeMessage.setMessageType("text_message");
            screenshotNoticeMessage.setType(Message.Type.chat);
            screenshotNoticeMessage.setAction("security");
            screenshotNoticeMessage.addExtension(new Message.ScreenshotExtension());
            AnsaService.notifyClients(37, screenshotNoticeMessage);

            // The image message holds the full copy and, if present, the thumbnail; it carries the
            // same security action and screenshot extension as the notice.
            Message screenshot = Message.getMediaMessage(Helper.getLongJid(conversationId), conversationId, "image_message");
            screenshot.setAction("security");
            screenshot.setBody(context.getString(R.string.screenshot_taken_me));
            screenshot.addExtension(new Message.ScreenshotExtension());
            screenshot.setFile(new File(paths[0]));
            if(paths[1] != null)
                screenshot.setThumbFile(new File(paths[1]));
            AnsaService.notifyClients(37, screenshot);
        }
    }

    @Override
    public void handleMessage(android.os.Message msg) {
        switch (msg.what) {
            case HANDLER_SCREENSHOT_TAKEN:
                if(msg.obj instanceof String[]) {
                    String[] result = (String[])msg.obj;
                    String conversationId = result[0];
                    // The observer's payload is {conversationId, imagePath, thumbPath}; indexes 1
                    // and 2 become paths 0 and 1.
                    String[] paths = new String[] { result[1], result[2] };
                    this.onScreenshotTaken(conversationId, paths);
                }
                break;
        }
    }
}

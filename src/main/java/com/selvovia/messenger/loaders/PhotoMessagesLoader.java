/*
 * Collects the photo messages of one chat into viewer holders and finds where a given message sits
 * among them; messages in error, downloading, start-downloading or deleted state are left out, and
 * the position counts only the kept ones.
 */
package com.selvovia.messenger.loaders;

import android.content.Context;

import com.selvovia.messenger.adapters.PhotosAdapter;
import com.selvovia.messenger.database.DAO.MessagesDAO;
import com.selvovia.messenger.model.LoadResults;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.Message;

public class PhotoMessagesLoader extends BaseAsyncTaskLoader<LoadResults>
{
    String jid;
    String messageId;

    public PhotoMessagesLoader(Context context, String jid, String messageId)
    {
        super(context);
        this.jid = jid;
        this.messageId = messageId;
    }

    @Override
    public LoadResults loadInBackground()
    {
        LoadResults res = new LoadResults();
        // Stays 0 when messageId is not among the kept messages, for example when that message was
        // filtered out.
        res.currentPosition = 0;
        MessagesDAO dao = new MessagesDAO();

        List<Message> messages = dao.getMessagesWithImages(jid);
        // When the DAO returns null, messages keeps whatever value LoadResults gives it.
        if (messages != null)
        {
            List<PhotosAdapter.ViewPhotoHolder> holders = new ArrayList<PhotosAdapter.ViewPhotoHolder>();

            for (Message m : messages)
            {
                if (m.getStatus() == Message.Status.ERROR ||
                    m.getStatus() == Message.Status.DOWNLOADING ||
                    m.getStatus() == Message.Status.START_DOWNLOADING ||
                    m.getStatus() == Message.Status.DELETED)
                {
                    continue;
                }
                holders.add(new PhotosAdapter.ViewPhotoHolder(m));
                if(m.getPacketID().equals(messageId))
                {
                    // Index in the filtered list: with messages A (ERROR), B and C and messageId
                    // C, holders is [B, C] and the position is 1.
                    res.currentPosition = holders.size() - 1;
                }
            }
            res.messages = holders;
        }
        return res;
    }
}

package com.selvovia.messenger.loaders;

import android.content.Context;

import com.selvovia.messenger.database.DAO.MessagesDAO;

import java.util.List;

import org.jivesoftware.smack.packet.Message;

/**
 * One page of a chat's history, newest first: limit messages after the first offset ones.
 */
public class ChatLoader extends BaseAsyncTaskLoader<List<Message>> {

    private final String jid;
    private final int offset;
    private final int limit;

    public ChatLoader(Context context, String jid, int offset, int limit) {
        super(context);
        this.jid = jid;
        this.offset = offset;
        this.limit = limit;
    }

    @Override
    public List<Message> loadInBackground() {
        return new MessagesDAO().getMessages(jid, offset, limit);
    }
}

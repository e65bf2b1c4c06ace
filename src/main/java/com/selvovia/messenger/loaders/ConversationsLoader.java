package com.selvovia.messenger.loaders;

import android.content.Context;

import com.selvovia.messenger.database.DAO.ConversationDAO;
import com.selvovia.messenger.model.Conversation;

import java.util.List;

/**
 * The stored conversations (null when there are none); the adapter sorts them.
 */
public class ConversationsLoader extends BaseAsyncTaskLoader<List<Conversation>> {

    public ConversationsLoader(Context context) {
        super(context);
    }

    @Override
    public List<Conversation> loadInBackground() {
        return new ConversationDAO().getConversations();
    }
}

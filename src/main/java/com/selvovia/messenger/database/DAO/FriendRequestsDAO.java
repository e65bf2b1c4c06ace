/*
 * Stores and reads friend requests in the friend_requests table, with a request's jid as the
 * lookup key. The static converters translate between FriendRequest and rows, storing direction as
 * out_request, the inverse of isIncoming. Lookups and deletes first reduce the jid with
 * Helper.getShortJid. createRequestIfNotExist branches on isRequestExists: it updates only the
 * text of an existing request or inserts a new one stamped with the current time. The async
 * variants run these in a DbTask and pass the result to a listener.
 */
package com.selvovia.messenger.database.DAO;

import android.content.ContentValues;
import android.database.Cursor;

import com.selvovia.messenger.database.DbDeleteExecutable;
import com.selvovia.messenger.database.DbReadExecutable;
import com.selvovia.messenger.database.DbSingleUpdateExecutable;
import com.selvovia.messenger.database.DbSingleWriteExecutable;
import com.selvovia.messenger.database.DbTask;
import com.selvovia.messenger.interfaces.IAsyncTransactionListener;
import com.selvovia.messenger.model.FriendRequest;
import com.selvovia.messenger.utils.misc.Helper;

import java.util.ArrayList;
import java.util.List;

public class FriendRequestsDAO extends BaseDAO {

    public static ContentValues toContentValues(FriendRequest friendRequest) {
        ContentValues cv = new ContentValues();

        cv.put("jid", friendRequest.getJid());
        cv.put("request_text", friendRequest.getRequestText());
        // Direction is stored inverted: an incoming request gives out_request false.
        cv.put("out_request", !friendRequest.isIncoming());

        cv.put("create_date", friendRequest.getCreateDate());

        return cv;
    }

    /**
     * Returns null for an empty cursor, not an empty list. Callers such as getAllRequests cast the
     * result to ArrayList, which holds because this method always builds one.
     */
    public static List<FriendRequest> toFriendRequests(Cursor cursor) {
        List<FriendRequest> requests = null;
        if (cursor.moveToFirst()) {
            requests = new ArrayList<>();
            int jid = cursor.getColumnIndexOrThrow("jid");
            int outRequest = cursor.getColumnIndexOrThrow("out_request");
            int reqText = cursor.getColumnIndexOrThrow("request_text");
            int createDate = cursor.getColumnIndexOrThrow("create_date");
            do {
                FriendRequest fr = new FriendRequest();
                fr.setJid(cursor.getString(jid));
                fr.setRequestText(cursor.getString(reqText));
                // An out_request of 0 means incoming, so a stored 1 yields isIncoming false.
                fr.setIncoming(!(cursor.getInt(outRequest) != 0));
                fr.setCreateDate(cursor.getLong(createDate));

                requests.add(fr);
            } while (cursor.moveToNext());

        }

        return requests;
    }

    public boolean isRequestExists(FriendRequest friendRequest) {
        Boolean result = new DbReadExecutable<Boolean>(this, "friend_requests",
                null,
                "jid=?", new String[]{Helper.getShortJid(friendRequest.getJid())},
                null, null, "1") {
            @Override
            protected Boolean onTransactionCompleted(Cursor cursor) {
                return cursor != null && cursor.moveToFirst();
            }
        }.execute();

        return result != null && result;
    }

    public ArrayList<FriendRequest> getAllRequests() {
        // Returns null when the table has no rows.
        return new DbReadExecutable<ArrayList<FriendRequest>>(this, "friend_requests", null, null, null, "jid", null) {
            @Override
            protected ArrayList<FriendRequest> onTransactionCompleted(Cursor cursor) {
                ArrayList<FriendRequest> requests = null;
                if (cursor != null)
                    requests = (ArrayList<FriendRequest>) toFriendRequests(cursor);
                return requests;
            }
        }.execute();
    }

    /**
     * Returns null for an existing request and a boolean only on the insert path, so the async
     * listener also receives null there. The update changes request_text alone and matches on
     * fr.getJid() exactly as given.
     */
    public Boolean createRequestIfNotExist(FriendRequest fr) {

        if (isRequestExists(fr)) {
            new DbSingleUpdateExecutable<FriendRequest>(this, "friend_requests", fr, "jid=?", new String[]{fr.getJid()}) {
                @Override
                protected ContentValues toContentValues(FriendRequest value) {
                    ContentValues cv = new ContentValues();
                    cv.put("request_text", fr.getRequestText());
                    return cv;
                }
            }.execute();
        } else {
            // create_date is set only for a new request, so updating an existing one keeps its
            // original date.
            fr.setCreateDate(System.currentTimeMillis());
            Long result = new DbSingleWriteExecutable<FriendRequest>(this, "friend_requests", fr) {
                @Override
                protected ContentValues toContentValues(FriendRequest value) {
                    return FriendRequestsDAO.toContentValues(value);
                }
            }.execute();
            // A null result or -1 from the write helper counts as failure.
            return result != null && result != -1;
        }
        return null;
    }

    public void createRequestIfNotExistsAsync(final FriendRequest request, IAsyncTransactionListener<Boolean> listener) {
        new DbTask<Void, Boolean>(listener) {
            @Override
            protected Boolean doInBackground(Void... params) {
                return createRequestIfNotExist(request);
            }
        }.executeEx();
    }

    public boolean removeRequest(String jid) {
        // The jid is normalized before deleting, so a caller may pass any jid form that
        // getShortJid accepts.
        jid = Helper.getShortJid(jid);
        Integer result = new DbDeleteExecutable(this,
                "friend_requests",
                "jid=?",
                new String[]{jid})
                .execute();
        return (result != null && result > 0);
    }

    public void removeRequestAsync(String jid, IAsyncTransactionListener<Void> listener) {
        new DbTask<String, Void>(listener) {
            @Override
            protected Void doInBackground(String... jid) {
                removeRequest(jid[0]);
                return null;
            }
        }.executeEx(jid);
    }

    /**
     * Reuses toFriendRequests with a one-row limit and returns its first element, or null when
     * nothing matches.
     */
    public FriendRequest getRequest(String shortJid) {
        shortJid = Helper.getShortJid(shortJid);
        return new DbReadExecutable<FriendRequest>(this, "friend_requests", null, "jid=?",
                new String[]{shortJid}, null, null, "1") {
            @Override
            protected FriendRequest onTransactionCompleted(Cursor cursor) {
                FriendRequest request = null;
                if (cursor != null) {
                    List<FriendRequest> requests = toFriendRequests(cursor);
                    if (requests != null && !requests.isEmpty())
                        request = requests.get(0);
                }
                return request;
            }
        }.execute();
    }

    public void getRequestAsync(String jid, IAsyncTransactionListener<FriendRequest> listener) {
        new DbTask<String, FriendRequest>(listener) {
            @Override
            protected FriendRequest doInBackground(String... jid) {
                return getRequest(jid[0]);
            }
        }.executeEx(jid);
    }
}

package com.selvovia.messenger.database.DAO;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import com.selvovia.messenger.database.DBHelper;
import com.selvovia.messenger.database.DbDeleteExecutable;
import com.selvovia.messenger.database.DbReadExecutable;
import com.selvovia.messenger.database.DbSingleWriteExecutable;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.util.PacketParserUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Outgoing packets that must reach the peer even if the connection drops, kept in the
 * "postponed_packets" table as their XML until they have been sent. AnsaService stores a message
 * before sending it and resends what is left once connected again; XmppListener drops a packet
 * from the table when the connection reports it sent.
 */
public class PostponedPacketsDAO extends BaseDAO {

    private static final String TAG = PostponedPacketsDAO.class.getSimpleName();

    /**
     * Messages worth delivering later. Chat states (composing / active) are stale once the
     * connection is back, and an account deletion must not be replayed later.
     */
    public static final PacketFilter POSTPONED_PACKETS_FILTER = new PacketFilter() {
        @Override
        public boolean accept(Packet packet) {
            if (!(packet instanceof Message) || TextUtils.isEmpty(packet.getPacketID())) {
                return false;
            }
            Message message = (Message) packet;
            return !message.isComposing() && !message.isActive() && !message.isDeleteAccountAction();
        }
    };

    /**
     * Null when there is no signed-in user, so no database to keep packets in.
     */
    public static PostponedPacketsDAO newInstance() {
        try {
            return new PostponedPacketsDAO();
        } catch (IllegalArgumentException e) {
            Log.w(TAG, "no user database: " + e.getMessage());
            return null;
        }
    }

    /**
     * Stores the message if the filter accepts it; a packet with the same id is replaced.
     */
    public static void tryPostponePacket(Message message) {
        if (message != null && POSTPONED_PACKETS_FILTER.accept(message)) {
            PostponedPacketsDAO dao = newInstance();
            if (dao != null && dao.postponePacket(message)) {
                Log.i(TAG, String.format("Postponed packet. (%s)", message.getPacketID()));
            }
        }
    }

    private boolean postponePacket(Packet packet) {
        Long rowId = new DbSingleWriteExecutable<Packet>(this, "postponed_packets", packet) {
            @Override
            public Long execute() {
                DBHelper.DatabaseHandler db = dao.getDbHelper().acquireLockedDatabaseWritable();
                try {
                    return db.getDatabase().insertWithOnConflict(table, null, toContentValues(value),
                            SQLiteDatabase.CONFLICT_REPLACE);
                } finally {
                    db.release();
                }
            }

            @Override
            protected ContentValues toContentValues(Packet value) {
                ContentValues cv = new ContentValues();
                cv.put("uuid", value.getPacketID());
                cv.put("packet_xml", value.toXML());
                return cv;
            }
        }.execute();
        return rowId != null && rowId != -1L;
    }

    /**
     * @return true when the packet was stored and is now removed
     */
    public boolean removePacket(Packet packet) {
        Integer result = new DbDeleteExecutable(this, "postponed_packets", "uuid=?",
                new String[]{packet.getPacketID()}).execute();
        return result != null && result > 0;
    }

    /**
     * The stored packets, parsed back from their XML in the order they were stored. A row that
     * cannot be parsed is skipped.
     */
    public Collection<Packet> readPackets() {
        final List<String> xmls = new ArrayList<>();
        new DbReadExecutable<Void>(this, "SELECT packet_xml FROM postponed_packets ORDER BY rowid", null) {
            @Override
            protected Void onTransactionCompleted(Cursor cursor) {
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        xmls.add(cursor.getString(0));
                    }
                }
                return null;
            }
        }.execute();

        List<Packet> packets = new ArrayList<>();
        for (String xml : xmls) {
            try {
                XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
                parser.setInput(new StringReader(xml));
                if (parser.nextTag() == XmlPullParser.START_TAG && "message".equals(parser.getName())) {
                    packets.add(PacketParserUtils.parseMessage(parser));
                } else {
                    Log.w(TAG, "not a message: " + xml);
                }
            } catch (Exception e) {
                Log.e(TAG, "cannot parse postponed packet: " + xml, e);
            }
        }
        return packets;
    }
}

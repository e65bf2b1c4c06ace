/*
 * Stand-in for org.jivesoftware.smack.debugger.AndroidDebugger of asmack (not in Smack 3.2.1): the
 * SmackDebugger the app names in the system property smack.debuggerClass. It logs the raw XML sent
 * and received, the parsed incoming packets and the connection's closing through android.util.Log
 * (tag SMACK). Connection.initDebugger creates it with (Connection, Writer, Reader) when the
 * connection's debugger is enabled.
 */
package org.jivesoftware.smack.debugger;

import android.util.Log;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.util.ObservableReader;
import org.jivesoftware.smack.util.ObservableWriter;
import org.jivesoftware.smack.util.ReaderListener;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smack.util.WriterListener;

import java.io.Reader;
import java.io.Writer;

public class AndroidDebugger implements SmackDebugger {

    private static final String TAG = "SMACK";

    private final Connection connection;

    private PacketListener listener;
    private ConnectionListener connListener;

    private Writer writer;
    private Reader reader;
    private ReaderListener readerListener;
    private WriterListener writerListener;

    public AndroidDebugger(Connection connection, Writer writer, Reader reader) {
        this.connection = connection;
        this.writer = writer;
        this.reader = reader;
        createDebug();
    }

    private void createDebug() {
        ObservableReader debugReader = new ObservableReader(reader);
        readerListener = new ReaderListener() {
            public void read(String str) {
                Log.d(TAG, "RCV  (" + connection.hashCode() + "): " + str);
            }
        };
        debugReader.addReaderListener(readerListener);

        ObservableWriter debugWriter = new ObservableWriter(writer);
        writerListener = new WriterListener() {
            public void write(String str) {
                Log.d(TAG, "SENT (" + connection.hashCode() + "): " + str);
            }
        };
        debugWriter.addWriterListener(writerListener);

        reader = debugReader;
        writer = debugWriter;

        listener = new PacketListener() {
            public void processPacket(Packet packet) {
                Log.v(TAG, "RCV PKT (" + connection.hashCode() + "): " + packet.toXML());
            }
        };

        connListener = new ConnectionListener() {
            public void connectionClosed() {
                Log.d(TAG, "Connection closed (" + connection.hashCode() + ")");
            }

            public void connectionClosedOnError(Exception e) {
                Log.d(TAG, "Connection closed due to an exception (" + connection.hashCode() + ")", e);
            }

            public void reconnectionFailed(Exception e) {
                Log.d(TAG, "Reconnection failed due to an exception (" + connection.hashCode() + ")", e);
            }

            public void reconnectionSuccessful() {
                Log.d(TAG, "Connection reconnected (" + connection.hashCode() + ")");
            }

            public void reconnectingIn(int seconds) {
                Log.d(TAG, "Connection (" + connection.hashCode() + ") will reconnect in " + seconds);
            }
        };
    }

    public Reader newConnectionReader(Reader newReader) {
        ((ObservableReader) reader).removeReaderListener(readerListener);
        ObservableReader debugReader = new ObservableReader(newReader);
        debugReader.addReaderListener(readerListener);
        reader = debugReader;
        return reader;
    }

    public Writer newConnectionWriter(Writer newWriter) {
        ((ObservableWriter) writer).removeWriterListener(writerListener);
        ObservableWriter debugWriter = new ObservableWriter(newWriter);
        debugWriter.addWriterListener(writerListener);
        writer = debugWriter;
        return writer;
    }

    public void userHasLogged(String user) {
        boolean isAnonymous = "".equals(StringUtils.parseName(user));
        String title = "User logged (" + connection.hashCode() + "): "
                + (isAnonymous ? "" : StringUtils.parseBareAddress(user))
                + "@" + connection.getServiceName() + ":" + connection.getPort();
        title += "/" + StringUtils.parseResource(user);
        Log.d(TAG, title);
        connection.addConnectionListener(connListener);
    }

    public Reader getReader() {
        return reader;
    }

    public Writer getWriter() {
        return writer;
    }

    public PacketListener getReaderListener() {
        return listener;
    }

    public PacketListener getWriterListener() {
        return null;
    }
}

// Part of the stand-in for the app's servers (stubs/server): the XMPP server (plain TCP, one thread per client).
package standin.server;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicLong;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamReader;

import standin.server.State.Account;
import standin.server.State.Item;

final class XmppServer {

    static final String CLIENT = "jabber:client";
    static final String STREAMS = "http://etherx.jabber.org/streams";
    static final String SASL = "urn:ietf:params:xml:ns:xmpp-sasl";
    static final String BIND = "urn:ietf:params:xml:ns:xmpp-bind";
    static final String STANZAS = "urn:ietf:params:xml:ns:xmpp-stanzas";
    static final String REGISTER = "jabber:iq:register";
    static final String ROSTER = "jabber:iq:roster";
    static final String VCARD = "vcard-temp";
    static final String SEARCH = "jabber:iq:search";
    static final String DATA = "jabber:x:data";
    static final String RSM = "http://jabber.org/protocol/rsm";
    static final String ANSA_MESSAGE = "urn:xmpp:ansa:message";
    static final String ANSA_SESSION = "urn:xmpp:ansa:session";
    static final String BLOCKED = "2_blocked";
    static final String FRIENDS = "Friends";
    static final String BLOCKED_ME = "has_blocked_me";

    private static final boolean TRACE = Boolean.getBoolean("standin.trace");

    private final State state;
    private final ServerSocket serverSocket;
    private final Thread acceptThread;
    /** Open connections; guarded by the state monitor. */
    private final List<Session> sessions = new ArrayList<Session>();
    private final AtomicLong ids = new AtomicLong();

    XmppServer(State state, int port) throws IOException {
        this.state = state;
        serverSocket = new ServerSocket();
        serverSocket.setReuseAddress(true);
        serverSocket.bind(new InetSocketAddress("127.0.0.1", port));
        acceptThread = new Thread(new Runnable() {
            @Override
            public void run() {
                acceptLoop();
            }
        }, "stand-in xmpp accept");
        acceptThread.setDaemon(true);
        acceptThread.start();
    }

    private void acceptLoop() {
        while (!serverSocket.isClosed()) {
            try {
                Socket socket = serverSocket.accept();
                Session s = new Session(socket);
                synchronized (state) {
                    sessions.add(s);
                }
                s.thread.start();
            } catch (IOException e) {
                // closed by stop()
            }
        }
    }

    void stop() {
        try {
            serverSocket.close();
        } catch (IOException ignored) {
        }
        List<Session> open;
        synchronized (state) {
            open = new ArrayList<Session>(sessions);
        }
        for (Session s : open) {
            s.closeSocket();
        }
        join(acceptThread);
        for (Session s : open) {
            join(s.thread);
        }
    }

    private static void join(Thread t) {
        try {
            t.join(2000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private String nextId(String prefix) {
        return prefix + ids.incrementAndGet();
    }

    private List<Session> sessionsOf(Account a) {
        List<Session> list = new ArrayList<Session>();
        for (Session s : sessions) {
            if (a != null && a.user.equals(s.user) && s.resource != null) {
                list.add(s);
            }
        }
        return list;
    }

    /** The local account a jid names, null for other domains or unknown users. */
    private Account local(String jid) {
        return jid != null && State.domainOf(jid).equals(state.domain) ? state.account(jid) : null;
    }

    private static Xml newIq(String type, String id) {
        return new Xml("iq", CLIENT).set("type", type).set("id", id);
    }

    private static Xml newPresence(String type, String from, String to) {
        return new Xml("presence", CLIENT).set("type", type).set("from", from).set("to", to);
    }

    private static Item item(Account owner, String jid) {
        Item it = owner.roster.get(jid);
        if (it == null) {
            it = new Item(jid);
            owner.roster.put(jid, it);
        }
        return it;
    }

    private static Xml itemXml(Item it) {
        Xml x = new Xml("item", ROSTER).set("jid", it.jid).set("name", it.name).set("subscription", it.subscription());
        if (it.ask && !it.to) {
            x.set("ask", "subscribe");
        }
        for (String g : it.groups) {
            x.text("group", g);
        }
        return x;
    }

    // ---- deliveries between accounts (callers hold the state monitor)

    /** Roster push of one entry to every bound session of its owner. */
    private void push(Account owner, Xml item) {
        for (Session s : sessionsOf(owner)) {
            s.send(newIq("set", nextId("push")).set("to", s.fullJid()).add(new Xml("query", ROSTER).add(item.copy())));
        }
    }

    private void push(Account owner, Item it) {
        push(owner, itemXml(it));
    }

    /** Sends to the recipient's available sessions and keeps a copy until a ConfirmationIQ with the same id. */
    private void deliver(Account to, Xml stanza, String resource) {
        String id = stanza.attr("id");
        if (id != null) {
            for (Iterator<Xml> i = to.pending.iterator(); i.hasNext(); ) {
                if (id.equals(i.next().attr("id"))) {
                    i.remove();
                }
            }
            to.pending.add(stanza);
        }
        List<Session> targets = new ArrayList<Session>();
        for (Session s : sessionsOf(to)) {
            if (s.available && (resource == null || resource.equals(s.resource))) {
                targets.add(s);
            }
        }
        if (targets.isEmpty() && resource != null) {
            deliver(to, stanza, null);
            return;
        }
        for (Session s : targets) {
            s.send(stanza);
        }
    }

    private static void dropPendingSubscribe(Account owner, String fromBare) {
        for (Iterator<Xml> i = owner.pending.iterator(); i.hasNext(); ) {
            Xml x = i.next();
            if (x.name.equals("presence") && "subscribe".equals(x.attr("type")) && fromBare.equals(x.attr("from"))) {
                i.remove();
            }
        }
    }

    /** Current presences of from's available sessions, to to's available sessions. */
    private void sendPresences(Account from, Account to) {
        for (Session f : sessionsOf(from)) {
            if (f.available) {
                for (Session t : sessionsOf(to)) {
                    if (t.available) {
                        t.send(f.presence);
                    }
                }
            }
        }
    }

    private void sendUnavailable(Account from, Account to) {
        for (Session f : sessionsOf(from)) {
            if (f.available) {
                for (Session t : sessionsOf(to)) {
                    t.send(newPresence("unavailable", f.fullJid(), null));
                }
            }
        }
    }

    /** ab_friend_registered / ab_friend_unregistered to users whose address book holds the phone. */
    private void addressBookPush(String ns, Account who, String phone) {
        String digits = State.digits(phone);
        if (digits.isEmpty()) {
            return;
        }
        for (Account other : state.accounts.values()) {
            if (other == who) {
                continue;
            }
            for (String p : other.addressBook) {
                if (digits.equals(State.digits(p))) {
                    Xml query = new Xml("query", ns).text("jid", state.jid(who)).text("phone", p);
                    deliver(other, newIq("set", nextId("ab")).set("to", state.jid(other)).add(query), null);
                    break;
                }
            }
        }
    }

    private void telChanged(Account a, String oldTel, String newTel) {
        if (State.digits(oldTel).equals(State.digits(newTel))) {
            return;
        }
        if (oldTel != null) {
            addressBookPush("jabber:iq:ab_friend_unregistered", a, oldTel);
        }
        if (newTel != null) {
            addressBookPush("jabber:iq:ab_friend_registered", a, newTel);
        }
    }

    /** Removes an account, its entries on other rosters and its sessions (the asking one after its reply). */
    private void deleteAccount(Account a, Session asking) {
        StandInServer.log("account deleted: " + a.user);
        String bare = state.jid(a);
        for (Session s : sessionsOf(a)) {
            if (s.available) {
                s.broadcast(newPresence("unavailable", s.fullJid(), null));
            }
        }
        state.accounts.remove(a.user);
        for (Account other : state.accounts.values()) {
            if (other.roster.remove(bare) != null) {
                push(other, new Xml("item", ROSTER).set("jid", bare).set("subscription", "remove"));
            }
        }
        String tel = a.tel();
        if (tel != null) {
            addressBookPush("jabber:iq:ab_friend_unregistered", a, tel);
        }
        for (Session s : sessionsOf(a)) {
            if (s != asking) {
                s.closeStream();
            }
        }
    }

    // ---- one client connection

    final class Session implements Runnable {
        final Socket socket;
        final Thread thread;
        private Writer out;
        private volatile boolean closed;
        String domain;
        String user;
        boolean authenticated;
        String resource;
        boolean available;
        Xml presence;

        Session(Socket socket) {
            this.socket = socket;
            this.thread = new Thread(this, "stand-in xmpp " + socket.getPort());
            thread.setDaemon(true);
        }

        String fullJid() {
            return user + "@" + domain + "/" + resource;
        }

        String bareJid() {
            return user + "@" + domain;
        }

        Account account() {
            return user == null ? null : state.accounts.get(user);
        }

        @Override
        public void run() {
            try {
                socket.setTcpNoDelay(true);
                out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
                XMLInputFactory factory = XMLInputFactory.newInstance();
                factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
                factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
                factory.setProperty(XMLInputFactory.IS_COALESCING, true);
                XMLStreamReader r = factory.createXMLStreamReader(socket.getInputStream(), "UTF-8");
                // A stream restart (after SASL) arrives as a nested stream element; stanzas are read whole.
                while (r.hasNext()) {
                    int ev = r.next();
                    if (ev == XMLStreamConstants.START_ELEMENT) {
                        if ("stream".equals(r.getLocalName()) && STREAMS.equals(r.getNamespaceURI())) {
                            openStream(r.getAttributeValue(null, "to"));
                        } else {
                            Xml stanza = Xml.read(r);
                            if (TRACE) {
                                StandInServer.log("<- " + (user == null ? "?" : user) + ": " + stanza);
                            }
                            synchronized (state) {
                                if (!closed) {
                                    handle(stanza);
                                }
                            }
                        }
                    } else if (ev == XMLStreamConstants.END_ELEMENT) {
                        break;
                    }
                }
            } catch (Exception e) {
                if (!closed && !socket.isClosed()) {
                    StandInServer.log("connection ended: " + e);
                }
            } finally {
                synchronized (state) {
                    if (available && account() != null) {
                        broadcast(newPresence("unavailable", fullJid(), null));
                    }
                    available = false;
                    sessions.remove(this);
                }
                closeSocket();
            }
        }

        void send(Object stanza) {
            String text = stanza.toString();
            synchronized (this) {
                if (closed || out == null) {
                    return;
                }
                try {
                    out.write(text);
                    out.flush();
                } catch (IOException e) {
                    closeSocket();
                    return;
                }
            }
            if (TRACE) {
                StandInServer.log("-> " + (user == null ? "?" : user) + ": " + text);
            }
        }

        /** Ends the stream; the reader goes on until the client closes its side. */
        void closeStream() {
            send("</stream:stream>");
            synchronized (this) {
                closed = true;
                try {
                    socket.shutdownOutput();
                } catch (IOException ignored) {
                }
            }
        }

        void closeSocket() {
            closed = true;
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }

        private void openStream(String to) {
            domain = to == null || to.isEmpty() ? state.domain : to.toLowerCase(Locale.ROOT);
            state.domain = domain;
            StringBuilder sb = new StringBuilder("<?xml version='1.0' encoding='UTF-8'?>");
            sb.append("<stream:stream xmlns='jabber:client' xmlns:stream='").append(STREAMS).append("' id='")
                    .append(nextId("s")).append("' from='").append(Xml.escape(domain)).append("' version='1.0' xml:lang='en'>");
            sb.append("<stream:features>");
            if (!authenticated) {
                sb.append("<mechanisms xmlns='").append(SASL).append("'><mechanism>PLAIN</mechanism></mechanisms>");
                sb.append("<register xmlns='http://jabber.org/features/iq-register'/>");
            } else {
                sb.append("<bind xmlns='").append(BIND).append("'/><session xmlns='urn:ietf:params:xml:ns:xmpp-session'/>");
            }
            sb.append("</stream:features>");
            send(sb);
        }

        private void handle(Xml st) {
            if (st.name.equals("auth") && st.ns.equals(SASL)) {
                auth(st);
            } else if (st.name.equals("iq")) {
                iq(st);
            } else if (resource == null || account() == null) {
                return;
            } else if (st.name.equals("message")) {
                message(st);
            } else if (st.name.equals("presence")) {
                presence(st);
            }
        }

        // ---- SASL PLAIN and binding

        private void auth(Xml st) {
            Account a = null;
            if ("PLAIN".equals(st.attr("mechanism")) && !authenticated) {
                String[] parts;
                try {
                    parts = new String(Base64.getMimeDecoder().decode(st.text()), StandardCharsets.UTF_8).split("\u0000", -1);
                } catch (IllegalArgumentException e) {
                    parts = new String[0];
                }
                if (parts.length == 3) {
                    a = state.account(parts[1]);
                    String authzid = parts[0];
                    boolean authzOk = authzid.isEmpty() || (a != null && State.local(authzid).equals(a.user));
                    if (a != null && (!authzOk || !a.password.equals(parts[2]))) {
                        a = null;
                    }
                }
            }
            if (a == null) {
                send("<failure xmlns='" + SASL + "'><not-authorized/></failure>");
                return;
            }
            user = a.user;
            authenticated = true;
            send("<success xmlns='" + SASL + "'/>");
        }

        private void bind(Xml iq, Xml bind) {
            String res = bind.childText("resource");
            if (res == null || res.isEmpty()) {
                res = nextId("standin");
            }
            for (Session s : sessionsOf(account())) {
                if (s != this && res.equals(s.resource)) {
                    // Same resource: the newer session replaces the older one.
                    s.available = false;
                    sessions.remove(s);
                    s.send("<stream:error><conflict xmlns='urn:ietf:params:xml:ns:xmpp-streams'/></stream:error></stream:stream>");
                    s.closeSocket();
                }
            }
            resource = res;
            result(iq, new Xml("bind", BIND).add(new Xml("jid", BIND).add(fullJid())));
            for (Session s : sessionsOf(account())) {
                if (s != this) {
                    s.send(newIq("set", nextId("device")).set("to", s.fullJid()).add(new Xml("another_device", ANSA_SESSION)));
                }
            }
            StandInServer.log("logged in: " + fullJid());
        }

        // ---- iq

        private Xml reply(Xml iq, String type) {
            Xml r = newIq(type, iq.attr("id"));
            if (resource != null) {
                r.set("to", fullJid());
            }
            return r.set("from", iq.attr("to"));
        }

        private void result(Xml iq, Xml payload) {
            send(reply(iq, "result").add(payload));
        }

        private void error(Xml iq, int code, String type, String condition, String text) {
            Xml r = reply(iq, "error");
            if (iq.first() != null) {
                r.add(iq.first().copy());
            }
            Xml e = new Xml("error", CLIENT).set("code", String.valueOf(code)).set("type", type).add(new Xml(condition, STANZAS));
            if (text != null) {
                e.add(new Xml("text", STANZAS).add(text));
            }
            send(r.add(e));
        }

        private void iq(Xml st) {
            String type = st.attr("type");
            String to = st.attr("to");
            Xml q = st.first();
            String ns = q == null ? "" : q.ns;
            if (type == null) {
                return;
            }
            if (ns.equals(BIND) && authenticated && resource == null) {
                bind(st, q);
                return;
            }
            if (ns.equals(REGISTER) && (type.equals("get") || type.equals("set"))) {
                register(st, q);
                return;
            }
            if (resource == null || account() == null) {
                if (type.equals("get") || type.equals("set")) {
                    error(st, 401, "auth", "not-authorized", null);
                }
                return;
            }
            st.set("from", fullJid());
            if (to != null && !State.bare(to).equals(bareJid()) && !State.bare(to).equals(domain)) {
                if (State.bare(to).equals("search." + domain)) {
                    search(st, q);
                } else if (ns.equals(VCARD) && type.equals("get")) {
                    vcardGet(st, local(to));
                } else if (type.equals("get") || type.equals("set") || State.resource(to) != null) {
                    Session target = null;
                    for (Session s : sessionsOf(local(to))) {
                        if (s.fullJid().equals(to)) {
                            target = s;
                        }
                    }
                    if (target != null) {
                        target.send(st);
                    } else if (type.equals("get") || type.equals("set")) {
                        error(st, 503, "cancel", "service-unavailable", null);
                    }
                }
                return;
            }
            if (type.equals("result") || type.equals("error")) {
                return;
            }
            if (type.equals("setmany")) {
                addressBookMatch(st, q);
                return;
            }
            Account me = account();
            if (ns.equals("urn:ietf:params:xml:ns:xmpp-session")) {
                result(st, null);
            } else if (ns.equals(ROSTER)) {
                if (type.equals("get")) {
                    Xml query = new Xml("query", ROSTER);
                    for (Item it : me.roster.values()) {
                        query.add(itemXml(it));
                    }
                    result(st, query);
                } else {
                    rosterSet(st, q);
                }
            } else if (ns.equals(VCARD)) {
                if (type.equals("get")) {
                    vcardGet(st, me);
                } else {
                    vcardSet(st, q);
                }
            } else if (ns.equals("jabber:iq:packet_received")) {
                String id = st.attr("id");
                for (Iterator<Xml> i = me.pending.iterator(); i.hasNext(); ) {
                    if (id != null && id.equals(i.next().attr("id"))) {
                        i.remove();
                    }
                }
                result(st, null);
            } else if (ns.equals("jabber:iq:set_device_token_os_version")) {
                me.deviceToken = q.childText("device_token");
                me.osVersion = q.childText("os_version");
                result(st, null);
            } else if (ns.equals("jabber:iq:check_phone")) {
                Account holder = state.byPhone(q.childText("phone"));
                result(st, new Xml("query", ns).add(holder == null || holder == me ? "available" : "unavailable"));
            } else if (ns.equals("jabber:iq:verify_phone")) {
                verifyPhone(st, q);
            } else if (ns.equals("jabber:iq:make_call")) {
                String phone = q.childText("phone");
                if (!validPhone(phone)) {
                    error(st, 40002, "modify", "bad-request", "Bad phone format");
                    return;
                }
                String code = state.pendingCodes.get(State.digits(phone));
                if (code == null) {
                    code = state.newCode(phone);
                }
                state.lastCodes.put(State.digits(phone), code);
                StandInServer.log("call to " + phone + " reads the code: " + code);
                result(st, null);
            } else {
                result(st, null);
            }
        }

        // ---- in-band registration

        private void register(Xml st, Xml q) {
            Account me = account();
            if (st.attr("type").equals("get")) {
                Xml query = new Xml("query", REGISTER);
                if (me != null) {
                    query.add(new Xml("registered", REGISTER)).text("username", me.user);
                } else {
                    query.text("instructions", "Choose a username and password to register.");
                    for (String field : new String[] {"username", "password", "email", "first", "last", "nick"}) {
                        query.add(new Xml(field, REGISTER));
                    }
                }
                result(st, query);
                return;
            }
            if (q.child("remove") != null) {
                if (me == null) {
                    error(st, 401, "auth", "not-authorized", null);
                    return;
                }
                result(st, null);
                deleteAccount(me, this);
                closeStream();
                return;
            }
            String username = q.childText("username");
            String password = q.childText("password");
            if (password == null || password.isEmpty()) {
                error(st, 406, "modify", "not-acceptable", "Password required");
                return;
            }
            if (me != null) {
                if (username != null && !username.isEmpty() && !State.local(username).equals(me.user)) {
                    error(st, 403, "auth", "forbidden", "Not your account");
                    return;
                }
                me.password = password;
                StandInServer.log("password changed: " + me.user);
                result(st, null);
                return;
            }
            if (username == null || !username.matches("[^\\s@/\"&'<>:]+")) {
                error(st, 406, "modify", "jid-malformed", "Invalid username");
                return;
            }
            String user = username.toLowerCase(Locale.ROOT);
            String email = q.childText("email");
            if (state.accounts.containsKey(user)) {
                error(st, 409, "cancel", "conflict", "User already exists");
                return;
            }
            if (state.byEmail(email) != null) {
                error(st, 409, "cancel", "conflict", "Email already in use by another account");
                return;
            }
            Account a = new Account(user);
            a.password = password;
            a.email = email;
            a.first = q.childText("first");
            a.last = q.childText("last");
            a.nick = q.childText("nick");
            a.vcard = registeredVCard(a);
            state.accounts.put(user, a);
            StandInServer.log("account created: " + user + " (" + email + ")");
            result(st, null);
        }

        // ---- vCard

        /** The vCard a new account starts with, from its registration fields (the app reads its own JABBERID, FN, EMAIL). */
        private Xml registeredVCard(Account a) {
            Xml v = new Xml("vCard", VCARD);
            v.sub("N").text("FAMILY", a.last).text("GIVEN", a.first);
            String first = a.first == null ? "" : a.first;
            String last = a.last == null ? "" : a.last;
            v.text("FN", (first + " " + last).trim()).text("NICKNAME", a.nick).text("JABBERID", state.jid(a));
            if (a.email != null && !a.email.isEmpty()) {
                v.sub("EMAIL").add(new Xml("HOME", VCARD)).add(new Xml("INTERNET", VCARD)).add(new Xml("PREF", VCARD))
                        .text("USERID", a.email);
            }
            return v;
        }

        private void vcardGet(Xml st, Account of) {
            Xml v = of == null || of.vcard == null ? new Xml("vCard", VCARD) : of.vcard.copy();
            if (of == null) {
                Xml r = reply(st, "error").add(v);
                send(r.add(new Xml("error", CLIENT).set("code", "404").set("type", "cancel").add(new Xml("item-not-found", STANZAS))));
            } else {
                send(reply(st, "result").set("from", state.jid(of)).add(v));
            }
        }

        private void vcardSet(Xml st, Xml v) {
            Account me = account();
            String email = State.vcardEmail(v);
            Account holder = state.byEmail(email);
            if (holder != null && holder != me) {
                error(st, 409, "cancel", "conflict", "Email already in use by another account");
                return;
            }
            String oldTel = me.tel();
            me.vcard = v.copy();
            if (email != null && !email.isEmpty()) {
                me.email = email;
            }
            result(st, null);
            telChanged(me, oldTel, me.tel());
        }

        // ---- phone verification

        private boolean validPhone(String phone) {
            return phone != null && phone.trim().matches("\\+?[0-9]{10,16}");
        }

        private void verifyPhone(Xml st, Xml q) {
            Account me = account();
            String phone = q.childText("phone");
            String code = q.childText("code");
            if (!validPhone(phone) || (code != null && !code.matches("[0-9]{4,8}"))) {
                error(st, 40001, "modify", "bad-request", "Bad format");
                return;
            }
            phone = phone.trim();
            if (code == null) {
                StandInServer.log("SMS code for " + phone + ": " + state.newCode(phone));
                result(st, null);
                return;
            }
            Account holder = state.byPhone(phone);
            if (holder != null && holder != me) {
                error(st, 40003, "cancel", "conflict", "Phone number unavailable");
                return;
            }
            if (!code.equals(state.pendingCodes.get(State.digits(phone)))) {
                error(st, 40004, "modify", "not-acceptable", "Wrong code");
                return;
            }
            state.pendingCodes.remove(State.digits(phone));
            String oldTel = me.tel();
            if (me.vcard == null) {
                me.vcard = new Xml("vCard", VCARD);
            }
            me.vcard.removeChildren("TEL");
            me.vcard.text("TEL", phone);
            StandInServer.log("phone verified: " + me.user + " " + phone);
            result(st, null);
            for (Session s : sessionsOf(me)) {
                s.send(newIq("set", "phone_verified").set("to", s.fullJid()).add(me.vcard.copy()));
            }
            telChanged(me, oldTel, phone);
        }

        // ---- roster

        private void rosterSet(Xml st, Xml q) {
            Xml x = q == null ? null : q.child("item");
            if (x == null || x.attr("jid") == null) {
                error(st, 400, "modify", "bad-request", null);
                return;
            }
            Account me = account();
            String myJid = bareJid();
            String jid = State.bare(x.attr("jid"));
            Account contact = local(jid);
            String sub = x.attr("subscription");
            if ("remove".equals(sub)) {
                Item mine = me.roster.remove(jid);
                if (mine != null) {
                    push(me, new Xml("item", ROSTER).set("jid", jid).set("subscription", "remove"));
                    if (contact != null && contact != me) {
                        Item theirs = contact.roster.get(myJid);
                        if (mine.to || mine.ask) {
                            if (theirs != null && theirs.from) {
                                theirs.from = false;
                                push(contact, theirs);
                            }
                            deliver(contact, newPresence("unsubscribe", myJid, jid).set("id", nextId("p")), null);
                            sendUnavailable(contact, me);
                        }
                        if (mine.from) {
                            if (theirs != null && (theirs.to || theirs.ask)) {
                                theirs.to = false;
                                theirs.ask = false;
                                push(contact, theirs);
                            }
                            deliver(contact, newPresence("unsubscribed", myJid, jid).set("id", nextId("p")), null);
                            sendUnavailable(me, contact);
                        }
                        if (theirs != null && mine.groups.contains(BLOCKED) && theirs.groups.remove(BLOCKED_ME)) {
                            push(contact, theirs);
                        }
                    }
                }
                result(st, null);
                return;
            }
            Item mine = item(me, jid);
            boolean wasBlocked = mine.groups.contains(BLOCKED);
            boolean wasBoth = mine.to && mine.from;
            boolean force = "force_both".equals(sub);
            mine.name = x.attr("name");
            mine.groups.clear();
            for (Xml g : x.elements()) {
                if (g.name.equals("group") && !g.text().isEmpty()) {
                    mine.groups.add(g.text());
                }
            }
            Item theirs = contact == null || contact == me ? null : contact.roster.get(myJid);
            // has_blocked_me is the server's: it follows the contact's 2_blocked group.
            mine.groups.remove(BLOCKED_ME);
            if (theirs != null && theirs.groups.contains(BLOCKED)) {
                mine.groups.add(BLOCKED_ME);
            }
            if (force) {
                mine.to = true;
                mine.from = true;
                mine.ask = false;
                dropPendingSubscribe(me, jid);
            }
            push(me, mine);
            result(st, null);
            if (contact == null || contact == me) {
                return;
            }
            boolean changed = false;
            if (force && (theirs == null || !theirs.to || !theirs.from)) {
                theirs = item(contact, myJid);
                theirs.to = true;
                theirs.from = true;
                theirs.ask = false;
                changed = true;
            }
            // An accepted friend request (force_both with Friends) makes each the other's friend.
            if (force && mine.groups.contains(FRIENDS)) {
                theirs = item(contact, myJid);
                changed |= theirs.groups.add(FRIENDS);
            }
            boolean blocked = mine.groups.contains(BLOCKED);
            if (blocked && !wasBlocked) {
                theirs = item(contact, myJid);
                changed |= theirs.groups.add(BLOCKED_ME);
            } else if (!blocked && wasBlocked && theirs != null) {
                changed |= theirs.groups.remove(BLOCKED_ME);
            }
            if (changed) {
                push(contact, theirs);
            }
            if (force && !wasBoth) {
                sendPresences(me, contact);
                sendPresences(contact, me);
            }
        }

        // ---- presence

        /** A presence without a to: to the contacts subscribed to this user and to the user's other sessions. */
        void broadcast(Xml p) {
            Account me = account();
            for (Item it : me.roster.values()) {
                Account c = it.from ? local(it.jid) : null;
                if (c != null && c != me) {
                    for (Session s : sessionsOf(c)) {
                        if (s.available) {
                            s.send(p);
                        }
                    }
                }
            }
            for (Session s : sessionsOf(me)) {
                if (s != this && s.available) {
                    s.send(p);
                }
            }
        }

        private void presence(Xml p) {
            Account me = account();
            String type = p.attr("type");
            String to = p.attr("to");
            if (type == null || type.equals("unavailable")) {
                p.set("from", fullJid());
                if (to != null) {
                    Account c = local(to);
                    for (Session s : sessionsOf(c)) {
                        if (s.available && (State.resource(to) == null || s.fullJid().equals(to))) {
                            s.send(p);
                        }
                    }
                    return;
                }
                boolean initial = type == null && !available;
                available = type == null;
                presence = available ? p : null;
                broadcast(p);
                if (initial) {
                    // Answers the probes: the presence of every contact this user is subscribed to.
                    for (Item it : me.roster.values()) {
                        Account c = it.to ? local(it.jid) : null;
                        if (c != null && c != me) {
                            for (Session s : sessionsOf(c)) {
                                if (s.available) {
                                    send(s.presence);
                                }
                            }
                        }
                    }
                    for (Session s : sessionsOf(me)) {
                        if (s != this && s.available) {
                            send(s.presence);
                        }
                    }
                    for (Xml x : new ArrayList<Xml>(me.pending)) {
                        send(x);
                    }
                }
                return;
            }
            if (to == null) {
                return;
            }
            String myJid = bareJid();
            String jid = State.bare(to);
            Account contact = local(jid);
            Xml out = p.copy().set("from", myJid).set("to", jid);
            if (type.equals("subscribe")) {
                Item mine = item(me, jid);
                Item theirs = contact == null ? null : contact.roster.get(myJid);
                if (theirs != null && theirs.from) {
                    // Already approved: the server answers for the contact.
                    if (!mine.to || mine.ask) {
                        mine.to = true;
                        mine.ask = false;
                        push(me, mine);
                    }
                    send(newPresence("subscribed", jid, myJid));
                    sendPresences(contact, me);
                    return;
                }
                if (!mine.to && !mine.ask) {
                    mine.ask = true;
                    push(me, mine);
                }
                if (contact != null) {
                    dropPendingSubscribe(contact, myJid);
                    deliver(contact, out, null);
                }
            } else if (type.equals("subscribed")) {
                Item mine = item(me, jid);
                if (!mine.from) {
                    mine.from = true;
                    push(me, mine);
                }
                dropPendingSubscribe(me, jid);
                if (contact != null) {
                    Item theirs = item(contact, myJid);
                    if (!theirs.to || theirs.ask) {
                        theirs.to = true;
                        theirs.ask = false;
                        push(contact, theirs);
                    }
                    deliver(contact, out, null);
                    sendPresences(me, contact);
                }
            } else if (type.equals("unsubscribe")) {
                Item mine = me.roster.get(jid);
                if (mine != null && (mine.to || mine.ask)) {
                    mine.to = false;
                    mine.ask = false;
                    push(me, mine);
                }
                if (contact != null) {
                    Item theirs = contact.roster.get(myJid);
                    if (theirs != null && theirs.from) {
                        theirs.from = false;
                        push(contact, theirs);
                    }
                    deliver(contact, out, null);
                    sendUnavailable(contact, me);
                }
            } else if (type.equals("unsubscribed")) {
                Item mine = me.roster.get(jid);
                if (mine != null && mine.from) {
                    mine.from = false;
                    push(me, mine);
                }
                dropPendingSubscribe(me, jid);
                if (contact != null) {
                    Item theirs = contact.roster.get(myJid);
                    if (theirs != null && (theirs.to || theirs.ask)) {
                        theirs.to = false;
                        theirs.ask = false;
                        push(contact, theirs);
                    }
                    deliver(contact, out, null);
                    sendUnavailable(me, contact);
                }
            } else if (type.equals("probe")) {
                Item mine = me.roster.get(jid);
                if (contact != null && mine != null && mine.to) {
                    for (Session s : sessionsOf(contact)) {
                        if (s.available) {
                            send(s.presence);
                        }
                    }
                }
            }
        }

        // ---- messages

        private void message(Xml m) {
            m.set("from", fullJid());
            Xml ansa = m.child("ansa", ANSA_MESSAGE);
            if ("system".equals(m.attr("type")) && ansa != null && "delete_account".equals(ansa.childText("action"))) {
                Xml done = new Xml("message", CLIENT).set("type", "result").set("id", m.attr("id"))
                        .set("to", fullJid()).set("from", domain).add(ansa.copy());
                send(done);
                // the client closes its own connection on the result (closing here races its close)
                deleteAccount(account(), this);
                return;
            }
            String to = m.attr("to");
            Account recipient = local(to);
            if (recipient == null) {
                if (to != null) {
                    StandInServer.log("message to " + to + " dropped (no such local user)");
                }
                return;
            }
            deliver(recipient, m, State.resource(to));
        }

        // ---- user search and address-book match

        private void search(Xml st, Xml q) {
            String type = st.attr("type");
            if (q == null || !q.ns.equals(SEARCH) || !(type.equals("get") || type.equals("set"))) {
                if (type.equals("get") || type.equals("set")) {
                    error(st, 501, "cancel", "feature-not-implemented", null);
                }
                return;
            }
            if (type.equals("get")) {
                Xml form = new Xml("x", DATA).set("type", "form").text("title", "User search");
                form.text("instructions", "Fill in a field to search for users.");
                formField(form, "jid", "Username");
                formField(form, "first", "First name");
                formField(form, "last", "Last name");
                result(st, new Xml("query", SEARCH).add(form));
                return;
            }
            String[] fields = {"jid", "first", "last"};
            String[] terms = new String[3];
            Xml submitted = q.child("x", DATA);
            for (int i = 0; i < 3; i++) {
                if (submitted != null) {
                    for (Xml f : submitted.elements()) {
                        if (fields[i].equals(f.attr("var"))) {
                            terms[i] = f.childText("value");
                        }
                    }
                } else {
                    terms[i] = q.childText(fields[i]);
                }
                terms[i] = terms[i] == null ? "" : terms[i].replace("*", "").trim().toLowerCase(Locale.ROOT);
            }
            boolean any = !(terms[0] + terms[1] + terms[2]).isEmpty();
            List<Account> found = new ArrayList<Account>();
            for (Account a : state.accounts.values()) {
                String[] values = {a.user, first(a), last(a)};
                boolean match = !any;
                for (int i = 0; i < 3; i++) {
                    match |= !terms[i].isEmpty() && values[i].toLowerCase(Locale.ROOT).contains(terms[i]);
                }
                if (match) {
                    found.add(a);
                }
            }
            Xml set = q.child("set", RSM) != null ? q.child("set", RSM) : st.child("set", RSM);
            int index = set == null ? 0 : number(set.childText("index"), 0);
            int max = set == null ? Integer.MAX_VALUE : number(set.childText("max"), Integer.MAX_VALUE);
            // The index counts pages of max rows: the app asks for page 0, 1, 2... of 20 as the list scrolls.
            int first = (int) Math.min((long) index * max, found.size());
            List<Account> page = found.subList(first, (int) Math.min((long) first + max, found.size()));
            Xml query = new Xml("query", SEARCH);
            if (submitted == null) {
                for (Account a : page) {
                    query.add(new Xml("item", SEARCH).set("jid", state.jid(a)).text("first", first(a)).text("last", last(a))
                            .text("nick", a.nick == null ? "" : a.nick).text("email", nonNull(a.email())));
                }
            } else {
                Xml x = new Xml("x", DATA).set("type", "result");
                Xml reported = x.sub("reported");
                for (String f : new String[] {"jid", "first", "last", "phone", "email"}) {
                    reported.add(new Xml("field", DATA).set("var", f).set("type", f.equals("jid") ? "jid-single" : "text-single"));
                }
                for (Account a : page) {
                    Xml row = x.sub("item");
                    rowField(row, "jid", state.jid(a));
                    rowField(row, "first", first(a));
                    rowField(row, "last", last(a));
                    rowField(row, "phone", nonNull(a.tel()));
                    rowField(row, "email", nonNull(a.email()));
                }
                query.add(x);
                if (set != null) {
                    query.add(new Xml("set", RSM).text("count", String.valueOf(found.size())));
                }
            }
            result(st, query);
        }

        private void addressBookMatch(Xml st, Xml q) {
            Account me = account();
            me.addressBook.clear();
            Xml x = new Xml("x", DATA).set("type", "result");
            x.sub("reported").add(new Xml("field", DATA).set("var", "jid")).add(new Xml("field", DATA).set("var", "phone"));
            for (Xml item : q == null ? new ArrayList<Xml>() : q.elements()) {
                String phone = item.childText("phone");
                if (phone == null || phone.isEmpty()) {
                    continue;
                }
                me.addressBook.add(phone);
                Account holder = state.byPhone(phone);
                if (holder != null) {
                    Xml row = x.sub("item");
                    rowField(row, "jid", state.jid(holder));
                    rowField(row, "phone", phone);
                }
            }
            result(st, new Xml("query", SEARCH).add(x));
        }
    }

    private static void formField(Xml form, String var, String label) {
        form.add(new Xml("field", DATA).set("type", "text-single").set("var", var).set("label", label));
    }

    private static void rowField(Xml row, String var, String value) {
        row.add(new Xml("field", DATA).set("var", var).text("value", value));
    }

    private static String first(Account a) {
        String v = State.vcardName(a.vcard, "GIVEN");
        return v != null && !v.isEmpty() ? v : nonNull(a.first);
    }

    private static String last(Account a) {
        String v = State.vcardName(a.vcard, "FAMILY");
        return v != null && !v.isEmpty() ? v : nonNull(a.last);
    }

    private static String nonNull(String s) {
        return s == null ? "" : s;
    }

    private static int number(String s, int fallback) {
        try {
            return s == null ? fallback : Math.max(0, Integer.parseInt(s.trim()));
        } catch (NumberFormatException e) {
            return fallback;
        }
    }
}

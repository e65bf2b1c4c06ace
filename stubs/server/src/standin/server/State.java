// Part of the stand-in for the app's servers (stubs/server): what the server keeps while it runs.
package standin.server;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/** Accounts with their vCards, rosters, pending stanzas and address books, plus phone codes. Guarded by its own monitor. */
final class State {

    static final class Account {
        final String user;
        String password;
        String email;
        String first;
        String last;
        String nick;
        /** The whole vCard element as the client stored it (null until a set). */
        Xml vcard;
        String deviceToken;
        String osVersion;
        final Map<String, Item> roster = new LinkedHashMap<String, Item>();
        /** Messages, presences and pushes not yet acknowledged by a ConfirmationIQ, oldest first. */
        final List<Xml> pending = new ArrayList<Xml>();
        /** Phones (as the client sent them) of the last address-book match. */
        final Set<String> addressBook = new LinkedHashSet<String>();

        Account(String user) {
            this.user = user;
        }

        String tel() {
            return vcardTel(vcard);
        }

        String email() {
            String e = vcardEmail(vcard);
            return e == null || e.isEmpty() ? email : e;
        }
    }

    /** A roster entry; to/from as in RFC 6121, sent to clients as both or none. */
    static final class Item {
        final String jid;
        String name;
        boolean to;
        boolean from;
        boolean ask;
        final Set<String> groups = new LinkedHashSet<String>();

        Item(String jid) {
            this.jid = jid;
        }

        String subscription() {
            return to && from ? "both" : "none";
        }
    }

    final Map<String, Account> accounts = new LinkedHashMap<String, Account>();
    /** Phone digits to the code waiting for verification. */
    final Map<String, String> pendingCodes = new HashMap<String, String>();
    /** Phone digits to the last code sent (read by tests and /stub/sms_code). */
    final Map<String, String> lastCodes = new HashMap<String, String>();
    /** The XMPP domain: what the clients connect to. */
    volatile String domain = "127.0.0.1";
    private final SecureRandom random = new SecureRandom();

    /** Account of a localpart or of any jid form. */
    Account account(String jidOrUser) {
        return jidOrUser == null ? null : accounts.get(local(jidOrUser));
    }

    Account byEmail(String email) {
        if (email == null || email.trim().isEmpty()) {
            return null;
        }
        for (Account a : accounts.values()) {
            if (email.trim().equalsIgnoreCase(a.email())) {
                return a;
            }
        }
        return null;
    }

    /** The account whose vCard TEL is this phone (compared by digits). */
    Account byPhone(String phone) {
        String d = digits(phone);
        if (d.isEmpty()) {
            return null;
        }
        for (Account a : accounts.values()) {
            if (d.equals(digits(a.tel()))) {
                return a;
            }
        }
        return null;
    }

    String newCode(String phone) {
        String code = String.format("%04d", random.nextInt(10000));
        pendingCodes.put(digits(phone), code);
        lastCodes.put(digits(phone), code);
        return code;
    }

    String jid(Account a) {
        return a.user + "@" + domain;
    }

    // ---- jid helpers

    static String bare(String jid) {
        int slash = jid.indexOf('/');
        return (slash < 0 ? jid : jid.substring(0, slash)).toLowerCase(Locale.ROOT);
    }

    static String local(String jid) {
        String b = bare(jid);
        int at = b.indexOf('@');
        return at < 0 ? b : b.substring(0, at);
    }

    static String domainOf(String jid) {
        String b = bare(jid);
        int at = b.indexOf('@');
        return at < 0 ? b : b.substring(at + 1);
    }

    static String resource(String jid) {
        int slash = jid.indexOf('/');
        return slash < 0 ? null : jid.substring(slash + 1);
    }

    static String digits(String phone) {
        return phone == null ? "" : phone.replaceAll("[^0-9]", "");
    }

    // ---- vCard fields (vcard-temp as the stock and the app's VCard write them)

    static String vcardTel(Xml vcard) {
        Xml tel = vcard == null ? null : vcard.child("TEL");
        if (tel == null) {
            return null;
        }
        String number = tel.childText("NUMBER");
        return number != null ? number : tel.text();
    }

    static String vcardEmail(Xml vcard) {
        Xml email = vcard == null ? null : vcard.child("EMAIL");
        if (email == null) {
            return null;
        }
        String userId = email.childText("USERID");
        return userId != null ? userId : email.text();
    }

    static String vcardName(Xml vcard, String part) {
        Xml n = vcard == null ? null : vcard.child("N");
        return n == null ? null : n.childText(part);
    }

    /** PHOTO as BINVAL child or as plain base64 text. */
    static String vcardPhoto(Xml vcard) {
        Xml photo = vcard == null ? null : vcard.child("PHOTO");
        if (photo == null) {
            return null;
        }
        String bin = photo.childText("BINVAL");
        return bin != null ? bin : photo.text();
    }
}

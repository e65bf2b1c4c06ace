/*
 * Stand-in for org.jivesoftware.smack.Roster of Smack 3.2.1. The app was written against a
 * customised Smack (asmack); this class takes the stock class's place on the class path. It keeps
 * the stock members that the app and the served smack/smackx jars call, re-written from the stock
 * class. Added for the app:
 * createEntry(String, String, String[], RosterPacket.ItemType), a roster set whose item carries the
 * given subscription (e.g. force_both; null: none), answered like the stock createEntry.
 */
package org.jivesoftware.smack;

import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.RosterPacket;
import org.jivesoftware.smack.util.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class Roster {

    /**
     * This stub has no setDefaultSubscriptionMode, unlike Smack's Roster, so every new Roster
     * starts in accept_all until setSubscriptionMode is called on it.
     */
    private static SubscriptionMode defaultSubscriptionMode = SubscriptionMode.accept_all;

    private Connection connection;
    private final Map<String, RosterGroup> groups;
    private final Map<String, RosterEntry> entries;
    private final List<RosterEntry> unfiledEntries;
    private final List<RosterListener> rosterListeners;
    // bare jid (lower case) -> resource -> presence
    private Map<String, Map<String, Presence>> presenceMap;
    // the first roster result has arrived (XMPPConnection waits for it after login)
    boolean rosterInitialized = false;
    private PresencePacketListener presencePacketListener;

    private SubscriptionMode subscriptionMode = getDefaultSubscriptionMode();

    public static SubscriptionMode getDefaultSubscriptionMode() {
        return defaultSubscriptionMode;
    }

    Roster(final Connection connection) {
        this.connection = connection;
        groups = new ConcurrentHashMap<String, RosterGroup>();
        unfiledEntries = new CopyOnWriteArrayList<RosterEntry>();
        entries = new ConcurrentHashMap<String, RosterEntry>();
        rosterListeners = new CopyOnWriteArrayList<RosterListener>();
        presenceMap = new ConcurrentHashMap<String, Map<String, Presence>>();
        PacketFilter rosterFilter = new PacketTypeFilter(RosterPacket.class);
        connection.addPacketListener(new RosterPacketListener(), rosterFilter);
        PacketFilter presenceFilter = new PacketTypeFilter(Presence.class);
        presencePacketListener = new PresencePacketListener();
        connection.addPacketListener(presencePacketListener, presenceFilter);

        // Contacts are marked offline when the connection closes.
        final ConnectionListener connectionListener = new AbstractConnectionListener() {

            public void connectionClosed() {
                setOfflinePresences();
            }

            public void connectionClosedOnError(Exception e) {
                setOfflinePresences();
            }
        };

        // The listener can only be added once the connection is connected.
        if (!this.connection.isConnected()) {
            Connection.addConnectionCreationListener(new ConnectionCreationListener() {
                public void connectionCreated(Connection createdConnection) {
                    if (createdConnection.equals(Roster.this.connection)) {
                        Roster.this.connection.addConnectionListener(connectionListener);
                    }
                }
            });
        } else {
            connection.addConnectionListener(connectionListener);
        }
    }

    public void setSubscriptionMode(SubscriptionMode subscriptionMode) {
        this.subscriptionMode = subscriptionMode;
    }

    /**
     * Asks the server for the roster again.
     */
    public void reload() {
        checkRosterUsable();
        connection.sendPacket(new RosterPacket());
    }

    public void addRosterListener(RosterListener rosterListener) {
        if (!rosterListeners.contains(rosterListener)) {
            rosterListeners.add(rosterListener);
        }
    }

    public void removeRosterListener(RosterListener rosterListener) {
        rosterListeners.remove(rosterListener);
    }

    /**
     * A local group; it reaches the server once an entry is added to it.
     */
    public RosterGroup createGroup(String name) {
        checkRosterUsable();
        if (groups.containsKey(name)) {
            throw new IllegalArgumentException("Group with name " + name + " alread exists.");
        }
        RosterGroup group = new RosterGroup(name, connection);
        groups.put(name, group);
        return group;
    }

    /**
     * Adds or updates the entry on the server, then asks the user for a subscription.
     */
    public void createEntry(String user, String name, String[] groups) throws XMPPException {
        createEntry(user, name, groups, null);

        // Create a presence subscription packet and send.
        Presence presencePacket = new Presence(Presence.Type.subscribe);
        presencePacket.setTo(user);
        connection.sendPacket(presencePacket);
    }

    /**
     * Adds or updates the entry on the server with the given subscription type in the roster set
     * (force_both: the server makes the subscription mutual on both sides). No subscription
     * request is sent.
     */
    public void createEntry(String user, String name, String[] groups, RosterPacket.ItemType itemType)
            throws XMPPException {
        checkRosterUsable();

        RosterPacket rosterPacket = new RosterPacket();
        rosterPacket.setType(IQ.Type.SET);
        RosterPacket.Item item = new RosterPacket.Item(user, name);
        item.setItemType(itemType);
        if (groups != null) {
            for (String group : groups) {
                if (group != null && group.trim().length() > 0) {
                    item.addGroupName(group);
                }
            }
        }
        rosterPacket.addRosterItem(item);
        setAndWait(rosterPacket);
    }

    private void checkRosterUsable() {
        if (!connection.isAuthenticated()) {
            throw new IllegalStateException("Not logged in to server.");
        }
        if (connection.isAnonymous()) {
            throw new IllegalStateException("Anonymous users can't have a roster.");
        }
    }

    /**
     * Sends a roster set and waits for the server's answer.
     */
    private void setAndWait(RosterPacket packet) throws XMPPException {
        PacketCollector collector = connection.createPacketCollector(new PacketIDFilter(packet.getPacketID()));
        connection.sendPacket(packet);
        IQ response = (IQ) collector.nextResult(SmackConfiguration.getPacketReplyTimeout());
        collector.cancel();
        if (response == null) {
            throw new XMPPException("No response from the server.");
        } else if (response.getType() == IQ.Type.ERROR) {
            throw new XMPPException(response.getError());
        }
    }

    /**
     * Removes the entry on the server (roster set with subscription remove); nothing happens for
     * an entry that is not in the roster.
     */
    public void removeEntry(RosterEntry entry) throws XMPPException {
        checkRosterUsable();
        if (!entries.containsKey(entry.getUser())) {
            return;
        }
        RosterPacket packet = new RosterPacket();
        packet.setType(IQ.Type.SET);
        RosterPacket.Item item = RosterEntry.toRosterItem(entry);
        item.setItemType(RosterPacket.ItemType.remove);
        packet.addRosterItem(item);
        setAndWait(packet);
    }

    public int getEntryCount() {
        return getEntries().size();
    }

    public Collection<RosterEntry> getEntries() {
        Set<RosterEntry> allEntries = new HashSet<RosterEntry>();
        for (RosterGroup rosterGroup : getGroups()) {
            allEntries.addAll(rosterGroup.getEntries());
        }
        allEntries.addAll(unfiledEntries);
        return Collections.unmodifiableCollection(allEntries);
    }

    public RosterEntry getEntry(String user) {
        if (user == null) {
            return null;
        }
        return entries.get(user.toLowerCase());
    }

    public boolean contains(String user) {
        return getEntry(user) != null;
    }

    public RosterGroup getGroup(String name) {
        return groups.get(name);
    }

    public Collection<RosterGroup> getGroups() {
        return Collections.unmodifiableCollection(groups.values());
    }

    /**
     * The presence of the user's available resource with the highest priority (ties: the more
     * available mode); an unavailable presence when there is none.
     */
    public Presence getPresence(String user) {
        String key = getPresenceMapKey(StringUtils.parseBareAddress(user));
        Map<String, Presence> userPresences = presenceMap.get(key);
        if (userPresences == null) {
            Presence presence = new Presence(Presence.Type.unavailable);
            presence.setFrom(user);
            return presence;
        }
        Presence presence = null;
        for (String resource : userPresences.keySet()) {
            Presence p = userPresences.get(resource);
            if (!p.isAvailable()) {
                continue;
            }
            if (presence == null || p.getPriority() > presence.getPriority()) {
                presence = p;
            } else if (p.getPriority() == presence.getPriority()) {
                Presence.Mode pMode = p.getMode();
                if (pMode == null) {
                    pMode = Presence.Mode.available;
                }
                Presence.Mode presenceMode = presence.getMode();
                if (presenceMode == null) {
                    presenceMode = Presence.Mode.available;
                }
                if (pMode.compareTo(presenceMode) < 0) {
                    presence = p;
                }
            }
        }
        if (presence == null) {
            presence = new Presence(Presence.Type.unavailable);
            presence.setFrom(user);
            return presence;
        }
        return presence;
    }

    void cleanup() {
        rosterListeners.clear();
    }

    /**
     * The presence map key of a jid: the jid itself when it is a roster entry, else its bare
     * address, in lower case.
     */
    private String getPresenceMapKey(String user) {
        if (user == null) {
            return null;
        }
        String key = user;
        if (!contains(user)) {
            key = StringUtils.parseBareAddress(user);
        }
        return key.toLowerCase();
    }

    /**
     * Feeds an unavailable presence for every known resource through the presence listener.
     */
    private void setOfflinePresences() {
        Presence packetUnavailable;
        for (String user : presenceMap.keySet()) {
            Map<String, Presence> resources = presenceMap.get(user);
            if (resources != null) {
                for (String resource : resources.keySet()) {
                    packetUnavailable = new Presence(Presence.Type.unavailable);
                    packetUnavailable.setFrom(user + "/" + resource);
                    presencePacketListener.processPacket(packetUnavailable);
                }
            }
        }
    }

    private void fireRosterChangedEvent(Collection<String> addedEntries, Collection<String> updatedEntries,
                                        Collection<String> deletedEntries) {
        for (RosterListener listener : rosterListeners) {
            if (!addedEntries.isEmpty()) {
                listener.entriesAdded(addedEntries);
            }
            if (!updatedEntries.isEmpty()) {
                listener.entriesUpdated(updatedEntries);
            }
            if (!deletedEntries.isEmpty()) {
                listener.entriesDeleted(deletedEntries);
            }
        }
    }

    private void fireRosterPresenceEvent(Presence presence) {
        for (RosterListener listener : rosterListeners) {
            listener.presenceChanged(presence);
        }
    }

    /**
     * How subscription requests from others are answered.
     */
    public enum SubscriptionMode {

        accept_all,
        reject_all,
        manual
    }

    /**
     * Keeps the presence map up to date and answers subscription requests per the mode.
     */
    private class PresencePacketListener implements PacketListener {

        public void processPacket(Packet packet) {
            Presence presence = (Presence) packet;
            String from = presence.getFrom();
            String key = getPresenceMapKey(from);

            if (presence.getType() == Presence.Type.available) {
                Map<String, Presence> userPresences;
                if (presenceMap.get(key) == null) {
                    userPresences = new ConcurrentHashMap<String, Presence>();
                    presenceMap.put(key, userPresences);
                } else {
                    userPresences = presenceMap.get(key);
                }
                // An earlier presence from the bare jid no longer applies.
                userPresences.remove("");
                userPresences.put(StringUtils.parseResource(from), presence);
                RosterEntry entry = entries.get(key);
                if (entry != null) {
                    fireRosterPresenceEvent(presence);
                }
            } else if (presence.getType() == Presence.Type.unavailable) {
                if ("".equals(StringUtils.parseResource(from))) {
                    // from the bare jid: it stands for all the user's resources
                    Map<String, Presence> userPresences;
                    if (presenceMap.get(key) == null) {
                        userPresences = new ConcurrentHashMap<String, Presence>();
                        presenceMap.put(key, userPresences);
                    } else {
                        userPresences = presenceMap.get(key);
                    }
                    userPresences.put("", presence);
                } else if (presenceMap.get(key) != null) {
                    Map<String, Presence> userPresences = presenceMap.get(key);
                    userPresences.put(StringUtils.parseResource(from), presence);
                }
                RosterEntry entry = entries.get(key);
                if (entry != null) {
                    fireRosterPresenceEvent(presence);
                }
            } else if (presence.getType() == Presence.Type.subscribe) {
                if (subscriptionMode == SubscriptionMode.accept_all) {
                    Presence response = new Presence(Presence.Type.subscribed);
                    response.setTo(presence.getFrom());
                    connection.sendPacket(response);
                } else if (subscriptionMode == SubscriptionMode.reject_all) {
                    Presence response = new Presence(Presence.Type.unsubscribed);
                    response.setTo(presence.getFrom());
                    connection.sendPacket(response);
                }
                // manual: the application answers
            } else if (presence.getType() == Presence.Type.unsubscribe) {
                if (subscriptionMode != SubscriptionMode.manual) {
                    Presence response = new Presence(Presence.Type.unsubscribed);
                    response.setTo(presence.getFrom());
                    connection.sendPacket(response);
                }
            } else if (presence.getType() == Presence.Type.error
                    && "".equals(StringUtils.parseResource(from))) {
                // An error from the bare jid replaces all the user's presences.
                Map<String, Presence> userPresences;
                if (!presenceMap.containsKey(key)) {
                    userPresences = new ConcurrentHashMap<String, Presence>();
                    presenceMap.put(key, userPresences);
                } else {
                    userPresences = presenceMap.get(key);
                    userPresences.clear();
                }
                userPresences.put("", presence);
                RosterEntry entry = entries.get(key);
                if (entry != null) {
                    fireRosterPresenceEvent(presence);
                }
            }
        }
    }

    /**
     * Applies roster results and pushes to the entries and groups, then tells the listeners.
     */
    private class RosterPacketListener implements PacketListener {

        public void processPacket(Packet packet) {
            Collection<String> addedEntries = new ArrayList<String>();
            Collection<String> updatedEntries = new ArrayList<String>();
            Collection<String> deletedEntries = new ArrayList<String>();

            RosterPacket rosterPacket = (RosterPacket) packet;
            for (RosterPacket.Item item : rosterPacket.getRosterItems()) {
                RosterEntry entry = new RosterEntry(item.getUser(), item.getName(),
                        item.getItemType(), item.getItemStatus(), Roster.this, connection);

                if (RosterPacket.ItemType.remove.equals(item.getItemType())) {
                    if (entries.containsKey(item.getUser())) {
                        entries.remove(item.getUser());
                    }
                    if (unfiledEntries.contains(entry)) {
                        unfiledEntries.remove(entry);
                    }
                    // The presences go with the entry.
                    String userPresenceKey = StringUtils.parseName(item.getUser()) + "@"
                            + StringUtils.parseServer(item.getUser());
                    presenceMap.remove(userPresenceKey);
                    deletedEntries.add(item.getUser());
                } else {
                    if (!entries.containsKey(item.getUser())) {
                        entries.put(item.getUser(), entry);
                        addedEntries.add(item.getUser());
                    } else {
                        RosterEntry oldEntry = entries.put(item.getUser(), entry);
                        RosterPacket.Item oldItem = RosterEntry.toRosterItem(oldEntry);
                        if (oldEntry == null || !oldEntry.equalsDeep(entry)
                                || !item.getGroupNames().equals(oldItem.getGroupNames())) {
                            updatedEntries.add(item.getUser());
                        }
                    }
                    if (!item.getGroupNames().isEmpty()) {
                        unfiledEntries.remove(entry);
                    } else if (!unfiledEntries.contains(entry)) {
                        unfiledEntries.add(entry);
                    }
                }

                // The groups the entry was in before this item.
                List<String> currentGroupNames = new ArrayList<String>();
                for (RosterGroup group : getGroups()) {
                    if (group.contains(entry)) {
                        currentGroupNames.add(group.getName());
                    }
                }

                if (!RosterPacket.ItemType.remove.equals(item.getItemType())) {
                    List<String> newGroupNames = new ArrayList<String>();
                    for (String groupName : item.getGroupNames()) {
                        newGroupNames.add(groupName);
                        RosterGroup group = getGroup(groupName);
                        if (group == null) {
                            group = createGroup(groupName);
                            groups.put(groupName, group);
                        }
                        group.addEntryLocal(entry);
                    }
                    // Groups the entry stays in are not left.
                    for (String newGroupName : newGroupNames) {
                        currentGroupNames.remove(newGroupName);
                    }
                }

                // Leaves the groups it is no longer in; empty groups go.
                for (String groupName : currentGroupNames) {
                    RosterGroup group = getGroup(groupName);
                    group.removeEntryLocal(entry);
                    if (group.getEntryCount() == 0) {
                        groups.remove(groupName);
                    }
                }
                for (RosterGroup group : getGroups()) {
                    if (group.getEntryCount() == 0) {
                        groups.remove(group.getName());
                    }
                }
            }

            synchronized (Roster.this) {
                rosterInitialized = true;
                Roster.this.notifyAll();
            }

            fireRosterChangedEvent(addedEntries, updatedEntries, deletedEntries);
        }
    }
}

/*
 * Stand-in for org.jivesoftware.smackx.search.UserSearchManager of smackx 3.2.1. The app was
 * written against a customised Smack (asmack); this class takes the stock class's place on the
 * class path. Every stock member is kept, re-written from the stock class. Changed for the app: the
 * fields con and userSearch are protected (the app's AnsaUserSearchManager puts its own UserSearch
 * in and uses both).
 */
package org.jivesoftware.smackx.search;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smackx.Form;
import org.jivesoftware.smackx.ReportedData;
import org.jivesoftware.smackx.ServiceDiscoveryManager;
import org.jivesoftware.smackx.packet.DiscoverInfo;
import org.jivesoftware.smackx.packet.DiscoverItems;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class UserSearchManager {

    protected Connection con;
    protected UserSearch userSearch;

    public UserSearchManager(Connection con) {
        this.con = con;
        userSearch = new UserSearch();
    }

    public Form getSearchForm(String searchService) throws XMPPException {
        return userSearch.getSearchForm(con, searchService);
    }

    public ReportedData getSearchResults(Form searchForm, String searchService) throws XMPPException {
        return userSearch.sendSearchForm(con, searchForm, searchService);
    }

    /**
     * The services of the server that offer jabber:iq:search.
     */
    public Collection getSearchServices() throws XMPPException {
        final List<String> searchServices = new ArrayList<String>();
        ServiceDiscoveryManager discoManager = ServiceDiscoveryManager.getInstanceFor(con);
        DiscoverItems items = discoManager.discoverItems(con.getServiceName());
        Iterator<DiscoverItems.Item> iter = items.getItems();
        while (iter.hasNext()) {
            DiscoverItems.Item item = iter.next();
            try {
                DiscoverInfo info;
                try {
                    info = discoManager.discoverInfo(item.getEntityID());
                } catch (XMPPException e) {
                    // this item is skipped
                    continue;
                }
                if (info.containsFeature("jabber:iq:search")) {
                    searchServices.add(item.getEntityID());
                }
            } catch (Exception e) {
                // the remaining items are not asked
                break;
            }
        }
        return searchServices;
    }
}

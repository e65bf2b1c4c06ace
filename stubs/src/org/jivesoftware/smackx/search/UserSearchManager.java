/*
 * Stand-in for org.jivesoftware.smackx.search.UserSearchManager of smackx 3.2.1. The app was
 * written against a customised Smack (asmack); this class takes the stock class's place on the
 * class path. It keeps the stock members that the app and the served smack/smackx jars call,
 * re-written from the stock class. Changed for the app: the fields con and userSearch are protected
 * (the app's AnsaUserSearchManager puts its own UserSearch in and uses both).
 */
package org.jivesoftware.smackx.search;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smackx.Form;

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
}

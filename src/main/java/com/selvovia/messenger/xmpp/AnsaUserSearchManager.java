/*
 * Search manager whose searches go through AnsaUserSearch, so callers can ask for one page of
 * results by size and offset.
 */
package com.selvovia.messenger.xmpp;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smackx.Form;
import org.jivesoftware.smackx.ReportedData;
import org.jivesoftware.smackx.search.UserSearchManager;

public class AnsaUserSearchManager extends UserSearchManager {

    public AnsaUserSearchManager(Connection con) {
        super(con);
        // Replacing the inherited userSearch field is what makes the cast in getSearchResults
        // succeed; the field must keep holding an AnsaUserSearch.
        userSearch = new AnsaUserSearch();
    }

    public ReportedData getSearchResults(Form searchForm, String searchService, int max, int index) throws XMPPException {
        return ((AnsaUserSearch)userSearch).sendSearchForm(con, searchForm, searchService, max, index);
    }

}

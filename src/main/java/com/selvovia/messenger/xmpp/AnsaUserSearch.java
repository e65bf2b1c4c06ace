/*
 * Sends a user-search form to a search service with result-set paging and turns the reply into
 * ReportedData. sendSearchForm builds a SET request and attaches the filled form plus a paging
 * element: SetExtension wraps a MaxExtension and an IndexExtension. It then blocks on a collector
 * keyed by the request's packet ID until a reply arrives or the Smack reply timeout passes. An
 * error reply makes it repeat the search through the inherited plain search, which has no paging.
 */
package com.selvovia.messenger.xmpp;

import org.apache.commons.lang3.text.StrBuilder;
import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smackx.Form;
import org.jivesoftware.smackx.ReportedData;
import org.jivesoftware.smackx.search.UserSearch;

public class AnsaUserSearch extends UserSearch {

    public AnsaUserSearch() {
        super();
    }

    /**
     * Blocks the calling thread for up to the configured packet reply timeout. max and index are
     * written verbatim into the paging element, with no range check here. Throws XMPPException
     * when no reply arrives in time.
     */
    public ReportedData sendSearchForm(Connection con, Form searchForm, String searchService, int max, int index) throws XMPPException {
        // Create a new search request
        UserSearch search = new UserSearch();

        search.setType(IQ.Type.SET);
        search.setTo(searchService);

        // Add the completed form
        search.addExtension(searchForm.getDataFormToSend());

        // Add result set paging
        search.addExtension(new SetExtension(max, index));

        // Wait for a response packet back from the server.
        PacketCollector collector = con.createPacketCollector(new PacketIDFilter(search.getPacketID()));
        // Send the packet
        con.sendPacket(search);
        // Wait up to a certain number of seconds for a reply
        IQ response = (IQ) collector.nextResult(SmackConfiguration.getPacketReplyTimeout());
        // Cancel the collector
        collector.cancel();
        if (response == null) {
            throw new XMPPException("No response from server on status set.");
        }
        // Any error type triggers the retry, so a service that rejects the paging element is still
        // searched, only without paging.
        if (response.getError() != null) {
            // Fall back to a plain search when the paged one fails
            return sendSimpleSearchForm(con, searchForm, searchService);
        } else {
            return ReportedData.getReportedDataFrom(response);
        }
    }

    /**
     * Writes a bare max element holding the page size; element name and namespace are null here,
     * and only toXML supplies content.
     */
    private static class MaxExtension implements PacketExtension {
        private int max;

        public MaxExtension(int max) {
            this.max = max;
        }

        @Override
        public String getElementName() {
            return null;
        }

        @Override
        public String getNamespace() {
            return null;
        }

        @Override
        public String toXML() {
            return "<max>" + max + "</max>";
        }
    }

    /**
     * Writes a bare index element holding the offset of the first result wanted.
     */
    private static class IndexExtension implements PacketExtension {
        private int index;

        public IndexExtension(int max) {
            this.index = max;
        }

        @Override
        public String getElementName() {
            return null;
        }

        @Override
        public String getNamespace() {
            return null;
        }

        @Override
        public String toXML() {
            return "<index>" + index + "</index>";
        }
    }

    /**
     * Wraps max and index in one set element in the namespace from getNamespace; for max 20 and
     * index 40 toXML gives a set element containing <max>20</max><index>40</index>.
     */
    private static class SetExtension implements PacketExtension {

        private PacketExtension maxExt;
        private PacketExtension indexExt;

        private SetExtension(int max, int index) {
            maxExt = new MaxExtension(max);
            indexExt = new IndexExtension(index);
        }

        @Override
        public String getElementName() {
            return null;
        }

        @Override
        public String getNamespace() {
            return "http://jabber.org/protocol/rsm";
        }

        @Override
        public String toXML() {
            final StrBuilder buffer = new StrBuilder();
            buffer.append("<set xmlns=\"").append(getNamespace()).append("\">")
                    .append(maxExt.toXML()).append(indexExt.toXML()).append("</set>");
            return buffer.toString();
        }
    }
}

/*
 * No-op implementation of every IXmppConnectionListener callback, plus a holder for the
 * connection; subclasses override only the callbacks they need. XmppConnectionUtils.notify
 * delivers these callbacks on the UI thread, each selected by an integer code.
 */
package com.selvovia.messenger.xmpp;

import com.selvovia.messenger.model.LocalContact;

import java.util.ArrayList;
import java.util.Collection;

import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.XMPPError;
import org.jivesoftware.smackx.packet.VCard;

public class XmppConnectionListener implements XmppConnection.IXmppConnectionListener {
    private XmppConnection connection;

    public XmppConnection getConnection() {
        // The assert only runs when assertions are enabled; otherwise a null field is returned
        // without complaint.
        assert connection != null;
        return connection;
    }

    public void setConnection(final XmppConnection connection) {
        // Same rule: with assertions off a null connection is stored as given.
        assert connection != null;
        this.connection = connection;
    }

    @Override
    public void onRegister() {
    }

    @Override
    public void onLogin() {
    }

    @Override
    public void onLogout() {
    }

    @Override
    public void onRemoveUser(final ArrayList<String> addresses) {
    }

    @Override
    public void onLoadingStarted() {
    }

    @Override
    public void onChangePassword() {
    }

    @Override
    public void onSearchUser(final ArrayList<VCard> addresses) {
    }

    @Override
    public void onLoadingFinished() {
    }

    @Override
    public void onBlockUser(final ArrayList<String> newGroups) {
    }

    @Override
    public void onUnblockUser(final ArrayList<String> newGroups) {
    }

    @Override
    public void onError(final Exception exception) {
    }

    @Override
    public void onUploadAvatar() {
    }

    @Override
    public void onChangeEmail() {
    }

    @Override
    public void onChangeName() {
    }

    @Override
    public void onChangeFacebookId() {
    }

    @Override
    public void onUserOffTheRecord(ArrayList<String> newGroups) {
    }

    @Override
    public void onUserOnTheRecord(ArrayList<String> newGroups) {
    }

    @Override
    public void onResetPassword(int code) {
    }

    @Override
    public void onChangePhone(Packet result) {
    }

    @Override
    public void onDeleteAccount() {
    }

    @Override
    public void onMultipleSearch(Collection<LocalContact> holder) {
    }

    @Override
    public void onUpdateAvatar(VCard vCard) {
    }

    @Override
    public void onGetLogin(String login) {
    }

    @Override
    public void onPhoneChecked(boolean inUse) {
    }

    @Override
    public void onSmsCodeRequested(XMPPError error) {
    }

    @Override
    public void onSmsCodeVerified(XMPPError error) {
    }

    @Override
    public void onCallRequested(XMPPError error) {
    }
}

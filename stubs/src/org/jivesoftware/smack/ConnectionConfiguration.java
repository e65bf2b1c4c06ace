/*
 * Stand-in for org.jivesoftware.smack.ConnectionConfiguration of Smack 3.2.1. The app was written
 * against a customised Smack (asmack); this class takes the stock class's place on the class path.
 * It keeps the stock members that the app and the served smack/smackx jars call, re-written from
 * the stock class. Changed for the app: setLoginInfo(String, String, String) is public (AnsaService
 * clears the stored login with it at logout).
 */
package org.jivesoftware.smack;

import org.jivesoftware.smack.proxy.ProxyInfo;
import org.jivesoftware.smack.util.DNSUtil;

import java.io.File;

import javax.net.SocketFactory;
import javax.security.auth.callback.CallbackHandler;

public class ConnectionConfiguration implements Cloneable {

    private String serviceName;

    private String host;
    private int port;

    /**
     * These trust and key store fields have no setters in this stub, so they keep the defaults
     * that init gives them; Smack's class has setters for each of them.
     */
    private String truststorePath;
    private String truststoreType;
    private String truststorePassword;
    private String keystorePath;
    private String keystoreType;
    private String pkcs11Library;
    /**
     * verifyChainEnabled and the self-signed, expired-certificate and domain flags below it have
     * no setters in this stub, so they stay false; Smack's ConnectionConfiguration has a public
     * setter for each.
     */
    private boolean verifyChainEnabled = false;
    private boolean verifyRootCAEnabled = false;
    private boolean selfSignedCertificateEnabled = false;
    private boolean expiredCertificatesCheckEnabled = false;
    private boolean notMatchingDomainCheckEnabled = false;

    private boolean compressionEnabled = false;

    private boolean saslAuthenticationEnabled = true;

    private CallbackHandler callbackHandler;

    private boolean debuggerEnabled = Connection.DEBUG_ENABLED;

    private boolean reconnectionAllowed = true;

    private SocketFactory socketFactory;

    private String username;
    private String password;
    private String resource;
    private boolean sendPresence = true;
    /**
     * rosterLoadedAtLogin and securityMode have no setters in this stub, unlike Smack's class, so
     * every configuration keeps true and enabled.
     */
    private boolean rosterLoadedAtLogin = true;
    private SecurityMode securityMode = SecurityMode.enabled;

    protected ProxyInfo proxy;

    /**
     * The host and port come from the DNS SRV record of the service.
     */
    public ConnectionConfiguration(String serviceName) {
        DNSUtil.HostAddress address = DNSUtil.resolveXMPPDomain(serviceName);
        init(address.getHost(), address.getPort(), serviceName, ProxyInfo.forDefaultProxy());
    }

    /**
     * The service name is the host.
     */
    public ConnectionConfiguration(String host, int port) {
        init(host, port, host, ProxyInfo.forDefaultProxy());
    }

    private void init(String host, int port, String serviceName, ProxyInfo proxy) {
        this.host = host;
        this.port = port;
        this.serviceName = serviceName;
        this.proxy = proxy;

        // The JRE's trust store by default.
        String javaHome = System.getProperty("java.home");
        truststorePath = javaHome + File.separator + "lib" + File.separator + "security"
                + File.separator + "cacerts";
        truststoreType = "jks";
        truststorePassword = "changeit";
        keystorePath = System.getProperty("javax.net.ssl.keyStore");
        keystoreType = "jks";
        pkcs11Library = "pkcs11.config";

        socketFactory = proxy.getSocketFactory();
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public String getServiceName() {
        return serviceName;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public SecurityMode getSecurityMode() {
        return securityMode;
    }

    public String getTruststorePath() {
        return truststorePath;
    }

    public String getTruststoreType() {
        return truststoreType;
    }

    public String getTruststorePassword() {
        return truststorePassword;
    }

    public String getKeystorePath() {
        return keystorePath;
    }

    public String getKeystoreType() {
        return keystoreType;
    }

    public String getPKCS11Library() {
        return pkcs11Library;
    }

    public boolean isVerifyChainEnabled() {
        return verifyChainEnabled;
    }

    public boolean isVerifyRootCAEnabled() {
        return verifyRootCAEnabled;
    }

    public void setVerifyRootCAEnabled(boolean verifyRootCAEnabled) {
        this.verifyRootCAEnabled = verifyRootCAEnabled;
    }

    public boolean isSelfSignedCertificateEnabled() {
        return selfSignedCertificateEnabled;
    }

    public boolean isExpiredCertificatesCheckEnabled() {
        return expiredCertificatesCheckEnabled;
    }

    public boolean isNotMatchingDomainCheckEnabled() {
        return notMatchingDomainCheckEnabled;
    }

    public boolean isCompressionEnabled() {
        return compressionEnabled;
    }

    public void setCompressionEnabled(boolean compressionEnabled) {
        this.compressionEnabled = compressionEnabled;
    }

    public boolean isSASLAuthenticationEnabled() {
        return saslAuthenticationEnabled;
    }

    public void setSASLAuthenticationEnabled(boolean saslAuthenticationEnabled) {
        this.saslAuthenticationEnabled = saslAuthenticationEnabled;
    }

    public boolean isDebuggerEnabled() {
        return debuggerEnabled;
    }

    public void setDebuggerEnabled(boolean debuggerEnabled) {
        this.debuggerEnabled = debuggerEnabled;
    }

    public void setReconnectionAllowed(boolean isAllowed) {
        this.reconnectionAllowed = isAllowed;
    }

    public boolean isReconnectionAllowed() {
        return this.reconnectionAllowed;
    }

    public void setSendPresence(boolean sendPresence) {
        this.sendPresence = sendPresence;
    }

    public boolean isRosterLoadedAtLogin() {
        return rosterLoadedAtLogin;
    }

    public CallbackHandler getCallbackHandler() {
        return callbackHandler;
    }

    public void setCallbackHandler(CallbackHandler callbackHandler) {
        this.callbackHandler = callbackHandler;
    }

    public SocketFactory getSocketFactory() {
        return this.socketFactory;
    }

    String getUsername() {
        return username;
    }

    String getPassword() {
        return password;
    }

    String getResource() {
        return resource;
    }

    boolean isSendPresence() {
        return sendPresence;
    }

    /**
     * The credentials of the current login (kept for reconnection).
     */
    public void setLoginInfo(String username, String password, String resource) {
        this.username = username;
        this.password = password;
        this.resource = resource;
    }

    public static enum SecurityMode {

        required,
        enabled,
        disabled
    }
}

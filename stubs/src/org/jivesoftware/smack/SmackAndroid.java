/*
 * Stand-in for org.jivesoftware.smack.SmackAndroid of asmack (not in Smack 3.2.1): the one-time
 * Smack set-up the app runs (XmppConnector) before it adds its own providers. It loads the stock
 * providers (ProviderManager reads META-INF/smack.providers of the smack and smackx jars) and
 * registers the providers of the customised packets:
 *   IQ <another_device xmlns="urn:xmpp:ansa:session"/>      -> IQ with IQ.AnotherDeviceLoggedInExtension
 *   IQ <query xmlns="jabber:iq:check_phone">TEXT</query>    -> IQ with
 *                                                              PhoneAvailableIQ.PhoneAvailableExtension
 *                                                              (TEXT "available" or "unavailable")
 *   <request xmlns="urn:xmpp:receipts"/>                    -> smackx DeliveryRequestExtension
 *   <x xmlns="message:x:screenshot"/>                       -> Message.ScreenshotExtension
 *   <x xmlns="message:x:dontaddtodb"/>                      -> Message.DontAddToDBExtension
 */
package org.jivesoftware.smack;

import android.content.Context;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.packet.PhoneAvailableIQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smackx.packet.DeliveryRequestExtension;
import org.xmlpull.v1.XmlPullParser;

public class SmackAndroid {

    private static SmackAndroid sSmackAndroid = null;

    private SmackAndroid(Context context) {
        // Reads the Smack configuration of the jars (startup classes, timeouts).
        SmackConfiguration.getVersion();

        ProviderManager pm = ProviderManager.getInstance();
        pm.addIQProvider(IQ.AnotherDeviceLoggedInExtension.ELEMENT, IQ.AnotherDeviceLoggedInExtension.NAMESPACE,
                new AnotherDeviceLoggedInProvider());
        pm.addIQProvider("query", PhoneAvailableIQ.NAMESPACE, new PhoneAvailableProvider());
        pm.addExtensionProvider(DeliveryRequestExtension.ELEMENT, DeliveryRequestExtension.NAMESPACE,
                new EmptyExtensionProvider(DeliveryRequestExtension.class));
        pm.addExtensionProvider("x", "message:x:screenshot",
                new EmptyExtensionProvider(Message.ScreenshotExtension.class));
        pm.addExtensionProvider("x", "message:x:dontaddtodb",
                new EmptyExtensionProvider(Message.DontAddToDBExtension.class));
    }

    /**
     * Sets Smack up on the first call; later calls return the same instance.
     */
    public static synchronized SmackAndroid init(Context context) {
        if (sSmackAndroid == null) {
            sSmackAndroid = new SmackAndroid(context);
        }
        return sSmackAndroid;
    }

    /**
     * Moves the parser from the start tag of an element to its end tag.
     */
    private static void skipElement(XmlPullParser parser) throws Exception {
        int depth = 1;
        while (depth > 0) {
            int eventType = parser.next();
            if (eventType == XmlPullParser.START_TAG) {
                depth++;
            } else if (eventType == XmlPullParser.END_TAG) {
                depth--;
            } else if (eventType == XmlPullParser.END_DOCUMENT) {
                return;
            }
        }
    }

    /**
     * The server's notice that the account logged in on another device.
     */
    private static class AnotherDeviceLoggedInProvider implements IQProvider {

        public IQ parseIQ(XmlPullParser parser) throws Exception {
            skipElement(parser);
            IQ iq = new IQ() {
                public String getChildElementXML() {
                    // the extension writes the element
                    return getExtensionsXML();
                }
            };
            iq.addExtension(new IQ.AnotherDeviceLoggedInExtension());
            return iq;
        }
    }

    /**
     * The answer to PhoneAvailableIQ: the query's text tells whether the phone number is free.
     */
    private static class PhoneAvailableProvider implements IQProvider {

        public IQ parseIQ(XmlPullParser parser) throws Exception {
            StringBuilder text = new StringBuilder();
            int depth = 1;
            while (depth > 0) {
                int eventType = parser.next();
                if (eventType == XmlPullParser.START_TAG) {
                    depth++;
                } else if (eventType == XmlPullParser.END_TAG) {
                    depth--;
                } else if (eventType == XmlPullParser.TEXT && depth == 1) {
                    text.append(parser.getText());
                } else if (eventType == XmlPullParser.END_DOCUMENT) {
                    break;
                }
            }
            boolean available = "available".equals(text.toString().trim());
            IQ iq = new IQ() {
                public String getChildElementXML() {
                    return "<query xmlns=\"" + PhoneAvailableIQ.NAMESPACE + "\">" + getExtensionsXML() + "</query>";
                }
            };
            iq.addExtension(new PhoneAvailableIQ.PhoneAvailableExtension(available));
            return iq;
        }
    }

    /**
     * For marker elements without content: yields a new instance of the extension class.
     */
    private static class EmptyExtensionProvider implements PacketExtensionProvider {

        private final Class<? extends PacketExtension> extensionClass;

        EmptyExtensionProvider(Class<? extends PacketExtension> extensionClass) {
            this.extensionClass = extensionClass;
        }

        public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
            skipElement(parser);
            return extensionClass.newInstance();
        }
    }
}

/*
 * Accepts a packet only when at least one of its extensions is an instance of a class fixed at
 * construction, which must be PacketExtension or one of its subtypes.
 */
package org.jivesoftware.smack.filter;

import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PacketExtension;

public class PacketExtensionInstanceFilter implements PacketFilter {
    Class cls;

    public PacketExtensionInstanceFilter(Class cls) {
        // Any other class throws IllegalArgumentException, so cls always names a PacketExtension
        // type.
        if (PacketExtension.class.isAssignableFrom(cls)) {
            this.cls = cls;
            return;
        }
        throw new IllegalArgumentException("Class must be a sub-class of PacketExtension.");
    }

    @Override
    public boolean accept(Packet packet) {
        // Stops at the first match, and isInstance also matches subclasses; a packet with no
        // extensions is rejected.
        for (PacketExtension extension : packet.getExtensions()) {
            if (this.cls.isInstance(extension)) {
                return true;
            }
        }
        return false;
    }
}

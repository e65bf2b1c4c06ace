// Part of the stand-in for the app's servers (stubs/server): a small XML element tree for XMPP stanzas.
package standin.server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/** One element: name, namespace, attributes (qualified names) and children (Xml or String). */
final class Xml {

    final String name;
    final String ns;
    final Map<String, String> attrs = new LinkedHashMap<String, String>();
    final List<Object> children = new ArrayList<Object>();

    Xml(String name, String ns) {
        this.name = name;
        this.ns = ns == null ? "" : ns;
    }

    /** Reads the element the reader stands on (START_ELEMENT) up to its end. */
    static Xml read(XMLStreamReader r) throws XMLStreamException {
        Xml e = new Xml(r.getLocalName(), r.getNamespaceURI());
        for (int i = 0; i < r.getAttributeCount(); i++) {
            String prefix = r.getAttributePrefix(i);
            String key = prefix == null || prefix.isEmpty() ? r.getAttributeLocalName(i) : prefix + ":" + r.getAttributeLocalName(i);
            e.attrs.put(key, r.getAttributeValue(i));
        }
        while (true) {
            int ev = r.next();
            if (ev == XMLStreamConstants.START_ELEMENT) {
                e.children.add(read(r));
            } else if (ev == XMLStreamConstants.CHARACTERS || ev == XMLStreamConstants.CDATA || ev == XMLStreamConstants.SPACE) {
                e.children.add(r.getText());
            } else if (ev == XMLStreamConstants.END_ELEMENT) {
                return e;
            }
        }
    }

    String attr(String key) {
        return attrs.get(key);
    }

    Xml set(String key, String value) {
        if (value == null) {
            attrs.remove(key);
        } else {
            attrs.put(key, value);
        }
        return this;
    }

    Xml add(Object child) {
        if (child != null) {
            children.add(child);
        }
        return this;
    }

    /** Adds a child element and returns it. */
    Xml sub(String childName) {
        Xml c = new Xml(childName, ns);
        children.add(c);
        return c;
    }

    /** Adds a child element holding text; returns this element. */
    Xml text(String childName, String value) {
        sub(childName).add(value == null ? "" : value);
        return this;
    }

    List<Xml> elements() {
        List<Xml> list = new ArrayList<Xml>();
        for (Object o : children) {
            if (o instanceof Xml) {
                list.add((Xml) o);
            }
        }
        return list;
    }

    Xml child(String childName) {
        for (Xml c : elements()) {
            if (c.name.equals(childName)) {
                return c;
            }
        }
        return null;
    }

    Xml child(String childName, String childNs) {
        for (Xml c : elements()) {
            if (c.name.equals(childName) && c.ns.equals(childNs)) {
                return c;
            }
        }
        return null;
    }

    /** First child element, whatever its name (the payload of an iq). */
    Xml first() {
        List<Xml> list = elements();
        return list.isEmpty() ? null : list.get(0);
    }

    String text() {
        StringBuilder sb = new StringBuilder();
        for (Object o : children) {
            if (o instanceof String) {
                sb.append(o);
            }
        }
        return sb.toString().trim();
    }

    /** Text of a child element, null when the child is missing. */
    String childText(String childName) {
        Xml c = child(childName);
        return c == null ? null : c.text();
    }

    void removeChildren(String childName) {
        for (int i = children.size() - 1; i >= 0; i--) {
            Object o = children.get(i);
            if (o instanceof Xml && ((Xml) o).name.equals(childName)) {
                children.remove(i);
            }
        }
    }

    Xml copy() {
        Xml c = new Xml(name, ns);
        c.attrs.putAll(attrs);
        for (Object o : children) {
            c.children.add(o instanceof Xml ? ((Xml) o).copy() : o);
        }
        return c;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        write(sb, "jabber:client");
        return sb.toString();
    }

    private void write(StringBuilder sb, String parentNs) {
        sb.append('<').append(name);
        if (!ns.equals(parentNs)) {
            sb.append(" xmlns=\"").append(escape(ns)).append('"');
        }
        for (Map.Entry<String, String> a : attrs.entrySet()) {
            sb.append(' ').append(a.getKey()).append("=\"").append(escape(a.getValue())).append('"');
        }
        if (children.isEmpty()) {
            sb.append("/>");
            return;
        }
        sb.append('>');
        for (Object o : children) {
            if (o instanceof Xml) {
                ((Xml) o).write(sb, ns);
            } else {
                sb.append(escape((String) o));
            }
        }
        sb.append("</").append(name).append('>');
    }

    static String escape(String s) {
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '&': sb.append("&amp;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&apos;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
}

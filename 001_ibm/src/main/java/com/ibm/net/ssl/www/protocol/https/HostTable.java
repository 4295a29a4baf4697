package com.ibm.net.ssl.www.protocol.https;

import java.util.Vector;

/**
 * Host patterns, each with a value: a host name or address that may begin
 * or end with '*', which stands for any characters.
 */
public class HostTable {
    private Vector patterns = new Vector();
    private Vector values = new Vector();

    /**
     * Adds a pattern; a '*' anywhere but at its start or end is refused.
     */
    public synchronized void put(String pattern, Object value) throws HostTableException {
        int star = pattern.indexOf('*', 1);
        if (pattern.length() == 0 || (star != -1 && star != pattern.length() - 1)) {
            throw new HostTableException(pattern);
        }
        patterns.addElement(pattern);
        values.addElement(value);
    }

    /**
     * The value of the first pattern that the host matches, or null.
     */
    public synchronized Object get(String host) {
        for (int i = 0; i < patterns.size(); i++) {
            if (matches((String)patterns.elementAt(i), host)) {
                return values.elementAt(i);
            }
        }
        return null;
    }

    private static boolean matches(String pattern, String host) {
        boolean anyStart = pattern.charAt(0) == '*';
        boolean anyEnd = pattern.length() > 1 && pattern.charAt(pattern.length() - 1) == '*';
        int start = anyStart ? 1 : 0;
        int end = anyEnd ? pattern.length() - 1 : pattern.length();
        String fixed = end > start ? pattern.substring(start, end) : "";
        if (anyStart && anyEnd) {
            return host.indexOf(fixed) != -1;
        } else if (anyStart) {
            return host.endsWith(fixed);
        } else if (anyEnd) {
            return host.startsWith(fixed);
        }
        return host.equals(fixed);
    }
}

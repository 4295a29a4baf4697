package com.ibm.net.ssl.www.protocol.http;

import java.util.Vector;

/**
 * The tokens of a header value such as an authentication challenge or a
 * keep-alive header: words and name=value pairs, separated by spaces or
 * commas, a value maybe quoted. Names are matched without regard to case.
 */
class Response {
    private Vector names = new Vector();
    private Vector values = new Vector();

    Response(String raw) {
        if (raw == null)
            return;
        int n = raw.length();
        int i = 0;
        while (i < n) {
            if (isSeparator(raw.charAt(i))) {
                i++;
                continue;
            }
            int start = i;
            while (i < n && !isSeparator(raw.charAt(i)) && raw.charAt(i) != '=')
                i++;
            String name = raw.substring(start, i);
            String value = null;
            if (i < n && raw.charAt(i) == '=') {
                i++;
                if (i < n && raw.charAt(i) == '"') {
                    int end = raw.indexOf('"', i + 1);
                    if (end < 0)
                        end = n;
                    value = raw.substring(i + 1, end);
                    i = end + 1;
                } else {
                    start = i;
                    while (i < n && !isSeparator(raw.charAt(i)))
                        i++;
                    value = raw.substring(start, i);
                }
            }
            names.addElement(name);
            values.addElement(value);
        }
    }

    private static boolean isSeparator(char c) {
        return c == ' ' || c == '\t' || c == ',';
    }

    /**
     * The n-th word or name, or null.
     */
    String getToken(int n) {
        return n < names.size() ? (String) names.elementAt(n) : null;
    }

    /**
     * The value given to the name, or null.
     */
    String getParameter(String name) {
        for (int i = 0; i < names.size(); i++) {
            if (((String) names.elementAt(i)).equalsIgnoreCase(name))
                return (String) values.elementAt(i);
        }
        return null;
    }

    int findInt(String name, int defaultValue) {
        try {
            return Integer.parseInt(getParameter(name));
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }
}

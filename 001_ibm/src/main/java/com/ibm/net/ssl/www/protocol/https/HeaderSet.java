package com.ibm.net.ssl.www.protocol.https;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * The header lines of an HTTP request or response, in order. A line without
 * a key holds a status line; a line without a value holds a request line.
 * Keys are matched without regard to case.
 */
public class HeaderSet {
    private Vector keys = new Vector();
    private Vector values = new Vector();

    public synchronized void reset() {
        keys.removeAllElements();
        values.removeAllElements();
    }

    public synchronized String getKey(int n) {
        return n >= 0 && n < keys.size() ? (String)keys.elementAt(n) : null;
    }

    public synchronized String getValue(int n) {
        return n >= 0 && n < values.size() ? (String)values.elementAt(n) : null;
    }

    /**
     * Index of the last line with this key, or -1.
     */
    public synchronized int indexOfKey(String key) {
        for (int i = keys.size() - 1; i >= 0; i--) {
            String k = (String)keys.elementAt(i);
            if (key == null ? k == null : key.equalsIgnoreCase(k)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Value of the last line with this key, or null.
     */
    public synchronized String findValue(String key) {
        int i = indexOfKey(key);
        return i < 0 ? null : (String)values.elementAt(i);
    }

    public synchronized void add(String key, String value) {
        keys.addElement(key);
        values.addElement(value);
    }

    public synchronized void prepend(String key, String value) {
        keys.insertElementAt(key, 0);
        values.insertElementAt(value, 0);
    }

    public synchronized void setAt(int n, String key, String value) {
        keys.setElementAt(key, n);
        values.setElementAt(value, n);
    }

    /**
     * Replaces the value of the last line with this key, or adds a line.
     */
    public synchronized void set(String key, String value) {
        int i = indexOfKey(key);
        if (i < 0) {
            add(key, value);
        } else {
            values.setElementAt(value, i);
        }
    }

    public synchronized void setIfNotSet(String key, String value) {
        if (findValue(key) == null) {
            add(key, value);
        }
    }

    public Map getHeaders() {
        return getHeadersExcluding(null);
    }

    /**
     * Each key with the list of its values, leaving out the keys named.
     */
    public synchronized Map getHeadersExcluding(String[] excluded) {
        Map map = new HashMap();
        for (int i = 0; i < keys.size(); i++) {
            String key = (String)keys.elementAt(i);
            boolean skip = false;
            for (int j = 0; excluded != null && j < excluded.length; j++) {
                if (key != null && key.equalsIgnoreCase(excluded[j])) {
                    skip = true;
                }
            }
            if (skip) {
                continue;
            }
            List list = (List)map.get(key);
            if (list == null) {
                list = new ArrayList();
                map.put(key, list);
            }
            list.add(values.elementAt(i));
        }
        return map;
    }

    /**
     * Writes the lines, each ended by CRLF, and the empty line that ends
     * the header. Lines cleared with setAt(n, null, null) are left out.
     */
    public synchronized void print(PrintStream out) {
        for (int i = 0; i < keys.size(); i++) {
            String key = (String)keys.elementAt(i);
            String value = (String)values.elementAt(i);
            if (key == null && value == null) {
                continue;
            }
            if (key == null) {
                out.print(value);
            } else if (value == null) {
                out.print(key);
            } else {
                out.print(key);
                out.print(": ");
                out.print(value);
            }
            out.print("\r\n");
        }
        out.print("\r\n");
    }

    /**
     * Reads header lines up to the empty line that ends them. The first
     * line, the status line, is kept without a key.
     */
    public synchronized void parseHeader(InputStream in) throws IOException {
        reset();
        while (true) {
            String line = readLine(in);
            if (line == null || line.length() == 0) {
                return;
            }
            int colon = line.indexOf(':');
            if (keys.isEmpty() || colon < 0) {
                add(null, line);
            } else {
                add(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
            }
        }
    }

    // One line as ISO-8859-1 characters without its CRLF; null at the end of the stream.
    private static String readLine(InputStream in) throws IOException {
        StringBuffer line = new StringBuffer();
        int c;
        while ((c = in.read()) != -1 && c != '\n') {
            line.append((char)c);
        }
        if (c == -1 && line.length() == 0) {
            return null;
        }
        if (line.length() > 0 && line.charAt(line.length() - 1) == '\r') {
            line.setLength(line.length() - 1);
        }
        return line.toString();
    }
}

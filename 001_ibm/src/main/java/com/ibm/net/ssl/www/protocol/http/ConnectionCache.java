package com.ibm.net.ssl.www.protocol.http;

import java.net.URL;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Kept-alive connections waiting for reuse, by protocol, host and port of
 * their URL and the socket factory they were made with (null for plain HTTP).
 * A connection taken out is no longer in the cache.
 */
public class ConnectionCache {
    // key to a Vector of {factory, connection}
    private Hashtable connections = new Hashtable();

    private static String keyOf(URL url) {
        int port = url.getPort();
        if (port == -1)
            port = url.getDefaultPort();
        return url.getProtocol() + '/' + url.getHost().toLowerCase() + ':' + port;
    }

    public synchronized void put(URL url, Object factory, HttpUrlConnection connection) {
        String key = keyOf(url);
        Vector list = (Vector) connections.get(key);
        if (list == null) {
            list = new Vector();
            connections.put(key, list);
        }
        list.addElement(new Object[] {factory, connection});
    }

    public synchronized HttpUrlConnection get(URL url, Object factory) {
        Vector list = (Vector) connections.get(keyOf(url));
        if (list == null)
            return null;
        for (int i = list.size() - 1; i >= 0; i--) {
            Object[] entry = (Object[]) list.elementAt(i);
            if (entry[0] == factory) {
                list.removeElementAt(i);
                return (HttpUrlConnection) entry[1];
            }
        }
        return null;
    }
}

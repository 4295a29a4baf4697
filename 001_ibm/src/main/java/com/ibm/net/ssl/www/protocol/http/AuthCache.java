package com.ibm.net.ssl.www.protocol.http;

import java.util.Hashtable;
import java.util.Vector;

/**
 * The authentication entries in use, by cache key. Under one key there may
 * be entries for several directories of a server.
 */
class AuthCache {
    // key to the Vector of its entries
    private Hashtable entries = new Hashtable();

    /**
     * Stores the entry; one stored before for the same directory is replaced.
     */
    synchronized void put(String key, AuthenticationInfo info) {
        Vector list = (Vector) entries.get(key);
        if (list == null) {
            list = new Vector();
            entries.put(key, list);
        }
        for (int i = list.size() - 1; i >= 0; i--) {
            AuthenticationInfo old = (AuthenticationInfo) list.elementAt(i);
            if (old.directory == null ? info.directory == null : old.directory.equals(info.directory))
                list.removeElementAt(i);
        }
        list.addElement(info);
    }

    /**
     * The first entry under the key whose directory holds the path; without
     * a path, the first entry under the key. Null when there is none.
     */
    synchronized AuthenticationInfo get(String key, String path) {
        Vector list = (Vector) entries.get(key);
        if (list == null)
            return null;
        for (int i = 0; i < list.size(); i++) {
            AuthenticationInfo info = (AuthenticationInfo) list.elementAt(i);
            if (path == null || (info.directory != null && path.startsWith(info.directory)))
                return info;
        }
        return null;
    }

    synchronized void remove(String key, AuthenticationInfo info) {
        Vector list = (Vector) entries.get(key);
        if (list == null)
            return;
        list.removeElement(info);
        if (list.isEmpty())
            entries.remove(key);
    }
}

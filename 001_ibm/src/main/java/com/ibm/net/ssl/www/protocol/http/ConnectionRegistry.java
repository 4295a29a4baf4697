package com.ibm.net.ssl.www.protocol.http;

import java.util.Vector;

/**
 * The entries of the responses being read, from request until their body
 * ends or their connection is dropped. One registry, under both names its
 * callers use.
 */
class ConnectionRegistry {
    static final ConnectionRegistry INSTANCE = new ConnectionRegistry();
    static final ConnectionRegistry instance = INSTANCE;

    private Vector entries = new Vector();

    void add(ConnectionInfo info) {
        entries.addElement(info);
    }

    void remove(ConnectionInfo info) {
        entries.removeElement(info);
    }
}

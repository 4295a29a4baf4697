/*
 * Compares two host names by their resolved addresses as a privileged action, answering through
 * the caller's one-element array because run returns null.
 */
package com.ibm.net.ssl.www.protocol.http;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.PrivilegedAction;

/**
 * Sets result[0] to whether the two host names resolve to the same address.
 */
class SameHostAction implements PrivilegedAction {
    private final String host1;
    private final String host2;
    private final boolean[] result;

    SameHostAction(String host1, String host2, boolean[] result) {
        this.host1 = host1;
        this.host2 = host2;
        this.result = result;
    }

    public Object run() {
        try {
            result[0] = InetAddress.getByName(host1).equals(InetAddress.getByName(host2));
        } catch (UnknownHostException e) {
            // If either name fails to resolve, the hosts count as different.
            result[0] = false;
        }
        return null;
    }
}

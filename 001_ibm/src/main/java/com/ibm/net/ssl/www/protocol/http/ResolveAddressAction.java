/*
 * Looks up a host name's InetAddress as a privileged action; the connection argument is not kept,
 * and a failed lookup throws UnknownHostException.
 */
package com.ibm.net.ssl.www.protocol.http;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.PrivilegedExceptionAction;

/**
 * Resolves a host name to its address.
 */
class ResolveAddressAction implements PrivilegedExceptionAction {
    private final String host;

    ResolveAddressAction(SslHttpURLConnection connection, String host) {
        this.host = host;
    }

    public Object run() throws UnknownHostException {
        return InetAddress.getByName(host);
    }
}

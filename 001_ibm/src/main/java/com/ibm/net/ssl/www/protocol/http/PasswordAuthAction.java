/*
 * Asks the installed Authenticator for credentials as a privileged action, passing on the host,
 * address, port, protocol, prompt and scheme given at construction unchanged.
 */
package com.ibm.net.ssl.www.protocol.http;

import java.net.Authenticator;
import java.net.InetAddress;
import java.security.PrivilegedAction;

/**
 * Asks the installed Authenticator for a user name and password.
 */
class PasswordAuthAction implements PrivilegedAction {
    private final String host;
    private final InetAddress address;
    private final int port;
    private final String protocol;
    private final String prompt;
    private final String scheme;

    PasswordAuthAction(String host, InetAddress address, int port, String protocol,
            String prompt, String scheme) {
        this.host = host;
        this.address = address;
        this.port = port;
        this.protocol = protocol;
        this.prompt = prompt;
        this.scheme = scheme;
    }

    /**
     * When no default Authenticator is set, the result is null.
     */
    public Object run() {
        return Authenticator.requestPasswordAuthentication(host, address, port, protocol, prompt, scheme);
    }
}

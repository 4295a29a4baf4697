package com.ibm.net.ssl.www.protocol.http;

import java.security.PrivilegedAction;

/**
 * Reads the most redirects or authentication retries a request may take,
 * SslHttpURLConnection.defaultMaxRedirects when it is unset or not a number.
 */
class MaxRedirectsAction implements PrivilegedAction {
    public Object run() {
        return Integer.getInteger("", SslHttpURLConnection.defaultMaxRedirects);
    }
}

package com.ibm.net.ssl.www.protocol.http;

import java.security.PrivilegedAction;

/**
 * Reads whether the authentication info that a proxy sends back is taken in (off by default).
 */
class ProxyAuthCacheAction implements PrivilegedAction {
    public Object run() {
        return Boolean.valueOf(Boolean.getBoolean(""));
    }
}

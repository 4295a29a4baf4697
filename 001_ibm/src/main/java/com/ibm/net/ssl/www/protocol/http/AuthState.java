package com.ibm.net.ssl.www.protocol.http;

import java.security.SecureRandom;

/**
 * The digest authentication state that the entries for one server share:
 * the server's nonce and opaque value, the quality of protection chosen, and
 * the client nonce with the count of requests made under the server's nonce.
 */
class AuthState {
    String nonce;
    String opaque;
    String qop;
    String cnonce;
    private int count;

    /**
     * Takes a new server nonce: a new client nonce, and the count starts again.
     */
    synchronized void setNonce(String nonce) {
        this.nonce = nonce;
        byte[] random = new byte[8];
        new SecureRandom().nextBytes(random);
        cnonce = DigestAuthenticationInfo.hex(random);
        count = 0;
    }

    /**
     * The next request count, as eight hexadecimal digits.
     */
    synchronized String nextCount() {
        count++;
        String digits = Integer.toHexString(count);
        while (digits.length() < 8)
            digits = '0' + digits;
        return digits;
    }
}

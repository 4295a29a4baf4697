package com.ibm.net.ssl.www.protocol.http;

/**
 * A response body stream that can take in the rest of its body without
 * blocking, so that its connection can be used again.
 */
interface Drainable {
    /**
     * Tells whether the whole body has been taken in.
     */
    boolean drain();
}

package com.ibm.net.ssl.www.protocol.https;

/**
 * Thrown by HostTable for a host pattern it cannot take; the message is the pattern.
 */
public class HostTableException extends Exception {
    public HostTableException(String pattern) {
        super(pattern);
    }
}

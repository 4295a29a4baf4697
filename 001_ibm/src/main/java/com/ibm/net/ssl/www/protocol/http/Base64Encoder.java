package com.ibm.net.ssl.www.protocol.http;

import java.util.Base64;

/**
 * Base64 text of bytes, as the Basic authorization header carries them.
 */
class Base64Encoder {
    String encode(byte[] data) {
        return Base64.getEncoder().encodeToString(data);
    }
}

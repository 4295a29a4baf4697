package com.ibm.net.ssl.www.protocol.http;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A request body, sent after the request's header lines.
 */
public interface RequestBody {
    void writeTo(OutputStream out) throws IOException;
}

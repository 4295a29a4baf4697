package com.ibm.net.ssl.www.protocol.http;

import java.io.ByteArrayOutputStream;

/**
 * Collects what the caller writes as the request body, so that its length
 * is known before the header lines are sent.
 */
class RequestBodyStream extends ByteArrayOutputStream implements RequestBody {
}

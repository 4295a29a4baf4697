package com.ibm.net.ssl.www.protocol.https;

/**
 * The header lines under the name that SslHttpURLConnection uses: the same
 * thing as HeaderSet, which HttpUrlConnection sends and parses.
 */
public class HeaderList extends HeaderSet {
}

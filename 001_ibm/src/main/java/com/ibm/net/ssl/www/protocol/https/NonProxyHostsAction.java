/*
 * Reads one system property inside a privileged action; HttpsConnection.getNonProxyHosts runs it
 * and turns the tokens into a lowercased host table.
 */
package com.ibm.net.ssl.www.protocol.https;

import java.security.PrivilegedAction;

class NonProxyHostsAction implements PrivilegedAction {
    private final HttpsConnection connection;

    NonProxyHostsAction(HttpsConnection connection) {
        this.connection = connection;
    }

    public Object run() {
        // The property name is decoded on each call. Null leaves the caller with an empty table,
        // so every host is then proxied.
        return System.getProperty(decrypt(""));
    }

    // XOR-decodes an obfuscated string with a five-character rolling key.
    private static String decrypt(String encoded) {
        char[] chars = encoded.toCharArray();
        int length = chars.length;
        int index = 0;

        do {
            char key;
            // Keys repeat with period five, so index 8 shares the index-3 key. Because XOR is
            // self-inverse, one routine serves both directions.
            switch(index % 5) {
            case 0:
                key = 'j';
                break;
            case 1:
                key = 'I';
                break;
            case 2:
                key = 'v';
                break;
            case 3:
                key = '*';
                break;
            default:
                key = '=';
            }

            chars[index] = (char)(chars[index] ^ key);
            index++;
        } while (index < length);

        return new String(chars);
    }
}

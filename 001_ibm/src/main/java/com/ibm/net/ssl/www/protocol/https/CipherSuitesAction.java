/*
 * Reads one system property inside a privileged action; HttpsConnection.getCipherSuites runs it
 * through AccessController and splits the result into the socket's enabled cipher suites.
 */
package com.ibm.net.ssl.www.protocol.https;

import java.security.PrivilegedAction;

class CipherSuitesAction implements PrivilegedAction {
    private final HttpsConnection connection;

    CipherSuitesAction(HttpsConnection connection) {
        this.connection = connection;
    }

    public Object run() {
        // The property name is decoded on each call. A missing property gives null, and the caller
        // then keeps the socket's default suites.
        return System.getProperty(decrypt(""));
    }

    // XOR-decodes an obfuscated string with a five-character rolling key.
    private static String decrypt(String encoded) {
        char[] chars = encoded.toCharArray();
        int length = chars.length;
        int index = 0;

        do {
            char key;
            // The key cycles every five characters, so index 7 takes the same key as index 2. XOR
            // undoes itself, so applying this twice restores the input.
            switch(index % 5) {
            case 0:
                key = '\u0011';
                break;
            case 1:
                key = '\'';
                break;
            case 2:
                key = 'x';
                break;
            case 3:
                key = 'u';
                break;
            default:
                key = '5';
            }

            chars[index] = (char)(chars[index] ^ key);
            index++;
        } while (index < length);

        return new String(chars);
    }
}

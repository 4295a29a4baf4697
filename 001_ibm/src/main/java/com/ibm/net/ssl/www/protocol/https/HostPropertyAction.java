/*
 * Reads one system property inside a privileged action; HttpsConnection.getAgent runs it and falls
 * back to its own decoded default when the result is null or empty.
 */
package com.ibm.net.ssl.www.protocol.https;

import java.security.PrivilegedAction;

class HostPropertyAction implements PrivilegedAction {
    private final HttpsConnection connection;

    HostPropertyAction(HttpsConnection connection) {
        this.connection = connection;
    }

    public Object run() {
        // The property name is decoded on every call, and no value is cached between calls.
        return System.getProperty(decrypt(""));
    }

    // XOR-decodes an obfuscated string with a five-character rolling key.
    private static String decrypt(String encoded) {
        char[] chars = encoded.toCharArray();
        int length = chars.length;
        int index = 0;

        do {
            char key;
            // The key is picked by index mod 5, so the character at index 5 reuses the index-0
            // key. The same XOR both encodes and decodes.
            switch(index % 5) {
            case 0:
                key = 'I';
                break;
            case 1:
                key = 'S';
                break;
            case 2:
                key = 'W';
                break;
            case 3:
                key = 'F';
                break;
            default:
                key = '7';
            }

            chars[index] = (char)(chars[index] ^ key);
            index++;
        } while (index < length);

        return new String(chars);
    }
}

package com.ibm.net.ssl.www.protocol.https;

import java.security.PrivilegedAction;

class ProxyPortAction implements PrivilegedAction {
    private final int[] portHolder;
    private final HttpsConnection connection;

    ProxyPortAction(HttpsConnection connection, int[] portHolder) {
        this.connection = connection;
        this.portHolder = portHolder;
    }

    public Object run() {
        if (System.getProperty(decrypt("")) != null) {
            this.portHolder[0] = Integer.getInteger(decrypt(""), 80);
        }

        return null;
    }

    // XOR-decodes an obfuscated string with a five-character rolling key.
    private static String decrypt(String encoded) {
        char[] chars = encoded.toCharArray();
        int length = chars.length;
        int index = 0;

        do {
            char key;
            switch(index % 5) {
            case 0:
                key = '\u000f';
                break;
            case 1:
                key = '\f';
                break;
            case 2:
                key = ' ';
                break;
            case 3:
                key = 'p';
                break;
            default:
                key = 'k';
            }

            chars[index] = (char)(chars[index] ^ key);
            index++;
        } while (index < length);

        return new String(chars);
    }
}

package com.ibm.net.ssl;

/**
 * An X.509 key manager of this package's interface. Its operations are those of javax.net.ssl.X509KeyManager.
 */
public interface X509KeyManager extends javax.net.ssl.X509KeyManager {
}

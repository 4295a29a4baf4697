package com.ibm.net.ssl;

/**
 * An X.509 trust manager of this package's interface. Its operations are those of javax.net.ssl.X509TrustManager.
 */
public interface X509TrustManager extends javax.net.ssl.X509TrustManager {
}

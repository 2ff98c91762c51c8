/*
 * Stand-in for the backend server's TLS certificate: a self-signed certificate for localhost
 * (SAN dns:localhost, ip:127.0.0.1), made once per JVM by the JDK's keytool into a temporary
 * PKCS12 keystore. It serves the wss signalling server, and trust() makes the calling JVM trust it.
 */
package com.weldalia.mykijunior.standin;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

final class LocalCert {
    private static final String ALIAS = "localhost";
    private static final char[] PASS = UUID.randomUUID().toString().toCharArray();
    private static KeyStore keyStore;

    private LocalCert() {
    }

    /** The keystore with the key and certificate, made on first use. */
    static synchronized KeyStore keyStore() throws IOException, GeneralSecurityException {
        if (keyStore != null) {
            return keyStore;
        }
        File dir = Files.createTempDirectory("standin-tls").toFile();
        File file = new File(dir, "localhost.p12");
        String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
        Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", ALIAS,
                "-keyalg", "EC", "-groupname", "secp256r1", "-dname", "CN=localhost",
                "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-validity", "3650",
                "-keystore", file.getPath(), "-storetype", "PKCS12",
                "-storepass", new String(PASS), "-keypass", new String(PASS))
                .redirectErrorStream(true).start();
        byte[] out = p.getInputStream().readAllBytes();
        try {
            if (p.waitFor() != 0) {
                throw new IOException("keytool failed: " + new String(out));
            }
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(file)) {
            ks.load(in, PASS);
        }
        file.delete();
        dir.delete();
        keyStore = ks;
        return ks;
    }

    static X509Certificate certificate() throws IOException, GeneralSecurityException {
        return (X509Certificate) keyStore().getCertificate(ALIAS);
    }

    /** The server side: TLS with the localhost key. */
    static SSLContext serverContext() throws IOException, GeneralSecurityException {
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore(), PASS);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, new SecureRandom());
        return ctx;
    }

    /** SHA-256 fingerprint of the certificate, colon-separated hex, as SDP writes it. */
    static String fingerprint() throws IOException, GeneralSecurityException {
        byte[] d = MessageDigest.getInstance("SHA-256").digest(certificate().getEncoded());
        StringBuilder sb = new StringBuilder();
        for (byte b : d) {
            sb.append(sb.length() == 0 ? "" : ":").append(String.format("%02X", b));
        }
        return sb.toString();
    }

    /**
     * Makes this JVM's default TLS trust the localhost certificate, besides the system's CAs:
     * SSLContext.setDefault and the HttpsURLConnection default socket factory.
     */
    static void trust() throws IOException, GeneralSecurityException {
        KeyStore ts = KeyStore.getInstance(KeyStore.getDefaultType());
        ts.load(null, null);
        ts.setCertificateEntry(ALIAS, certificate());
        X509TrustManager local = trustManager(ts);
        X509TrustManager system = trustManager(null);
        X509TrustManager both = new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                system.checkClientTrusted(chain, authType);
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                try {
                    local.checkServerTrusted(chain, authType);
                } catch (CertificateException e) {
                    system.checkServerTrusted(chain, authType);
                }
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                X509Certificate[] a = system.getAcceptedIssuers();
                X509Certificate[] all = java.util.Arrays.copyOf(a, a.length + 1);
                all[a.length] = local.getAcceptedIssuers()[0];
                return all;
            }
        };
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(null, new TrustManager[] {both}, new SecureRandom());
        SSLContext.setDefault(ctx);
        HttpsURLConnection.setDefaultSSLSocketFactory(ctx.getSocketFactory());
        // A context initialised with no trust managers (init(null, null, null)) reads the default
        // trust store: one file with the system's CAs and this certificate.
        KeyStore all = KeyStore.getInstance("PKCS12");
        all.load(null, null);
        for (X509Certificate ca : system.getAcceptedIssuers()) {
            all.setCertificateEntry(ca.getSubjectX500Principal().getName() + " " + ca.getSerialNumber(), ca);
        }
        all.setCertificateEntry(ALIAS, certificate());
        File file = File.createTempFile("standin-trust", ".p12");
        file.deleteOnExit();
        try (OutputStream out = new FileOutputStream(file)) {
            all.store(out, PASS);
        }
        System.setProperty("javax.net.ssl.trustStore", file.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", new String(PASS));
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
    }

    private static X509TrustManager trustManager(KeyStore ks) throws GeneralSecurityException {
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(ks);
        for (TrustManager tm : tmf.getTrustManagers()) {
            if (tm instanceof X509TrustManager) {
                return (X509TrustManager) tm;
            }
        }
        throw new GeneralSecurityException("no X509TrustManager");
    }
}

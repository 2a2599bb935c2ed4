/*
 * Below API 24, reads PEM text from a raw resource, splits it into X.509 certificates with
 * parseCertificates, and builds OkHttp handshake certificates that trust those certificates
 * alongside the platform CAs. The resulting socket factory and trust manager are passed to
 * HttpUtils.setupClient. Any exception along the way is logged and swallowed.
 */
package com.fenvelin.libs.compatibility;

import android.content.Context;
import android.os.Build;

import com.fenvelin.libs.util.GLog;
import com.fenvelin.libs.util.android.AndroidUtils;
import com.fenvelin.libs.util.android.HttpUtils;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import okhttp3.tls.HandshakeCertificates;

public class SSLCompat {

    public static void setupTLS12IfNeeded() {
    }

    public static void trustAdditionalCACertificatesIfNeeded(Context ctx, Integer resourceId) {
        // On API 24 and later the method returns at once and never calls HttpUtils.setupClient.
        if (Build.VERSION.SDK_INT < 24) {
            try {
                // Load the CAs from a raw resource and trust them along with the platform ones.
                String certificateText = AndroidUtils.getTextFromRawTextResource(ctx, resourceId);
                List<X509Certificate> certificates = parseCertificates(certificateText);



                HandshakeCertificates.Builder builder = new HandshakeCertificates.Builder();
                for (X509Certificate certificate : certificates) {
                    builder.addTrustedCertificate(certificate);
                }
                // Without the platform CAs, only the bundled certificates would be trusted, so
                // servers with ordinary public certificates would fail to validate.
                builder.addPlatformTrustedCertificates();
                HandshakeCertificates trustedCertificates = builder.build();

                HttpUtils.setupClient(trustedCertificates.sslSocketFactory(), trustedCertificates.trustManager(), null);

            } catch (Exception e) {
                GLog.e("OkHttpTLSCompat", "Error while trusting additional CAs", e);
            }
        }
    }

    public static List<X509Certificate> parseCertificates(String allCertificatesText) throws Exception {
        List<X509Certificate> certificates = new ArrayList<>();
        CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");

        // Splitting on the BEGIN marker leaves any preamble in tab[0], so the loop starts at 1 and
        // puts the marker back in front of each piece. For example, text with two PEM blocks
        // splits into three pieces and gives two certificates; text without the marker gives an
        // empty list.
        String[] tab = allCertificatesText.split("-----BEGIN CERTIFICATE-----");
        for (int i = 1; i < tab.length; i++) {
            String certificateText = "-----BEGIN CERTIFICATE-----" + tab[i];
            // Each piece runs up to the next BEGIN marker, so it carries its own END line. A piece
            // that fails to parse throws, and no list is returned.
            X509Certificate certificate = (X509Certificate) certificateFactory.generateCertificate(new ByteArrayInputStream(certificateText.getBytes()));
            certificates.add(certificate);
        }

        return certificates;
    }

}

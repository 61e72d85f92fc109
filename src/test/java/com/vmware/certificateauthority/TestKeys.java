package com.vmware.certificateauthority;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;

/**
 * Keys, certificates, stores and signed API requests for the tests.
 */
public final class TestKeys {
    public static KeyPair rsa() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        return generator.generateKeyPair();
    }

    public static X509Certificate selfSigned(KeyPair keys, String commonName) throws Exception {
        X500Name name = new X500Name("CN=" + commonName);
        long now = System.currentTimeMillis();
        return new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name,
                BigInteger.valueOf(now), new Date(now - 60000), new Date(now + 86400000L), name, keys.getPublic())
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())));
    }

    public static String pem(String type, byte[] der) {
        return "-----BEGIN " + type + "-----\n" + Base64.getMimeEncoder(64, new byte[] {'\n'}).encodeToString(der)
                + "\n-----END " + type + "-----";
    }

    public static X509Certificate parse(String pem) throws Exception {
        return (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(pem.getBytes(StandardCharsets.US_ASCII)));
    }

    /**
     * Writes the store NAME, NAME.crt and NAME.key, into dir and returns its keys.
     */
    public static KeyPair writeStore(Path dir, String name) throws Exception {
        KeyPair keys = rsa();
        Files.writeString(dir.resolve(name + ".crt"), pem("CERTIFICATE", selfSigned(keys, name).getEncoded()) + "\n");
        Files.writeString(dir.resolve(name + ".key"), pem("PRIVATE KEY", keys.getPrivate().getEncoded()) + "\n");
        return keys;
    }

    /**
     * A CSR for CN=test, without a trailing newline.
     */
    public static String csr() throws Exception {
        KeyPair keys = rsa();
        return pem("CERTIFICATE REQUEST", new JcaPKCS10CertificationRequestBuilder(new X500Principal("CN=test"),
                keys.getPublic()).build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())).getEncoded());
    }

    /**
     * An API request whose token is signed with stsKey.
     */
    public static String request(String service, String operation, String input, String token, PrivateKey stsKey)
            throws Exception {
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(stsKey);
        signature.update(token.getBytes(StandardCharsets.UTF_8));
        return "{\"service_id\": \"com.vmware.vcenter.certificate_authority." + service + "\", \"operation_id\": \""
                + operation + "\", \"input\": " + input + ", \"security_context\": {\"token\": \"" + token
                + "\", \"signature\": \"" + Base64.getEncoder().encodeToString(signature.sign()) + "\"}}";
    }
}

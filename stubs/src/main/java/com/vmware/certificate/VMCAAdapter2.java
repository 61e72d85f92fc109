/*
 * Stand-in for the certificate authority server and its client library: a small working CA on
 * BouncyCastle inside this process. Its self-signed root is made once per process; it signs
 * CSRs and generated certificates, remembers what it issued and reports their status (0 active,
 * 2 expired; 4 asks for all). The machine account comes from the system properties
 * certificateauthority.machine.upn and certificateauthority.machine.password.
 */
package com.vmware.certificate;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequest;

public class VMCAAdapter2 {
    private static final int ERROR_ACCESS_DENIED = 0x5;
    private static final int ERROR_INVALID_ARGUMENT = 0x57;
    private static final int STATUS_ACTIVE = 0;
    private static final int STATUS_EXPIRED = 2;
    private static final int STATUS_ALL = 4;
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final Map<BigInteger, X509Certificate> ISSUED = new LinkedHashMap<>();
    private static KeyPair rootKeys;
    private static X509Certificate root;

    public static String GetMachineUpn() {
        return System.getProperty("certificateauthority.machine.upn", "machine@localdomain");
    }

    public static String GetMachinePwd() {
        return System.getProperty("certificateauthority.machine.password", "machine-password");
    }

    public static VMCAServerContext getServerContext(String server, String account, String domain,
            String password) throws VMCAException {
        if (!(account + "@" + domain).equals(GetMachineUpn()) || !GetMachinePwd().equals(password)) {
            throw new VMCAException(ERROR_ACCESS_DENIED, "Access denied to " + server + " for " + account + "@" + domain);
        }
        return new VMCAServerContext();
    }

    public static String GetRootCertificate(VMCAServerContext context) throws VMCAException {
        try {
            return pem(root());
        } catch (Exception e) {
            throw new VMCAException(ERROR_INVALID_ARGUMENT, e.getMessage());
        }
    }

    public static String VMCAGetSignedCertificateFromCSR(VMCAServerContext context, String csr,
            long notBefore, long notAfter) throws VMCAException {
        try (PEMParser parser = new PEMParser(new StringReader(csr))) {
            Object parsed = parser.readObject();
            if (!(parsed instanceof PKCS10CertificationRequest)) {
                throw new IllegalArgumentException("no PEM certificate request found");
            }
            JcaPKCS10CertificationRequest request = new JcaPKCS10CertificationRequest((PKCS10CertificationRequest) parsed);
            if (!request.isSignatureValid(new JcaContentVerifierProviderBuilder().build(request.getPublicKey()))) {
                throw new IllegalArgumentException("the request's signature is invalid");
            }
            return issue(request.getSubject(), request.getPublicKey(), notBefore, notAfter, null);
        } catch (Exception e) {
            throw new VMCAException(ERROR_INVALID_ARGUMENT, "Invalid certificate signing request: " + e.getMessage());
        }
    }

    public static List<String> VMCAEnumCertificates(VMCAServerContext context, int status) throws VMCAException {
        List<String> certificates = new ArrayList<>();
        try {
            for (X509Certificate certificate : issued(status)) {
                certificates.add(pem(certificate));
            }
        } catch (Exception e) {
            throw new VMCAException(ERROR_INVALID_ARGUMENT, e.getMessage());
        }
        return certificates;
    }

    public static int VMCAGetCertificateCount(VMCAServerContext context, int status) {
        return issued(status).size();
    }

    public static int VMCAVerifyCertificate(VMCAServerContext context, String certificate) throws VMCAException {
        X509Certificate parsed;
        try {
            parsed = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(
                    new ByteArrayInputStream(certificate.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new VMCAException(ERROR_INVALID_ARGUMENT, e.getMessage());
        }
        synchronized (ISSUED) {
            if (!parsed.equals(ISSUED.get(parsed.getSerialNumber()))) {
                throw new VMCAException(ERROR_INVALID_ARGUMENT, "The certificate was not issued by this certificate authority");
            }
        }
        return status(parsed);
    }

    /**
     * The private key, then the public key, in PEM.
     */
    public static List<String> GenKeys(int keyLength) throws VMCAException {
        try {
            KeyPair keys = newKeys(keyLength);
            return Arrays.asList(pem(keys.getPrivate()), pem(keys.getPublic()));
        } catch (Exception e) {
            throw new VMCAException(ERROR_INVALID_ARGUMENT, e.getMessage());
        }
    }

    public static String GetPrivateKey(int keyLength) throws VMCAException {
        return GenKeys(keyLength).get(0);
    }

    /**
     * hostname may name several hosts, separated by commas; ipAddress may be null.
     */
    public static String GenCert(VMCAServerContext context, String privateKey, String commonName,
            String organization, String organizationUnit, String locality, String state, String country,
            String hostname, String ipAddress, String email, long notBefore, long notAfter) throws VMCAException {
        try (PEMParser parser = new PEMParser(new StringReader(privateKey))) {
            KeyPair keys = new JcaPEMKeyConverter().getKeyPair((PEMKeyPair) parser.readObject());
            X500Name subject = new X500NameBuilder(BCStyle.INSTANCE).addRDN(BCStyle.CN, commonName)
                    .addRDN(BCStyle.O, organization).addRDN(BCStyle.OU, organizationUnit)
                    .addRDN(BCStyle.L, locality).addRDN(BCStyle.ST, state).addRDN(BCStyle.C, country)
                    .addRDN(BCStyle.EmailAddress, email).build();
            List<GeneralName> names = new ArrayList<>();
            for (String host : hostname.split(",")) {
                names.add(new GeneralName(GeneralName.dNSName, host.trim()));
            }
            if (ipAddress != null) {
                names.add(new GeneralName(GeneralName.iPAddress, ipAddress.trim()));
            }
            names.add(new GeneralName(GeneralName.rfc822Name, email));
            return issue(subject, keys.getPublic(), notBefore, notAfter,
                    new GeneralNames(names.toArray(new GeneralName[0])));
        } catch (Exception e) {
            throw new VMCAException(ERROR_INVALID_ARGUMENT, "Unable to generate the certificate: " + e.getMessage());
        }
    }

    private static KeyPair newKeys(int keyLength) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(keyLength, RANDOM);
        return generator.generateKeyPair();
    }

    private static synchronized X509Certificate root() throws Exception {
        if (root == null) {
            rootKeys = newKeys(2048);
            X500Name name = new X500Name("CN=Certificate Authority Root, O=Stand-in");
            long now = System.currentTimeMillis();
            X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(name, new BigInteger(64, RANDOM),
                    new Date(now - 60000), new Date(now + 10 * 365 * 86400000L), name, rootKeys.getPublic())
                    .addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
            root = sign(builder);
        }
        return root;
    }

    private static X509Certificate sign(X509v3CertificateBuilder builder) throws Exception {
        return new JcaX509CertificateConverter().getCertificate(
                builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(rootKeys.getPrivate())));
    }

    /**
     * notBefore and notAfter are in seconds since the epoch.
     */
    private static String issue(X500Name subject, PublicKey key, long notBefore, long notAfter,
            GeneralNames names) throws Exception {
        BigInteger serial = new BigInteger(64, RANDOM);
        X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(root(), serial,
                new Date(notBefore * 1000), new Date(notAfter * 1000), subject, key);
        if (names != null) {
            builder.addExtension(Extension.subjectAlternativeName, false, names);
        }
        X509Certificate certificate = sign(builder);
        synchronized (ISSUED) {
            ISSUED.put(serial, certificate);
        }
        return pem(certificate);
    }

    private static int status(X509Certificate certificate) {
        return certificate.getNotAfter().before(new Date()) ? STATUS_EXPIRED : STATUS_ACTIVE;
    }

    private static List<X509Certificate> issued(int status) {
        List<X509Certificate> certificates = new ArrayList<>();
        synchronized (ISSUED) {
            for (X509Certificate certificate : ISSUED.values()) {
                if (status == STATUS_ALL || status(certificate) == status) {
                    certificates.add(certificate);
                }
            }
        }
        return certificates;
    }

    private static String pem(Object object) throws Exception {
        StringWriter out = new StringWriter();
        try (JcaPEMWriter writer = new JcaPEMWriter(out)) {
            writer.writeObject(object);
        }
        return out.toString();
    }
}

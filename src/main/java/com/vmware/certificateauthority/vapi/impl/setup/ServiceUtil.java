package com.vmware.certificateauthority.vapi.impl.setup;

import com.vmware.af.VmAfClient;
import com.vmware.vim.binding.lookup.ServiceRegistration;
import com.vmware.vim.sso.client.SecurityTokenService;
import com.vmware.vim.sso.client.SecurityTokenServiceConfig;

import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;

/**
 * Reads the certificate stores and makes the clients of the token and inventory services. A store
 * NAME is two PEM files in the store directory: NAME.crt, its certificate chain with the leaf
 * first, and NAME.key, its PKCS#8 RSA private key.
 */
public class ServiceUtil {
    /**
     * The store directory is read on every call, from this system property.
     */
    public static final String STORE_DIR_PROPERTY = "certificateauthority.store";
    private static final String DEFAULT_STORE_DIR = "/var/lib/vmware-certificateauthority/store";

    private static Path storeFile(String fileName) {
        return Paths.get(System.getProperty(STORE_DIR_PROPERTY, DEFAULT_STORE_DIR), fileName);
    }

    public static X509Certificate[] getCertsFromStore(String name) throws Exception {
        try (InputStream in = Files.newInputStream(storeFile(name + ".crt"))) {
            return CertificateFactory.getInstance("X.509").generateCertificates(in)
                    .toArray(new X509Certificate[0]);
        }
    }

    public static PrivateKey getPrivateKey(String name) throws Exception {
        String pem = new String(Files.readAllBytes(storeFile(name + ".key")), StandardCharsets.US_ASCII);
        byte[] der = Base64.getMimeDecoder().decode(pem.replaceAll("-----[A-Z ]+-----", ""));
        return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(der));
    }

    /**
     * The STS signing chain, store "sts".
     */
    public static X509Certificate[] getStsCertificates() throws Exception {
        return getCertsFromStore("sts");
    }

    public static SecurityTokenService getSecurityTokenService(
            SecurityTokenServiceConfig.HolderOfKeyConfig hokConfig) {
        return new SecurityTokenService(hokConfig);
    }

    /**
     * The inventory service on the domain controller that this machine is joined to.
     */
    public static ServiceRegistration.Endpoint getISEndpoint() throws Exception {
        String domainController = new VmAfClient("localhost").getDomainController();
        return new ServiceRegistration.Endpoint(URI.create("https://" + domainController + "/invsvc/"));
    }
}

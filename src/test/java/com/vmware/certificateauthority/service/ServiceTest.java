package com.vmware.certificateauthority.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.vmware.certificateauthority.TestKeys;
import com.vmware.certificateauthority.health.HealthStatus;

import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The service as Main starts it, called over HTTP.
 */
class ServiceTest {
    private static final Path HEALTH_FILE =
            Paths.get("/var/lib/vmware-certificateauthority/certificateathority-health.xml");
    private static final ObjectMapper JSON = new ObjectMapper();
    private static PrivateKey stsKey;
    private static URI api;

    @BeforeAll
    static void start(@TempDir Path store) throws Exception {
        stsKey = TestKeys.writeStore(store, "sts").getPrivate();
        TestKeys.writeStore(store, "machine");
        Files.writeString(store.resolve("privileges"),
                "admins=CertificateAuthority.Read,CertificateAuthority.Manage\nreaders=CertificateAuthority.Read\n");
        System.setProperty("certificateauthority.store", store.toString());
        System.setProperty("authz.privileges", store.resolve("privileges").toString());
        try (ServerSocket socket = new ServerSocket(0)) {
            System.setProperty("certificateauthority.port", String.valueOf(socket.getLocalPort()));
            api = URI.create("http://127.0.0.1:" + socket.getLocalPort() + "/api");
        }
        Files.deleteIfExists(HEALTH_FILE);
        assertNull(new Main.Main_CertificateAuthority().start(new String[] {"certificateauthority.xml"}));
    }

    private static JsonNode call(String token, PrivateKey key, String service, String operation, Object input)
            throws Exception {
        String body = TestKeys.request(service, operation, JSON.writeValueAsString(input), token, key);
        return JSON.readTree(HttpClient.newHttpClient().send(HttpRequest.newBuilder(api)
                .POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString()).body());
    }

    private static JsonNode admin(String service, String operation, Object input) throws Exception {
        return call("alice;admins", stsKey, service, operation, input).path("result");
    }

    private static String sign() throws Exception {
        return admin("sign_cert", "sign_cert_from_CSR", Map.of("csr", TestKeys.csr(), "duration", 30)).asText();
    }

    @Test
    void getRoot() throws Exception {
        X509Certificate root = TestKeys.parse(admin("get_root", "get_root", Map.of()).asText());
        root.verify(root.getPublicKey());
    }

    @Test
    void signCertFromCsr() throws Exception {
        X509Certificate root = TestKeys.parse(admin("get_root", "get_root", Map.of()).asText());
        X509Certificate certificate = TestKeys.parse(sign());
        certificate.verify(root.getPublicKey());
        assertEquals("CN=test", certificate.getSubjectX500Principal().getName());
    }

    @Test
    void enumCerts() throws Exception {
        String certificate = sign();
        assertTrue(admin("certificate", "enum_certs", Map.of("type", "CERTIFICATE_ALL")).toString()
                .contains(JSON.writeValueAsString(certificate)));
    }

    @Test
    void certStatus() throws Exception {
        assertEquals("CERTIFICATE_ACTIVE", admin("certificate", "cert_status", Map.of("cert", sign())).asText());
    }

    @Test
    void countCerts() throws Exception {
        int before = admin("certificate", "count_certs", Map.of("status", "CERTIFICATE_ALL")).asInt();
        sign();
        assertEquals(before + 1, admin("certificate", "count_certs", Map.of("status", "CERTIFICATE_ALL")).asInt());
    }

    @Test
    void generateKeys() throws Exception {
        JsonNode keys = admin("certificate", "generate_keys", Map.of("key_size", 2048));
        assertTrue(keys.get(0).asText().startsWith("-----BEGIN RSA PRIVATE KEY-----"));
        assertTrue(keys.get(1).asText().startsWith("-----BEGIN PUBLIC KEY-----"));
    }

    @Test
    void genCert() throws Exception {
        Map<String, Object> spec = Map.of("common_name", "web", "hostname", "web.example.test",
                "organization", "Example", "organization_unit", "IT", "locality", "Town",
                "state_or_province", "State", "country", "US", "email_address", "admin@example.test");
        X509Certificate certificate = TestKeys.parse(admin("certificate", "gen_cert", Map.of("spec", spec)).asText());
        assertTrue(certificate.getSubjectX500Principal().getName().endsWith("OU=IT,O=Example,CN=web"));
    }

    @Test
    void badSignatureIsUnauthenticated() throws Exception {
        JsonNode reply = call("alice;admins", TestKeys.rsa().getPrivate(), "get_root", "get_root", Map.of());
        assertEquals("Unauthenticated", reply.path("error").path("type").asText());
    }

    @Test
    void missingPrivilegeIsUnauthorized() throws Exception {
        JsonNode reply = call("bob;readers", stsKey, "certificate", "generate_keys", Map.of("key_size", 2048));
        assertEquals("Unauthorized", reply.path("error").path("type").asText());
    }

    @Test
    void healthFileIsGreen() throws Exception {
        assertTrue(Files.readString(HEALTH_FILE).contains("<status>GREEN</status>"));
    }

    @Test
    void healthFileOnAnotherFileSystemIsGreen() throws Exception {
        Path dir = Files.createTempDirectory(Paths.get("/dev/shm"), "health");
        Path file = dir.resolve("health.xml");
        new HealthStatus(file.toString());
        for (int i = 0; i < 50 && !(Files.exists(file) && Files.readString(file).contains("GREEN")); i++) {
            Thread.sleep(100);
        }
        assertTrue(Files.readString(file).contains("<status>GREEN</status>"));
        Files.delete(file);
        Files.delete(dir);
    }
}

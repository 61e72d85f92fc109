package com.vmware.certificateauthority.vapi.impl.setup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vmware.certificateauthority.TestKeys;
import com.vmware.vapi.authz.ResourceIdentifier;
import com.vmware.vapi.dsig.json.SignatureException;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AuthenticationAndAuthorizationTest {
    private static final Map<ResourceIdentifier, Set<String>> MANAGE = Map.of(
            new ResourceIdentifier("com.vmware.vcenter.certificate_authority.certificate.gen_cert", true),
            Set.of("CertificateAuthority.Manage"));

    @TempDir
    Path store;

    @BeforeEach
    void useStore() throws Exception {
        System.setProperty(ServiceUtil.STORE_DIR_PROPERTY, store.toString());
        Files.writeString(store.resolve("privileges"), "admins=CertificateAuthority.Read,CertificateAuthority.Manage\n");
        System.setProperty("authz.privileges", store.resolve("privileges").toString());
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> authenticate(RetryOnInvalidTokenRequestProcessor processor, PrivateKey key)
            throws Exception {
        Map<String, Object> metadata = new HashMap<>();
        processor.process(TestKeys.request("get_root", "get_root", "{}", "alice;admins", key)
                .getBytes(StandardCharsets.UTF_8), metadata, null);
        return (Map<String, Object>) metadata.get("security_processor_metadata");
    }

    @Test
    void tokenIsVerifiedAgainstTheRefetchedChainOnly() throws Exception {
        TestKeys.writeStore(store, "sts");
        AtomicInteger refetches = new AtomicInteger();
        AdminStsTrustChain chain = new AdminStsTrustChain() {
            @Override
            public List<X509Certificate> refetchStsCertificates() {
                refetches.incrementAndGet();
                return super.refetchStsCertificates();
            }
        };
        RetryOnInvalidTokenRequestProcessor processor = new RetryOnInvalidTokenRequestProcessor(chain);
        // The STS signs with a new key after the chain was cached.
        PrivateKey newStsKey = TestKeys.writeStore(store, "sts").getPrivate();
        int fetched = refetches.get();

        Map<String, Object> accepted = authenticate(processor, newStsKey);
        assertEquals("alice", accepted.get("user"));
        assertEquals(Set.of("admins"), accepted.get("groups"));
        assertEquals(fetched + 1, refetches.get());

        Map<String, Object> refused = authenticate(processor, TestKeys.rsa().getPrivate());
        assertNull(refused.get("user"));
        assertTrue(refused.get("saml_error") instanceof SignatureException);
    }

    @Test
    void validatorGrantsThroughAGroupsPrivilegeOnly() throws Exception {
        TestKeys.writeStore(store, "machine");
        AuthzServiceUtil authz = new AuthzServiceUtil();
        AuthzPermissionValidator validator = new AuthzPermissionValidator();
        validator.setAuthzServiceUtil(authz);
        assertTrue(validator.validate("alice", Set.of("admins"), MANAGE));
        assertFalse(validator.validate("bob", Set.of("users"), MANAGE));
        authz.close();
    }

    @Test
    void validatorDeniesWithoutAnAuthzSession() {
        // The store holds no "machine" entry, so no solution-user token can be had.
        AuthzPermissionValidator validator = new AuthzPermissionValidator();
        validator.setAuthzServiceUtil(new AuthzServiceUtil());
        assertFalse(validator.validate("alice", Set.of("admins"), MANAGE));
    }
}

package com.vmware.certificateauthority.vapi.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vmware.certificateauthority.TestKeys;
import com.vmware.vapi.bindings.server.AsyncContext;
import com.vmware.vapi.std.errors.Error;
import com.vmware.vapi.std.errors.InvalidArgument;
import com.vmware.vcenter.certificate_authority.CertificateTypes;

import java.security.cert.X509Certificate;
import java.util.List;

import org.junit.jupiter.api.Test;

class CertificateProvidersTest {
    private final CertificateProviderImpl certificates = new CertificateProviderImpl();
    private final SignCertProviderImpl signer = new SignCertProviderImpl();

    static class Recorder<T> implements AsyncContext<T> {
        T result;
        RuntimeException error;

        @Override
        public void setResult(T result) {
            this.result = result;
        }

        @Override
        public void setError(RuntimeException error) {
            this.error = error;
        }
    }

    private static String invalidArgument(Recorder<?> recorder) {
        assertTrue(recorder.error instanceof InvalidArgument, "expected InvalidArgument, got " + recorder.error);
        return ((Error) recorder.error).getMessages().get(0).getDefaultMessage();
    }

    @Test
    void signedCsrIsActiveCountedAndListed() throws Exception {
        Recorder<String> before = new Recorder<>();
        certificates.countCerts("CERTIFICATE_ACTIVE", before);
        Recorder<String> root = new Recorder<>();
        new GetRootProviderImpl().getRoot(root);
        Recorder<String> signed = new Recorder<>();
        signer.signCertFromCSR(TestKeys.csr() + "\n", 30L, signed);

        X509Certificate certificate = TestKeys.parse(signed.result);
        certificate.verify(TestKeys.parse(root.result).getPublicKey());
        assertEquals("CN=test", certificate.getSubjectX500Principal().getName());
        assertEquals(30L * 86400000, certificate.getNotAfter().getTime() - certificate.getNotBefore().getTime());
        Recorder<String> status = new Recorder<>();
        certificates.certStatus(signed.result, status);
        assertEquals("CERTIFICATE_ACTIVE", status.result);
        Recorder<String> after = new Recorder<>();
        certificates.countCerts("CERTIFICATE_ACTIVE", after);
        assertEquals(Integer.parseInt(before.result) + 1, Integer.parseInt(after.result));
        Recorder<List<String>> listed = new Recorder<>();
        certificates.enumCerts("CERTIFICATE_ACTIVE", listed);
        assertTrue(listed.result.contains(signed.result));
    }

    @Test
    void genCertNamesEveryEmptyFieldInOneInvalidArgument() {
        CertificateTypes.Spec spec = new CertificateTypes.Spec();
        spec.setCommonName(" ");
        spec.setIpAddress("");
        spec.setOrganization("Example");
        Recorder<String> generated = new Recorder<>();
        certificates.genCert(spec, generated);
        assertTrue(invalidArgument(generated).contains("[common_name, hostname, ip_address, organization_unit, "
                + "locality, state_or_province, country, email_address]"));
    }

    @Test
    void keySizeAndDurationOutOfRangeAreInvalidArguments() throws Exception {
        Recorder<List<String>> keys = new Recorder<>();
        certificates.generateKeys(1024L, keys);
        assertTrue(invalidArgument(keys).contains("Key length is not valid"));

        CertificateTypes.Spec spec = new CertificateTypes.Spec();
        spec.setCommonName("web");
        spec.setHostname("web.example.test");
        spec.setOrganization("Example");
        spec.setOrganizationUnit("IT");
        spec.setLocality("Town");
        spec.setStateOrProvince("State");
        spec.setCountry("US");
        spec.setEmailAddress("admin@example.test");
        spec.setKeySize(16385L);
        Recorder<String> generated = new Recorder<>();
        certificates.genCert(spec, generated);
        assertTrue(invalidArgument(generated).contains("Key length is not valid"));

        Recorder<String> signed = new Recorder<>();
        signer.signCertFromCSR(TestKeys.csr(), 3601L, signed);
        assertEquals("The duration period specified is invalid (Invalid duration value found.)", invalidArgument(signed));
    }

    @Test
    void unknownStatusIsInvalidArgument() {
        Recorder<List<String>> listed = new Recorder<>();
        certificates.enumCerts("CERTIFICATE_UNKNOWN", listed);
        invalidArgument(listed);
        // Expired certificates can be listed but not counted.
        Recorder<String> counted = new Recorder<>();
        certificates.countCerts("CERTIFIFCATE_EXPIRED", counted);
        invalidArgument(counted);
    }

    @Test
    void certificateNotIssuedHereIsInvalidArgument() throws Exception {
        Recorder<String> status = new Recorder<>();
        certificates.certStatus(TestKeys.pem("CERTIFICATE", TestKeys.selfSigned(TestKeys.rsa(), "other").getEncoded()), status);
        assertTrue(invalidArgument(status).contains("not issued by this certificate authority"));
    }
}

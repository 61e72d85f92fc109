package com.vmware.vcenter.certificate_authority;

import com.vmware.vapi.bindings.server.AsyncContext;

import java.util.List;

/**
 * The certificate service: lists, verifies and counts the issued certificates, and generates
 * keys and signed certificates.
 */
public interface CertificateProvider {
    void enumCerts(String type, AsyncContext<List<String>> asyncContext);

    void certStatus(String cert, AsyncContext<String> asyncContext);

    void countCerts(String status, AsyncContext<String> asyncContext);

    void generateKeys(Long keySize, AsyncContext<List<String>> asyncContext);

    void genCert(CertificateTypes.Spec spec, AsyncContext<String> asyncContext);
}

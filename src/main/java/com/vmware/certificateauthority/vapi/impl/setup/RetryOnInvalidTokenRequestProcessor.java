package com.vmware.certificateauthority.vapi.impl.setup;

import com.vmware.vapi.cis.authn.json.JsonSignatureVerificationProcessor;
import com.vmware.vapi.dsig.json.SignatureException;
import com.vmware.vapi.protocol.RequestProcessor;

import java.util.Map;

import org.apache.commons.lang3.Validate;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A request processor which retries processing the request when STS cert is invalid.
 *
 * This request processor uses JSON request processor to process the request and when
 * SignatureException is thrown the request is retried after refreshing STS certificate.<br>
 * This request processor should be used along with other request processors (authentication, parsing,
 * json, protocol etc).
 *
 */
public class RetryOnInvalidTokenRequestProcessor implements RequestProcessor{

    private final AdminStsTrustChain _stsManager;
    private final JsonSignatureVerificationProcessor _json;
    private static final Log _log = LogFactory.getLog(RetryOnInvalidTokenRequestProcessor.class);

    /**
     * The verifier reads its trust chain from stsManager, so refetching on stsManager changes what
     * the retry verifies against.
     */
    public RetryOnInvalidTokenRequestProcessor(AdminStsTrustChain stsManager) {
        Validate.notNull(stsManager);
        _stsManager = stsManager;
        _json = new JsonSignatureVerificationProcessor(_stsManager);
        Validate.notNull(_json);
    }

    @Override
    public byte[] process(byte[] request, Map<String, Object> metadata, Request vapiRequest) {
         // Perform process with saved STS Certificates.
         byte[] result = _json.process(request, metadata, vapiRequest);

         // Only a SignatureException recorded in the metadata triggers a retry. Any other outcome
         // is returned as is.
         if (!isInvalidSignatureExceptionPresent(metadata)) {
             return result;
         }
         // Signature is invalid.
         _log.info("SignatureException caught during request processing. STS signing certs cache will be refreshed and " +
                 "process request will be retried.");

         // Re-fetch STS Certificates and retry processing
         _stsManager.refetchStsCertificates();
         // Retried once only; this result is returned even if verification fails again.
         result = _json.process(request, metadata, vapiRequest);
         return result;
    }

    /**
     * False when security_processor_metadata or saml_error is absent, since instanceof is false
     * for null.
     */
    private static boolean isInvalidSignatureExceptionPresent(Map<String, Object> metadata) {
        assert(metadata != null);

        Map<String, Object> securityProcMetadata = (Map<String, Object>) metadata.get(
                "security_processor_metadata");

        //Check if security processor metadata is present in vapi request processor metadata
        if (securityProcMetadata == null) {
            return false;
        }

        //Check if error obtained has a signature exception.
        Exception error = (Exception) securityProcMetadata.get("saml_error");
        _log.debug("Checking for SignatureException: ", error);
        return error instanceof SignatureException;
    }
}

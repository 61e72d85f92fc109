/*
 * Stand-in for the API runtime's token check. A request's security_context holds a token
 * "user;group1,group2" and, in Base64, its SHA256withRSA signature, which must verify with a
 * certificate of the STS trust chain. The outcome goes under the metadata key
 * "security_processor_metadata": "user" and "groups", or a SignatureException as "saml_error".
 */
package com.vmware.vapi.cis.authn.json;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.vmware.vapi.dsig.json.SignatureException;
import com.vmware.vapi.dsig.json.StsTrustChain;
import com.vmware.vapi.protocol.RequestProcessor;

import java.nio.charset.StandardCharsets;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public class JsonSignatureVerificationProcessor implements RequestProcessor {
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private final StsTrustChain trustChain;

    public JsonSignatureVerificationProcessor(StsTrustChain trustChain) {
        this.trustChain = trustChain;
    }

    @Override
    public byte[] process(byte[] request, Map<String, Object> metadata, Request vapiRequest) {
        Map<String, Object> outcome = new HashMap<>();
        String token = null;
        try {
            JsonNode context = MAPPER.readTree(request).path("security_context");
            if (signedByChain(context.path("token").asText(), Base64.getDecoder().decode(context.path("signature").asText()))) {
                token = context.path("token").asText();
            }
        } catch (Exception e) {
            outcome.put("saml_error", new SignatureException("The request's token could not be verified: " + e.getMessage()));
        }
        if (token != null) {
            String[] parts = token.split(";", 2);
            outcome.put("user", parts[0]);
            outcome.put("groups", new HashSet<>(Arrays.asList(parts.length > 1 ? parts[1].split(",") : new String[0])));
        } else {
            outcome.putIfAbsent("saml_error", new SignatureException("The request's token is not signed by the STS"));
        }
        metadata.put("security_processor_metadata", outcome);
        return request;
    }

    private boolean signedByChain(String token, byte[] signature) throws Exception {
        X509Certificate[] chain = trustChain.getStsTrustChain();
        for (X509Certificate certificate : chain == null ? new X509Certificate[0] : chain) {
            Signature verifier = Signature.getInstance("SHA256withRSA");
            verifier.initVerify(certificate);
            verifier.update(token.getBytes(StandardCharsets.UTF_8));
            if (verifier.verify(signature)) {
                return true;
            }
        }
        return false;
    }
}

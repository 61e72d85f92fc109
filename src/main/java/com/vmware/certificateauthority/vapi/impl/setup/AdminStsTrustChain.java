/*
 * Caches the STS signing certificate chain used to check vAPI request signatures, fetching it
 * through ServiceUtil when the cache is older than 30 minutes or a failed fetch left it null.
 * getStsTrustChain checks the cache and, if needed, goes through refetchStsCertificates to
 * getStsCertificates, which replaces the array and the fetch time together. The constructor fills
 * the cache straight away.
 */
package com.vmware.certificateauthority.vapi.impl.setup;

import com.vmware.cis.services.common.sso.StsCertManager;
import com.vmware.vapi.dsig.json.StsTrustChain;

import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AdminStsTrustChain implements StsTrustChain, StsCertManager {
    private static final Log _log = LogFactory.getLog(AdminStsTrustChain.class);

    /**
     * cache time out in milliseconds.
     * **/
    private long _defaultCacheTimeoutMs = 30 * 60 * 1000;

    /**
     * last access timestamp in milliseconds.
     * **/
    private long _lastAccessed = 0;

    private volatile X509Certificate[] _currentCertChain = new X509Certificate[0];

    public AdminStsTrustChain() {
        getStsTrustChain();
    }

    @Override
    public X509Certificate[] getStsTrustChain() {
        // _lastAccessed starts at 0, so the first call always refetches; a null chain forces a
        // refetch whatever its timestamp.
        if (expired() || null == _currentCertChain) {
            refetchStsCertificates();
        }
        return _currentCertChain;
    }

    private boolean expired() {
        // Strictly greater: after a fetch at time t, t+1,800,000 ms still counts as fresh and
        // t+1,800,001 ms is expired.
        return System.currentTimeMillis() - _lastAccessed > _defaultCacheTimeoutMs;
    }

    /**
     * Fetches STS signing trusted certificates and updates to local cache.
     * 
     * @return List of the fetched STS certificates, empty if they could not be fetched.
     */
    public List<X509Certificate> getStsCertificates() {
        try {
            _currentCertChain = ServiceUtil.getStsCertificates();
            _lastAccessed = System.currentTimeMillis();
            _log.debug("Updated STS trusted certs for VAPI cert chain");
        } catch (Exception e) {
            // Null marks the failure so the next getStsTrustChain refetches at once, and that call
            // can return null.
            _currentCertChain = null;
            _log.error("Unable to refresh STS trusted certs for VAPI cert chain: ", e);
        }
        // Reads the volatile field once, so another thread cannot swap it between the null check
        // and asList.
        X509Certificate[] chain = _currentCertChain;
        return chain == null ? Collections.<X509Certificate>emptyList() : Arrays.asList(chain);
    }

    public List<X509Certificate> refetchStsCertificates() {
        return getStsCertificates();
    }

    @Override
    public void refetchStsCertificates(CompletionCallback callback) {
        throw new UnsupportedOperationException("not implemented");
    }

}

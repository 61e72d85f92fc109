/*
 * Stand-in for the lookup service's registration types: an endpoint is its URL.
 */
package com.vmware.vim.binding.lookup;

import java.net.URI;

public class ServiceRegistration {
    public static class Endpoint {
        private final URI url;

        public Endpoint(URI url) {
            this.url = url;
        }

        public URI getUrl() {
            return url;
        }
    }
}

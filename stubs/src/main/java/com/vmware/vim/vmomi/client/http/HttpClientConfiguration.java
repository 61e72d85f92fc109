/*
 * Stand-in for the HTTP client configuration: a plain holder of the settings.
 */
package com.vmware.vim.vmomi.client.http;

public class HttpClientConfiguration {
    private final HttpConfiguration httpConfiguration = new HttpConfiguration();

    public HttpConfiguration getHttpConfiguration() {
        return httpConfiguration;
    }

    public static class Factory {
        public static HttpClientConfiguration newInstance() {
            return new HttpClientConfiguration();
        }
    }

    public static class HttpConfiguration {
        private int timeoutMs;
        private boolean initializeSsl = true;

        public void setTimeoutMs(int timeoutMs) {
            this.timeoutMs = timeoutMs;
        }

        public void setInitializeSsl(boolean initializeSsl) {
            this.initializeSsl = initializeSsl;
        }
    }
}

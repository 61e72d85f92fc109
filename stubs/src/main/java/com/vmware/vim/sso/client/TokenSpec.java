/*
 * Stand-in for the sign-in service client's token request: the token's lifetime in seconds.
 */
package com.vmware.vim.sso.client;

public class TokenSpec {
    private final long lifetimeSecs;

    private TokenSpec(long lifetimeSecs) {
        this.lifetimeSecs = lifetimeSecs;
    }

    public long getLifetimeSecs() {
        return lifetimeSecs;
    }

    public static class DelegationSpec {
        public DelegationSpec(boolean delegable, String delegateTo) {
        }
    }

    public static class Builder {
        private final long lifetimeSecs;

        public Builder(long lifetimeSecs) {
            this.lifetimeSecs = lifetimeSecs;
        }

        /**
         * Drops the delegation spec; the sign-in client's builder adds it to the token request.
         */
        public Builder delegationSpec(DelegationSpec delegationSpec) {
            return this;
        }

        public TokenSpec createTokenSpec() {
            return new TokenSpec(lifetimeSecs);
        }
    }
}

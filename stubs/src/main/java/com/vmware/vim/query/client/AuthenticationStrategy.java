/*
 * Stand-in for the inventory client's login strategy, called while a client has no session.
 */
package com.vmware.vim.query.client;

public interface AuthenticationStrategy {
    int getMaxLoginAttempts();

    void login(Client client);
}

/*
 * Stand-in for the inventory service client: a connection with its authentication manager.
 */
package com.vmware.vim.query.client;

public interface Client {
    QueryAuthenticationManager getAuthenticationManager();
}

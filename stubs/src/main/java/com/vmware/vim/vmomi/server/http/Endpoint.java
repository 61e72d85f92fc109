/*
 * Stand-in for an endpoint of the HTTP server: its port on 127.0.0.1, its type and the handler
 * of its /api path.
 */
package com.vmware.vim.vmomi.server.http;

import com.sun.net.httpserver.HttpHandler;

public class Endpoint {
    public enum EndpointType {
        BLOCKING, NON_BLOCKING_NIO
    }

    private int port;
    private EndpointType type;
    private HttpHandler handler;

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public EndpointType getType() {
        return type;
    }

    public void setType(EndpointType type) {
        this.type = type;
    }

    public HttpHandler getHandler() {
        return handler;
    }

    public void setHandler(HttpHandler handler) {
        this.handler = handler;
    }
}

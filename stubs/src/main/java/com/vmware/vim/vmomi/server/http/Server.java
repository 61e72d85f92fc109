/*
 * Stand-in for the HTTP server: the JDK's HttpServer on 127.0.0.1, one for each endpoint. A
 * BLOCKING endpoint serves its requests one at a time, a NON_BLOCKING_NIO one on a thread pool.
 */
package com.vmware.vim.vmomi.server.http;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Server {
    private static final Log _log = LogFactory.getLog(Server.class);
    private List<Endpoint> endpoints;
    private final List<HttpServer> running = new ArrayList<>();

    public void setEndpoints(List<Endpoint> endpoints) {
        this.endpoints = endpoints;
    }

    public synchronized void start() throws IOException {
        for (Endpoint endpoint : endpoints) {
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", endpoint.getPort()), 0);
            server.createContext("/api", endpoint.getHandler());
            if (endpoint.getType() == Endpoint.EndpointType.NON_BLOCKING_NIO) {
                server.setExecutor(Executors.newCachedThreadPool());
            }
            server.start();
            running.add(server);
            _log.info("Listening on http://127.0.0.1:" + endpoint.getPort() + "/api");
        }
    }

    public synchronized void stop() {
        for (HttpServer server : running) {
            server.stop(0);
        }
        running.clear();
        _log.info("HTTP server stopped");
    }
}

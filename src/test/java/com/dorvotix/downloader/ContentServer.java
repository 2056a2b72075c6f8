package com.dorvotix.downloader;

import org.eclipse.jetty.server.CustomRequestLog;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.ResourceHandler;
import org.eclipse.jetty.util.resource.ResourceFactory;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The content server in the tests and the example: Jetty's ResourceHandler serving a folder on
 * 127.0.0.1 at a free port. Each request is logged as "<request line> <status> <Range header>".
 */
public class ContentServer implements AutoCloseable {
    public final List<String> pRequests = new CopyOnWriteArrayList<>();
    public final String sUrl;
    private final Server pServer;

    public ContentServer(File pFolder) throws Exception {
        pServer = new Server(new InetSocketAddress("127.0.0.1", 0));
        ResourceHandler pHandler = new ResourceHandler();
        pHandler.setBaseResource(ResourceFactory.of(pHandler).newResource(pFolder.toPath()));
        pServer.setHandler(pHandler);
        pServer.setRequestLog(new CustomRequestLog(pRequests::add, "%r %s %{Range}i"));
        pServer.start();
        sUrl = "http://127.0.0.1:" + ((ServerConnector) pServer.getConnectors()[0]).getLocalPort();
    }

    @Override
    public void close() throws Exception {
        pServer.stop();
    }
}

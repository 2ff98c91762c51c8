/*
 * Stand-in for the backend's video-call signalling server (wss://localhost:<port>/<callId>), playing
 * the watch's side of the call. Every event goes to the StandinServer, which keeps the calls.
 */
package com.weldalia.mykijunior.standin;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.DefaultSSLWebSocketServerFactory;
import org.java_websocket.server.WebSocketServer;

import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;

class Signalling extends WebSocketServer {
    private final StandinServer server;
    private final CountDownLatch started = new CountDownLatch(1);
    private volatile Exception failure;

    Signalling(StandinServer server, int port, SSLContext tls, ExecutorService exec) {
        super(new InetSocketAddress("127.0.0.1", port));
        this.server = server;
        setReuseAddr(true);
        setDaemon(true);
        // A client whose close the server missed (seen under load with TLS) is found gone by the
        // pings within seconds, not the default minute, so its call still ends with a hangup.
        setConnectionLostTimeout(2);
        setWebSocketFactory(new DefaultSSLWebSocketServerFactory(tls, exec));
    }

    /** Starts and waits until the port is bound. */
    void startAndWait() throws InterruptedException {
        start();
        if (!started.await(10, TimeUnit.SECONDS)) {
            throw new IllegalStateException("signalling server did not start");
        }
        if (failure != null) {
            throw new IllegalStateException("signalling server did not start", failure);
        }
    }

    @Override
    public void onStart() {
        started.countDown();
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        String path = handshake.getResourceDescriptor();
        int q = path.indexOf('?');
        server.signalOpen(conn, (q < 0 ? path : path.substring(0, q)).replaceFirst("^/+", ""));
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        server.signalMessage(conn, message);
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        server.signalClose(conn);
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        if (conn == null) {
            failure = ex;
            started.countDown();
        }
        System.err.println("signalling: " + ex);
    }
}

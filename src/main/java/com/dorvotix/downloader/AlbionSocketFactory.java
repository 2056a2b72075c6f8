/*
 * Wraps every SocketFactory overload so that each socket it creates, connected or not, is recorded
 * in one list. ClearAllSockets later closes them all in one pass.
 */
package com.dorvotix.downloader;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import javax.net.SocketFactory;

/**
 * Makes plain sockets and keeps them, so that ClearAllSockets can close every one at the end of a
 * check.
 */
public class AlbionSocketFactory extends SocketFactory {

    /**
     * Guarded by its own monitor because sockets can be created on several threads. Entries are
     * removed only by ClearAllSockets, so the list grows with each socket until then.
     */
    private final List<Socket> pSockets = new ArrayList<>();

    private Socket Keep(Socket pSocket) {
        synchronized (pSockets) {
            pSockets.add(pSocket);
        }
        return pSocket;
    }

    @Override
    public Socket createSocket() {
        return Keep(new Socket());
    }

    @Override
    public Socket createSocket(String sHost, int iPort) throws IOException {
        return Keep(new Socket(sHost, iPort));
    }

    @Override
    public Socket createSocket(String sHost, int iPort, InetAddress pLocalHost, int iLocalPort) throws IOException {
        return Keep(new Socket(sHost, iPort, pLocalHost, iLocalPort));
    }

    @Override
    public Socket createSocket(InetAddress pHost, int iPort) throws IOException {
        return Keep(new Socket(pHost, iPort));
    }

    @Override
    public Socket createSocket(InetAddress pAddress, int iPort, InetAddress pLocalAddress, int iLocalPort) throws IOException {
        return Keep(new Socket(pAddress, iPort, pLocalAddress, iLocalPort));
    }

    public void ClearAllSockets() throws IOException {
        synchronized (pSockets) {
            for (Socket pSocket : pSockets) {
                // An IOException from any close leaves the loop early, so the sockets after it
                // stay open and the list is not cleared.
                pSocket.close();
            }
            pSockets.clear();
        }
    }
}

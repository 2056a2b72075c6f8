/*
 * Collects received bytes in a growable buffer, and OnFinished publishes them as one array, or as
 * null on failure, so a reader sees the whole body or nothing.
 */
package com.dorvotix.downloader;

import java.io.ByteArrayOutputStream;

/**
 * Keeps a download in memory; GetData gives the bytes of a download that finished without failure.
 */
public class AlbionMemoryReceiver implements IAlbionDownloadReceiver {

    private final ByteArrayOutputStream pBuffer = new ByteArrayOutputStream();
    /**
     * Volatile so that a write in OnFinished on the downloading thread is seen by a GetData call
     * on another thread.
     */
    private volatile byte[] pData;

    @Override
    public void OnStart(int NumControlBytes) {
        pBuffer.reset();
        pData = null;
    }

    @Override
    public void OnBytesReceived(byte[] pData, int iLength) {
        // The parameter pData, not the field, is what gets written here.
        pBuffer.write(pData, 0, iLength);
    }

    @Override
    public void OnFinished(boolean bFailed, boolean bDeleteFiles) {
        pData = bFailed ? null : pBuffer.toByteArray();
    }

    @Override
    public void OnAppendNotAllowed() {
        pBuffer.reset();
    }

    @Override
    public long GetStartByte() {
        return 0;
    }

    @Override
    public long GetByteCount() {
        return 0;
    }

    @Override
    public boolean CheckControlBytes(byte[] controlBytes) {
        return false;
    }

    public byte[] GetData() {
        return pData;
    }
}

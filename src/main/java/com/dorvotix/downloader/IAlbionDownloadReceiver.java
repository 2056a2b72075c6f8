package com.dorvotix.downloader;

import java.io.IOException;

/**
 * Takes the bytes of one HTTP download as AlbionHttpGetFileCallable receives them.
 */
public interface IAlbionDownloadReceiver {

    void OnStart(int NumControlBytes) throws Exception;

    void OnBytesReceived(byte[] pData, int iLength);

    void OnFinished(boolean bFailed, boolean bDeleteFiles) throws IOException;

    void OnAppendNotAllowed() throws IOException;

    /**
     * The number of bytes already held, from which a download continues.
     */
    long GetStartByte();

    /**
     * The number of bytes still to receive.
     */
    long GetByteCount();

    boolean CheckControlBytes(byte[] controlBytes);
}

// Stand-in for the reader comm library's firmware downloader (used over the USB HID link).
package com.landicorp.download;

import com.landicorp.emv.comm.api.CommunicationManagerBase;
import com.landicorp.emv.comm.api.DownloadCallback;
import com.landicorp.emv.comm.api.StandInReader;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Stand-in for the reader comm library's firmware downloader (used over the USB HID link): the
 * file goes to StandInReader block by block.
 */
public class download {

    private final AtomicBoolean cancelled = new AtomicBoolean();

    /**
     * Error -6 when the link is not open.
     */
    public void downLoad(CommunicationManagerBase manager, String filePath, DownloadCallback callback, boolean resetAfterDownload) {
        if (manager == null || !manager.isConnected()) {
            callback.onDownloadError(-6);
            return;
        }
        cancelled.set(false);
        StandInReader.receiveFirmware(filePath, callback, cancelled);
    }

    public void cancelDownload() {
        cancelled.set(true);
    }
}

package com.belvetra.musicayletras.baruwe;

/**
 * Only the holder of DownloadListener, which DownloadListenerAdapter implements.
 */
final class RemoteMetadataTask {

    interface DownloadListener {
        void onDownloadResult(DownloadResult r);

        void onStatus(String str, int resultCode);
    }
}

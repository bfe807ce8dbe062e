package com.belvetra.musicayletras.baruwe;

/**
 * Only the holder of DownloadListener, which DownloadListenerAdapter implements.
 */
final class RemoteMetadataTask {

    interface DownloadListener {
        void onDownloadResult(DownloadResult downloadResult);

        void onStatus(String uri, int resultCode);
    }
}

package com.belvetra.musicayletras.baruwe;

/**
 * Passes download callbacks for one item on to audio.
 */
final class DownloadListenerAdapter implements RemoteMetadataTask.DownloadListener {
    final Audio458308 audio;
    final AudioItem item;

    DownloadListenerAdapter(Audio458308 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onDownloadResult(DownloadResult downloadResult) {
        audio.handleDownloadResult(item, downloadResult);
    }

    @Override
    public final void onStatus(String uri, int resultCode) {
        // Only result codes -3 and -1 store the uri in lastBadHtml. All other codes are
        // dropped.
        if (resultCode != -3 && resultCode != -1) {
            return;
        }
        audio.lastBadHtml = uri;
    }
}

package com.belvetra.musicayletras.baruwe;

/**
 * The outcome of a download, passed by DownloadListenerAdapter to Audio458308.handleDownloadResult.
 * Nothing reads it.
 */
final class DownloadResult {
}

/*
 * Both dialogs, the fields and the flag belong to Audio458308. The title and description always
 * come from the item, and shoutcast is always blank. prepareTrackInfoDialog runs only after
 * applyTrackInfo and the showingTrackInfo flag are set, the reverse of ShowTrackInfoRunnable's
 * order.
 */
package com.belvetra.musicayletras.baruwe;

/**
 * Fills the track-info fields from the lookup result, then swaps DIALOG_GETTING_TRACK_INFO for
 * DIALOG_SHOW_TRACK_INFO.
 */
final class TrackInfoReadyHandler implements TrackInfoListener {
    final Audio458308 audio;
    final AudioItem item;

    TrackInfoReadyHandler(Audio458308 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        audio.removeDialog(Audio458308.DIALOG_GETTING_TRACK_INFO);
        audio.finishTrackInfoRequest();
        audio.trackInfoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year blank instead of
        // failing.
        if (trackInfo != null) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.applyTrackInfo();
        audio.showingTrackInfo = true;
        audio.prepareTrackInfoDialog();
        audio.showDialog(Audio458308.DIALOG_SHOW_TRACK_INFO);
    }
}

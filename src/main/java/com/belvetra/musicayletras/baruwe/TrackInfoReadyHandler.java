package com.belvetra.musicayletras.baruwe;

/**
 * Fills the track-info fields from the lookup result, then shows dialog 2 after removing dialog 3.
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
        audio.removeDialog(3);
        audio.finishTrackInfoRequest();
        audio.trackInfoTitle = item.title;
        // A null result blanks these fields so no value from an earlier track remains.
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
        // Every field is assigned before applyTrackInfo and showDialog read them.
        audio.applyTrackInfo();
        audio.showingTrackInfo = true;
        audio.prepareTrackInfoDialog();
        audio.showDialog(2);
    }
}

/*
 * Shows track info built from the item alone, without any lookup. Artist, album, year and
 * shoutcast are blanked, and the dialog is prepared before the fields are filled and applied. Then
 * the progress dialog is replaced by DIALOG_SHOW_TRACK_INFO.
 */
package com.belvetra.musicayletras.baruwe;

final class ShowTrackInfoRunnable implements Runnable {
    final Audio458308 audio;
    final AudioItem item;

    ShowTrackInfoRunnable(Audio458308 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(Audio458308.DIALOG_GETTING_TRACK_INFO);
        audio.finishTrackInfoRequest();
        audio.prepareTrackInfoDialog();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.applyTrackInfo();
        audio.showingTrackInfo = true;
        audio.showDialog(Audio458308.DIALOG_SHOW_TRACK_INFO);
    }
}

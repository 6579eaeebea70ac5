package com.garmera.sabyangambus;

/**
 * Shows the track info dialog on the held Audio557473 using only the item's title and description,
 * with artist, album, year and Shoutcast fields blanked. The fields are set after resetTrackInfo
 * and before populateTrackInfo, so the dialog shows these values rather than leftovers.
 */
final class TrackInfoFallbackRunnable implements Runnable {
    final Audio557473 outer;
    final AudioItem item;

    TrackInfoFallbackRunnable(Audio557473 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    final public void run() {
        outer.removeDialog(Audio557473.DIALOG_GETTING_TRACK_INFO);
        outer.resetTrackInfo();
        outer.hideTrackInfoProgress();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.populateTrackInfo();
        // Set before showDialog, so the activity already counts the dialog as showing when it
        // opens.
        outer.showingTrackInfo = true;
        outer.showDialog(Audio557473.DIALOG_SHOW_TRACK_INFO);
    }
}

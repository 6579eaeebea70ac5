package com.garmera.sabyangambus;

/**
 * Metadata callback that closes the "getting track info" dialog and fills the activity's track
 * info fields from the item and the metadata. It then populates and shows the track info dialog.
 * The order matches the fallback path: reset, assign the fields, populate, then show.
 */
final class TrackInfoLoadListener implements TrackMetadataCallback {
    final Audio557473 outer;
    final AudioItem item;

    TrackInfoLoadListener(Audio557473 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }


    @Override
    final public void onTrackMetadata(TrackMetadata trackInfo) {
        outer.removeDialog(Audio557473.DIALOG_GETTING_TRACK_INFO);
        outer.resetTrackInfo();
        outer.trackInfoTitle = item.title;
        // Null metadata is not an error here: artist, album and year become empty strings, and the
        // dialog still opens with the item's title and description.
        if (trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.populateTrackInfo();
        outer.showingTrackInfo = true;
        outer.hideTrackInfoProgress();
        outer.showDialog(Audio557473.DIALOG_SHOW_TRACK_INFO);
    }
}

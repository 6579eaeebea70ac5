/*
 * Metadata callback that closes dialog 3, fills the owner's track info fields from the AudioItem
 * and the returned metadata, then hides the progress view and opens dialog 2.
 */
package com.garmera.sabyangambus;

final class Audio557471_TrackInfoLoadListener implements TrackMetadataCallback {
	final Audio557471 owner;
	final AudioItem audioItem;

	Audio557471_TrackInfoLoadListener(Audio557471 audio557471, AudioItem audioitem) {
		owner = audio557471;
		audioItem = audioitem;
	}

	@Override
	public final void onTrackMetadata(TrackMetadata metadata) {
		owner.removeDialog(3);
		owner.resetTrackInfo();
		owner.trackInfoTitle = audioItem.title;
		// A null metadata result still opens the dialog, with artist, album and year left blank.
		if (metadata != null) {
			owner.trackInfoArtist = metadata.artist;
			owner.trackInfoAlbum = metadata.album;
			owner.trackInfoYear = metadata.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = audioItem.description;
		owner.populateTrackInfo();
		owner.showingTrackInfo = true;
		owner.hideTrackInfoProgress();
		owner.showDialog(2);
	}
}

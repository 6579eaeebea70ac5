package com.garmera.sabyangambus;

/**
 * Fills the activity's track-info fields from the fetched metadata and shows dialog 2.
 */
final class Audio557471$17 implements TrackMetadataCallback {
	final Audio557471 owner;
	final AudioItem audioItem;

	Audio557471$17(Audio557471 ayah, AudioItem ayahItem) {
		owner = ayah;
		audioItem = ayahItem;
	}

	@Override
	public final void onTrackMetadata(TrackMetadata vortragRef) {
		// Dialog 3 is dismissed before the info dialog is shown.
		owner.removeDialog(3);
		owner.resetTrackInfo();
		owner.trackInfoTitle = audioItem.title;
		// With null metadata, the artist, album and year fields are cleared so that values from a
		// previous track do not linger.
		if (vortragRef != null) {
			owner.trackInfoArtist = vortragRef.artist;
			owner.trackInfoAlbum = vortragRef.album;
			owner.trackInfoYear = vortragRef.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		// Per-track metadata never carries Shoutcast information, so that field is always cleared.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = audioItem.description;
		owner.populateTrackInfo();
		// The flag is set before showDialog, so any code run while the dialog is created already
		// sees it as true.
		owner.showingTrackInfo = true;
		owner.hideTrackInfoProgress();
		owner.showDialog(2);
	}
}

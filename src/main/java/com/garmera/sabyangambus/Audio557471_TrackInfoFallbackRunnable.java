/*
 * Runnable that shows track info built from the AudioItem alone: it closes dialog 3, resets the
 * fields, hides the progress view, sets title and description, blanks the rest and opens dialog 2.
 */
package com.garmera.sabyangambus;

final class Audio557471_TrackInfoFallbackRunnable implements Runnable {
	final Audio557471 owner;
	final AudioItem audioItem;

	Audio557471_TrackInfoFallbackRunnable(Audio557471 audio557471, AudioItem audioitem) {
		owner = audio557471;
		audioItem = audioitem;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.resetTrackInfo();
		owner.hideTrackInfoProgress();
		owner.trackInfoTitle = audioItem.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = audioItem.description;
		owner.populateTrackInfo();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}

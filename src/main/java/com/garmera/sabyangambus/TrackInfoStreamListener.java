package com.garmera.sabyangambus;

/**
 * Routes stream info results for one item to the held Audio557473. Success is passed on to
 * showTrackInfoDialog. Errors with code -3 or -1 store their message in lastBadHtml, and other
 * codes are ignored, so no dialog or toast appears for them here.
 */
final class TrackInfoStreamListener implements StreamInfoTask.StreamInfoCallback {
    final Audio557473 outer;
    final AudioItem item;

    TrackInfoStreamListener(Audio557473 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }


    @Override
    public final void onStreamInfo(ShoutcastInfo info) {
        outer.showTrackInfoDialog(item, info);
    }

    @Override
    public final void onStreamInfoError(String message, int code) {
        if (code == -3 || code == -1) {
            outer.lastBadHtml = message;
        }
    }
}

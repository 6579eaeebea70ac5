package com.garmera.sabyangambus;

import android.widget.Toast;

/**
 * Dismisses the "getting track info" dialog on the Audio557473 instance it holds and shows a long
 * toast saying the track info could not be got.
 */
final class TrackInfoFailureRunnable implements Runnable {
    final Audio557473 outer;

    TrackInfoFailureRunnable(Audio557473 outer) {
        this.outer = outer;
    }

    @Override
    final public void run() {
        outer.removeDialog(Audio557473.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

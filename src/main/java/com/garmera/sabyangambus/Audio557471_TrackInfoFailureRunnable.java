/*
 * Runnable that closes the owner's dialog 3 and shows a long toast, using the owner as context,
 * saying the track info could not be fetched.
 */
package com.garmera.sabyangambus;

import android.widget.Toast;

final class Audio557471_TrackInfoFailureRunnable implements Runnable
{

        Audio557471_TrackInfoFailureRunnable(Audio557471 audio557471)
        {
            owner = audio557471;
        }

        @Override
        public final void run()
        {
            owner.removeDialog(3);
            Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }

        final Audio557471 owner;
}

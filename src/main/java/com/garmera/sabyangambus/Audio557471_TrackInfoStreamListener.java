/*
 * Stream info callback: a successful result goes to the owner's showTrackInfo together with the
 * AudioItem it was built for.
 */
package com.garmera.sabyangambus;

final class Audio557471_TrackInfoStreamListener implements StreamInfoTask.StreamInfoCallback
{

        Audio557471_TrackInfoStreamListener(Audio557471 audio557471, AudioItem audioitem)
        {
            owner = audio557471;
            audioItem = audioitem;
        }

        @Override
        public final void onStreamInfo(ShoutcastInfo shoutcastinfo)
        {
            owner.showTrackInfo(audioItem, shoutcastinfo);
        }

        @Override
        public final void onStreamInfoError(String html, int statusCode)
        {
            // Only status codes -3 and -1 keep the returned HTML in lastBadHtml; other errors are
            // ignored here and show nothing.
            if(statusCode == -3 || statusCode == -1)
                owner.lastBadHtml = html;
        }

        final Audio557471 owner;
        final AudioItem audioItem;
}

package com.lordalio.suarahantuseramoffline;

/**
 * Gets the tags read from a track, on the main thread.
 */
interface TrackInfoListener {
    void onTrackInfo(TrackInfo trackInfo);
}

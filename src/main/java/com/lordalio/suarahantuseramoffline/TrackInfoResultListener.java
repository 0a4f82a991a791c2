/*
 * Fills the player's info fields from the AudioItem and the returned TrackInfo, then builds the
 * info text, marks it ready and shows dialog 2. Unlike ShowTrackInfoRunnable, it removes the old
 * track-info dialog only after the new text is built.
 */
package com.lordalio.suarahantuseramoffline;

final class TrackInfoResultListener
    implements TrackInfoListener
{

	final Audioplayer_1587141078_50a75e6267 audioplayer;
	final AudioItem item;

	TrackInfoResultListener(Audioplayer_1587141078_50a75e6267 audioplayer, AudioItem item)
	{
		this.audioplayer = audioplayer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
        audioplayer.removeDialog(3);
        Audioplayer_1587141078_50a75e6267.clearTrackInfoReady(audioplayer);
		audioplayer.infoTitle = item.title;
		// A null result still shows the dialog, with artist, album and year empty.
		if(trackInfo != null)
		{
            audioplayer.infoArtist = trackInfo.artist;
			audioplayer.infoAlbum = trackInfo.album;
            audioplayer.infoYear = trackInfo.year;
		} else
		{
            audioplayer.infoArtist = "";
            audioplayer.infoAlbum = "";
            audioplayer.infoYear = "";
		}
        audioplayer.infoComment = "";
        audioplayer.infoDescription = item.description;
        Audioplayer_1587141078_50a75e6267.buildTrackInfoText(audioplayer);
        audioplayer.trackInfoReady = true;
        Audioplayer_1587141078_50a75e6267.removeTrackInfoDialog(audioplayer);
        audioplayer.showDialog(2);
	}
}

/*
 * Fills the player's track-info fields from the AudioItem alone, with artist, album, year and
 * comment left empty. It then rebuilds the info text and shows dialog 2 after removing dialog 3
 * and the previous track-info dialog.
 */
package com.lordalio.suarahantuseramoffline;

final class ShowTrackInfoRunnable
    implements Runnable
{

	final Audioplayer_1587141078_50a75e6267 audioplayer;
	final AudioItem item;

	ShowTrackInfoRunnable(Audioplayer_1587141078_50a75e6267 audioplayer, AudioItem item)
	{
		this.audioplayer = audioplayer;
		this.item = item;
	}

	@Override
	public final void run()
	{
        audioplayer.removeDialog(3);
        Audioplayer_1587141078_50a75e6267.clearTrackInfoReady(audioplayer);
        Audioplayer_1587141078_50a75e6267.removeTrackInfoDialog(audioplayer);
        audioplayer.infoTitle = item.title;
        audioplayer.infoArtist = "";
        audioplayer.infoAlbum = "";
        audioplayer.infoYear = "";
        audioplayer.infoComment = "";
        audioplayer.infoDescription = item.description;
        Audioplayer_1587141078_50a75e6267.buildTrackInfoText(audioplayer);
        // Set back to true only after buildTrackInfoText, having been cleared above.
        audioplayer.trackInfoReady = true;
        audioplayer.showDialog(2);
	}
}

package com.lordalio.suarahantuseramoffline;

final class PlaylistResultListener implements PlaylistCallbacks.ResultListener
{

	final Audioplayer_1587141078_50a75e6267 audioplayer;
	final AudioItem item;

	PlaylistResultListener(Audioplayer_1587141078_50a75e6267 audioplayer, AudioItem item)
	{
		this.audioplayer = audioplayer;
		this.item = item;
	}

	@Override
	public final void onResult(PlaylistResult result)
	{
        Audioplayer_1587141078_50a75e6267.playPlaylist(audioplayer, item, result);
	}

	@Override
	public final void onError(String listName, int errorCode)
	{
		// Only error codes ERROR_EMPTY and ERROR_UNREADABLE record the failed list name. All other
		// codes are ignored.
		if(errorCode == PlaylistCallbacks.ERROR_EMPTY || errorCode == PlaylistCallbacks.ERROR_UNREADABLE)
            audioplayer.failedListName = listName;
	}
}

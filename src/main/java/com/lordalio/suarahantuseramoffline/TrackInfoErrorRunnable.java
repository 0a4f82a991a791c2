package com.lordalio.suarahantuseramoffline;

import android.widget.Toast;

final class TrackInfoErrorRunnable
    implements Runnable
{

	final Audioplayer_1587141078_50a75e6267 audioplayer;

	TrackInfoErrorRunnable(Audioplayer_1587141078_50a75e6267 audioplayer)
	{
		this.audioplayer = audioplayer;
	}

	@Override
	public final void run()
	{
        audioplayer.removeDialog(3);
        // The progress dialog is removed first, so it does not stay up behind the message.
        Toast.makeText(audioplayer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}

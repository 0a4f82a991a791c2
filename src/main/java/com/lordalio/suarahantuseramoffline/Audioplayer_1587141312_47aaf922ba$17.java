package com.lordalio.suarahantuseramoffline;

final class Audioplayer_1587141312_47aaf922ba$17 implements TrackInfoListener
{

 final Audioplayer_1587141312_47aaf922ba this$0;
 final AudioItem val$item;

 Audioplayer_1587141312_47aaf922ba$17(final Audioplayer_1587141312_47aaf922ba this$0, AudioItem audioitem)
 {
  this.this$0 = this$0;
  val$item = audioitem;
 }

   public final void onTrackInfo(final TrackInfo trackInfo)
   {
    // Dialog 3 is removed before dialog 2 is shown.
    this$0.removeDialog(3);
    Audioplayer_1587141312_47aaf922ba.access$4900(this$0);
    this$0.infoTitle = val$item.title;
    // A null trackInfo clears artist, album and genre so values from an earlier track are not
    // shown.
    if (trackInfo != null)
    {
     this$0.infoArtist = trackInfo.artist;
     this$0.infoAlbum = trackInfo.album;
     this$0.infoGenre = trackInfo.genre;
    } else
    {
     this$0.infoArtist = "";
     this$0.infoAlbum = "";
     this$0.infoGenre = "";
    }
    this$0.infoComment = "";
    this$0.infoLocation = val$item.location;
    Audioplayer_1587141312_47aaf922ba.access$4700(this$0);
    // Set before access$5100 and showDialog(2) run.
    this$0.trackInfoReady = true;
    Audioplayer_1587141312_47aaf922ba.access$5100(this$0);
    this$0.showDialog(2);
   }
}

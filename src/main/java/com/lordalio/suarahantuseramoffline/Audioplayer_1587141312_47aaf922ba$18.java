package com.lordalio.suarahantuseramoffline;

final class Audioplayer_1587141312_47aaf922ba$18 implements Runnable
{

 final Audioplayer_1587141312_47aaf922ba this$0;
 final AudioItem val$item;

 Audioplayer_1587141312_47aaf922ba$18(final Audioplayer_1587141312_47aaf922ba this$0, AudioItem audioitem)
 {
  this.this$0 = this$0;
  val$item = audioitem;
 }

   /**
    * Fills the same fields as the trackInfo listener with empty values. Here access$5100 runs
    * before trackInfoReady is set.
    */
   public final void run()
   {
    this$0.removeDialog(3);
    Audioplayer_1587141312_47aaf922ba.access$4900(this$0);
    Audioplayer_1587141312_47aaf922ba.access$5100(this$0);
    this$0.infoTitle = val$item.title;
    this$0.infoArtist = "";
    this$0.infoAlbum = "";
    this$0.infoGenre = "";
    this$0.infoComment = "";
    this$0.infoLocation = val$item.location;
    Audioplayer_1587141312_47aaf922ba.access$4700(this$0);
    this$0.trackInfoReady = true;
    this$0.showDialog(2);
   }
}

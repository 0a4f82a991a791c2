package com.lordalio.suarahantuseramoffline;

final class Audioplayer_1587141312_47aaf922ba$16 implements PlaylistCallbacks.ResultListener
{

 final Audioplayer_1587141312_47aaf922ba this$0;
 final AudioItem val$item;

   /**
    * Only error codes -3 and -1 record the message in lastErrorMessage. Other codes are ignored.
    */
   public final void onError(final String message, final int duration)
   {
    if (duration == -3 || duration == -1)
     this$0.lastErrorMessage = message;
   }

   /**
    * Passes the result on together with the item captured at construction.
    */
   public final void onResult(final PlaylistResult result)
   {
    Audioplayer_1587141312_47aaf922ba.access$3200(this$0, val$item, result);
   }

 Audioplayer_1587141312_47aaf922ba$16(final Audioplayer_1587141312_47aaf922ba this$0, AudioItem audioitem)
 {
  this.this$0 = this$0;
  val$item = audioitem;
 }
}

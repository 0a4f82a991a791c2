package com.lordalio.suarahantuseramoffline;

import android.widget.Toast;

final class Audioplayer_1587141312_47aaf922ba$19 implements Runnable
{

 final Audioplayer_1587141312_47aaf922ba this$0;

 Audioplayer_1587141312_47aaf922ba$19(final Audioplayer_1587141312_47aaf922ba this$0)
 {
  this.this$0 = this$0;
 }

   public final void run()
   {
    this$0.removeDialog(3);
    // Shows the toast with duration 1, which is Toast.LENGTH_LONG, after removing dialog 3.
    Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
   }
}

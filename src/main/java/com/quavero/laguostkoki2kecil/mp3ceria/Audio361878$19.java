package com.quavero.laguostkoki2kecil.mp3ceria;

import android.widget.Toast;

final class Audio361878$19
  implements Runnable
{
  final Audio361878 this$0;

  Audio361878$19(Audio361878 audio)
  {
    this$0 = audio;
  }

  @Override
  public final void run()
  {
    this$0.removeDialog(3);
    // A duration of 1 is Toast.LENGTH_LONG.
    Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
  }
}

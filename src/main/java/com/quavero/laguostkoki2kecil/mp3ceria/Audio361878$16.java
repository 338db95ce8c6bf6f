package com.quavero.laguostkoki2kecil.mp3ceria;

final class Audio361878$16
  implements TrackInfoFetchTask.TrackInfoCallback
{
  final Audio361878 this$0;
  final AudioItem val$a;

  Audio361878$16(Audio361878 audio, AudioItem item)
  {
    this$0 = audio;
    val$a = item;
  }

  @Override
  public final void onStreamInfo(StreamInfo streamInfo)
  {
    Audio361878.access$3300(this$0, val$a, streamInfo);
  }

  @Override
  public final void onError(String html, int errorCode)
  {
    // Only error codes -3 and -1 keep the returned HTML; all other errors are ignored.
    if (errorCode != -3 && errorCode != -1)
    {
      return;
    }
    this$0.lastBadHtml = html;
  }
}

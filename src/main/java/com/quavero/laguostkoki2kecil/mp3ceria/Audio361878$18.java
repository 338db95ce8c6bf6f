package com.quavero.laguostkoki2kecil.mp3ceria;

final class Audio361878$18
  implements Runnable
{
  final Audio361878 this$0;
  final AudioItem val$a;

  Audio361878$18(Audio361878 audio, AudioItem item)
  {
    this$0 = audio;
    val$a = item;
  }

  @Override
  public final void run()
  {
    // Same result as a null track info: dialog 2 opens with only the item's title and description.
    this$0.removeDialog(3);
    Audio361878.access$5300(this$0);
    Audio361878.access$5500(this$0);
    this$0.trackInfoTitle = val$a.title;
    this$0.trackInfoArtist = "";
    this$0.trackInfoAlbum = "";
    this$0.trackInfoYear = "";
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = val$a.description;
    Audio361878.access$5100(this$0);
    this$0.showingTrackInfo = true;
    this$0.showDialog(2);
  }
}

package com.quavero.laguostkoki2kecil.mp3ceria;

final class Audio361878$17
  implements TrackInfoListener
{
  final Audio361878 this$0;
  final AudioItem val$a;

  Audio361878$17(Audio361878 audio, AudioItem item)
  {
    this$0 = audio;
    val$a = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    // Closes dialog 3 before dialog 2 opens with the fetched details.
    this$0.removeDialog(3);
    Audio361878.access$5300(this$0);
    this$0.trackInfoTitle = val$a.title;
    if (trackInfo != null)
    {
      this$0.trackInfoArtist = trackInfo.artist;
      this$0.trackInfoAlbum = trackInfo.album;
      this$0.trackInfoYear = trackInfo.year;
    }
    else
    {
      // Without track info the fields are cleared so the dialog does not show the previous track's
      // values.
      this$0.trackInfoArtist = "";
      this$0.trackInfoAlbum = "";
      this$0.trackInfoYear = "";
    }
    // Always cleared; this path never fills a shoutcast value.
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = val$a.description;
    Audio361878.access$5100(this$0);
    this$0.showingTrackInfo = true;
    Audio361878.access$5500(this$0);
    this$0.showDialog(2);
  }
}

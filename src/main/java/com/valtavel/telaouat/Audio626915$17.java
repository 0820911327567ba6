package com.valtavel.telaouat;

final class Audio626915$17 implements TrackInfoCallback {
  final Audio626915 owner;
  final AudioItem item;

  Audio626915$17(Audio626915 audio626915, AudioItem audioitem) {
    owner = audio626915;
    item = audioitem;
    return;
  }

  @Override
  public final void onTrackInfoLoaded(TrackInfo trackinfo)
  {
    // Dialog 3 is removed before dialog 2 is shown.
    owner.removeDialog(3);
    Audio626915.access$5300(owner);
    owner.trackInfoTitle = item.title;
    if (trackinfo != null) {
      owner.trackInfoArtist = trackinfo.artist;
      owner.trackInfoAlbum = trackinfo.album;
      owner.trackInfoYear = trackinfo.year;
    } else {
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
    }
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    Audio626915.access$5100(owner);
    // The flag is set before dialog 2 is shown.
    owner.showingTrackInfo = true;
    Audio626915.access$5500(owner);
    owner.showDialog(2);
  }
}

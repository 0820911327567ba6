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
    owner.metadataTask = null;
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
    owner.trackInfoScrollY = 0;
    // The flag is set before dialog 2 is shown.
    owner.showingTrackInfo = true;
    owner.gettingTrackInfoItem = null;
    owner.showDialog(2);
  }
}

package com.valtavel.telaouat;

final class Audio626915$18 implements Runnable {
  final Audio626915 owner;
  final AudioItem item;

  Audio626915$18(Audio626915 audio626915, AudioItem audioitem) {
    owner = audio626915;
    item = audioitem;
    return;
  }

  @Override
  public final void run() {
    // This shows the item's title and description with every other field blank.
    owner.removeDialog(3);
    Audio626915.access$5300(owner);
    // Unlike the track-info callback, access$5500 runs here before the fields are set.
    Audio626915.access$5500(owner);
    owner.trackInfoTitle = item.title;
    owner.trackInfoArtist = "";
    owner.trackInfoAlbum = "";
    owner.trackInfoYear = "";
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    Audio626915.access$5100(owner);
    owner.showingTrackInfo = true;
    owner.showDialog(2);
  }
}

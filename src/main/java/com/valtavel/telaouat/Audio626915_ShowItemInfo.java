package com.valtavel.telaouat;

final class Audio626915_ShowItemInfo implements Runnable {
  final Audio626915 owner;
  final AudioItem item;

  Audio626915_ShowItemInfo(Audio626915 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void run() {
    // This shows the item's title and description with every other field blank.
    owner.removeDialog(3);
    owner.metadataTask = null;
    // Unlike the track-info callback, the pending item is cleared here before the fields are set.
    owner.gettingTrackInfoItem = null;
    owner.trackInfoTitle = item.title;
    owner.trackInfoArtist = "";
    owner.trackInfoAlbum = "";
    owner.trackInfoYear = "";
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    owner.trackInfoScrollY = 0;
    owner.showingTrackInfo = true;
    owner.showDialog(2);
  }
}

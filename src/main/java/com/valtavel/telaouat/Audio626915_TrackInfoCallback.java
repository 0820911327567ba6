/*
 * Fills the owner's track-info fields once a lookup ends, then clears the pending item and shows
 * dialog 2 in place of dialog 3.
 */
package com.valtavel.telaouat;

final class Audio626915_TrackInfoCallback implements TrackInfoCallback {
  final Audio626915 owner;
  final AudioItem item;

  Audio626915_TrackInfoCallback(Audio626915 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onTrackInfoLoaded(TrackInfo trackInfo)
  {
    // Dialog 3 is removed before dialog 2 is shown.
    owner.removeDialog(3);
    owner.metadataTask = null;
    owner.trackInfoTitle = item.title;
    // A null trackInfo still shows the dialog, with artist, album and year left blank.
    if (trackInfo != null) {
      owner.trackInfoArtist = trackInfo.artist;
      owner.trackInfoAlbum = trackInfo.album;
      owner.trackInfoYear = trackInfo.year;
    } else {
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
    }
    // This lookup gives no shoutcast text, so a value left from an earlier item is cleared.
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    owner.trackInfoScrollY = 0;
    // The flag is set before dialog 2 is shown.
    owner.showingTrackInfo = true;
    owner.gettingTrackInfoItem = null;
    owner.showDialog(2);
  }
}

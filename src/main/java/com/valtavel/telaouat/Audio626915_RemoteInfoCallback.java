package com.valtavel.telaouat;

final class Audio626915$16 implements RemoteMetadataTask.TaskCallback {
  final Audio626915 owner;
  final AudioItem item;

  Audio626915$16(Audio626915 audio626915, AudioItem audioitem) {
    owner = audio626915;
    item = audioitem;
    return;
  }

  @Override
  public final void onPlaylistResult(PlaylistResult playlistresult)
  {
    // The result is handed to the owner together with the item it was requested for.
    owner.showTrackInfo(item, playlistresult);
  }

  @Override
  public final void onPlaylistError(String s, int i)
  {
    // Only codes -3 and -1 keep the text; other errors are ignored.
    if ((i == -3) || (i == -1)) {
      owner.lastBadHtml = s;
    }
  }
}

/*
 * Passes a remote metadata lookup's outcome for one AudioItem to its Audio626915 owner: a result
 * shows the track info, and some errors keep the source.
 */
package com.valtavel.telaouat;

final class Audio626915_RemoteInfoCallback implements RemoteMetadataTask.TaskCallback {
  final Audio626915 owner;
  final AudioItem item;

  Audio626915_RemoteInfoCallback(Audio626915 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onPlaylistResult(PlaylistResult result)
  {
    owner.showTrackInfo(item, result);
  }

  @Override
  public final void onPlaylistError(String source, int code)
  {
    // Only codes -3 and -1 store the source in owner.lastBadHtml; other codes are ignored.
    if ((code == -3) || (code == -1)) {
      owner.lastBadHtml = source;
    }
  }
}

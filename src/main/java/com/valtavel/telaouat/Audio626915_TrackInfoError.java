/*
 * Ends a failed track-info lookup by taking down dialog 3 and showing a long toast.
 */
package com.valtavel.telaouat;

import android.widget.Toast;

final class Audio626915_TrackInfoError implements Runnable {
  final Audio626915 owner;

  Audio626915_TrackInfoError(Audio626915 owner) {
    this.owner = owner;
  }

  @Override
  public final void run() {
    owner.removeDialog(3);
    // Dialog 3 is dismissed first.
    Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}

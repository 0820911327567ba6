package com.valtavel.telaouat;

import android.widget.Toast;

final class Audio626915$19 implements Runnable {
  final Audio626915 owner;

  Audio626915$19(Audio626915 audio626915) {
    owner = audio626915;
    return;
  }

  @Override
  public final void run() {
    owner.removeDialog(3);
    // Dialog 3 is dismissed first; duration 1 is Toast.LENGTH_LONG.
    Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
  }
}

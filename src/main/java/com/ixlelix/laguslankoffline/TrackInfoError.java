/*
 * Removes dialog 3 from the owner and shows a long toast saying track info could not be fetched.
 */
package com.ixlelix.laguslankoffline;

import android.widget.Toast;

final class TrackInfoError implements Runnable {
	private final Audio486899 owner;

	TrackInfoError(final Audio486899 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}

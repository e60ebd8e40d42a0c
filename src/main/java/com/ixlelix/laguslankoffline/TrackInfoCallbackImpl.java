/*
 * Fills the owner's track-info fields from the item and the fetched metadata, using empty strings
 * when metadata is null. It then rebuilds the extra metadata, shows the cover and swaps dialog 3
 * for dialog 2, logging a "MediaMetadata" event.
 */
package com.ixlelix.laguslankoffline;

final class TrackInfoCallbackImpl implements TrackMetadataCallback {
	private final Audio486899 owner;
	private final AudioItem item;

	TrackInfoCallbackImpl(final Audio486899 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onMetadata(final TrackMetadata metadata) {
		owner.removeDialog(3);
		// Old extra metadata is freed before the fields change, and decodeExtraMetadata runs only
		// after all of them are set.
		owner.freeExtraMetadata();
		owner.trackInfoTitle = item.title;
		
		if (metadata != null) {
			owner.trackInfoArtist = metadata.artist;
			owner.trackInfoAlbum = metadata.album;
			owner.trackInfoYear = metadata.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		
		owner.decodeExtraMetadata();
		owner.showingTrackInfo = true;
		owner.showCover();
		owner.showDialog(2);
		EventTracker.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}

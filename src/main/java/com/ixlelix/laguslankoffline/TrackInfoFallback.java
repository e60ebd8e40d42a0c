/*
 * Runnable that shows track info built from the item alone: title and description are set and
 * every other field is blank. It then opens dialog 2 in place of dialog 3 and logs the event under
 * an AssetFileDescriptor error label.
 */
package com.ixlelix.laguslankoffline;

final class TrackInfoFallback implements Runnable {
	private final Audio486899 owner;
	private final AudioItem item;

	TrackInfoFallback(final Audio486899 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.freeExtraMetadata();
		owner.showCover();
		
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		
		owner.decodeExtraMetadata();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
		EventTracker.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}

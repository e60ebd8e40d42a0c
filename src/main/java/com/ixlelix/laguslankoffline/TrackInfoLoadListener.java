/*
 * Passes a loaded ShoutcastInfo, together with its item, to the owner's showTrackInfo. Errors only
 * ever touch owner.lastBadHtml.
 */
package com.ixlelix.laguslankoffline;

final class TrackInfoLoadListener implements TrackInfoLoader.Listener {
	private final Audio486899 owner;
	private final AudioItem item;

	TrackInfoLoadListener(final Audio486899 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onLoaded(final ShoutcastInfo result) {
		owner.showTrackInfo(item, result);
	}

	@Override
	public final void onError(final String uri, final int code) {
		// Only error codes -3 and -1 keep the stream's uri
		switch (code) {
			case -3:
			case -1:
			{
				owner.lastBadHtml = uri;
				break;
			}
			// Any other code leaves lastBadHtml unchanged, so an earlier uri stays recorded.
			default:
			{
				break;
			}
		}
	}
}

/*
 * Runs playlist load, expand and save requests on an IntentService worker thread, choosing the
 * work by the intent's action and reporting each outcome as a local broadcast. Every step records
 * a PlaylistStatus both in a field and in private shared preferences under "STATUS", so the static
 * helpers can report progress from any context. A successfully loaded or expanded playlist becomes
 * the static currentPlaylist, which the EXPAND and SAVE actions then read. Cancellation is taken
 * in onStartCommand on the main thread, ahead of the queue, by flagging the loader and expander
 * that the worker may be running. onCreate must set broadcastManager before any broadcast is sent.
 */
package com.ixlelix.laguslankoffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio486899_PlaylistManager extends IntentService {
	private static final String PLAYLIST_MANAGER_PACKAGE =
			"com.ixlelix.laguslankoffline.Audio486899.PlaylistManager";
	private static final String EXTRA_PACKAGE =
			"com.ixlelix.laguslankoffline.PlaylistManager";

	public static String getActionPrefix() {
		return PLAYLIST_MANAGER_PACKAGE + ".";
	}

	/**
	 * Written on the main thread by onStartCommand and read on the worker thread, hence volatile.
	 * Nothing in this class resets it, so it stays true for the rest of this service instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Kept in fields so the cancel path in onStartCommand and onDestroy can reach whichever loader
	 * or expander is in progress.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so it outlives a single service instance and other classes can read it through
	 * getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	private LocalBroadcastManager broadcastManager;

	public Audio486899_PlaylistManager() {
		super(Audio486899_PlaylistManager.class.getSimpleName());
	}

	/**
	 * Returns the playlist only when it loaded without cancellation or failure and is young
	 * enough; otherwise it returns null and leaves the reason in status. A FAILED load without an
	 * exception keeps the caller's LOADING status.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMilliSecs) {
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();
		try {
			// Taken before loading, so the time spent reading the file does not count toward the
			// playlist's age.
			long now = System.currentTimeMillis();

			loader.load(this, filename);
			if (!loader.isCancelled() && (loader.state != Playlist.PlaylistLoader.LoaderState.FAILED)) {
				final long ageMillis = now - loader.timestamp;

				// A maxAge of 0 or less disables the age check. Example: with the 24-hour default
				// (86,400,000 ms), a file stamped 25 hours ago is STALE. A timestamp in the future
				// gives a negative age, which also counts as stale.
				if ((maxAgeMilliSecs <= 0) || ((ageMillis >= 0) && (ageMillis <= maxAgeMilliSecs))) {
					playlist = new Playlist(loader, this);
					setStatus(PlaylistStatus.FRESH);
					// Only a fresh playlist is handed to AudioService; stale, missing or
					// unreadable files are not.
					AudioService.onPlaylistLoaded(playlist);
				} else {
					setStatus(PlaylistStatus.STALE);
				}
			}
		} catch (final FileNotFoundException fnfex) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (final IOException ioex) {
			ioex.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	/**
	 * Needs a non-null playlist and a non-empty filename. Any other input, or any IOException
	 * while writing, ends in ERROR_SAVING plus an error broadcast. Success ends in SAVED plus a
	 * PLAYLIST_SAVED broadcast.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);

			loader = new Playlist.PlaylistLoader(playlist);
			try {
				loader.state = Playlist.PlaylistLoader.LoaderState.RUNNING;

				DataOutputStream dos = null;

				try {
					dos = new DataOutputStream(
							new BufferedOutputStream(openFileOutput(filename, Context.MODE_PRIVATE)));
					loader.write(dos);

					loader.state = Playlist.PlaylistLoader.LoaderState.FINISHED;
				} catch (final IOException ioex) {
					loader.state = Playlist.PlaylistLoader.LoaderState.FAILED;
					// Rethrowing lets the outer catch skip the SAVED status and broadcast, so
					// control falls through to the error tail.
					throw ioex;
				} finally {
					// Flush then close, and close even when flush throws; an exception here also
					// lands in the outer catch.
					if (dos != null) {
						try {
							dos.flush();
						} finally {
							dos.close();
						}
					}
				}
				setStatus(PlaylistStatus.SAVED);

				final Intent intent = new Intent();
				intent.setAction(PLAYLIST_MANAGER_PACKAGE + ".broadcast." + "PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_PACKAGE + ".extra.FILENAME", filename);
				broadcastManager.sendBroadcast(intent);
				// Returning here keeps the error status and broadcast at the end for the failure
				// paths only.
				return;
			} catch (final IOException ioex) {
				ioex.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit writes synchronously, so a readStatus call from another component right after sees
	 * the new value.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;

		final SharedPreferences sharedPrefs = getSharedPreferences(PLAYLIST_MANAGER_PACKAGE, Context.MODE_PRIVATE);
		if (sharedPrefs != null) {
			final SharedPreferences.Editor editor = sharedPrefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		final SharedPreferences sharedPrefs =
				contextWrapper.getSharedPreferences(PLAYLIST_MANAGER_PACKAGE, Context.MODE_PRIVATE);
		if ((sharedPrefs != null) && sharedPrefs.contains("STATUS")) {
			// valueOf throws if the stored string matches no PlaylistStatus constant name.
			status = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * The broadcast always carries the current status, and it carries the filename and playlist id
	 * only when they are non-null.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(PLAYLIST_MANAGER_PACKAGE + ".broadcast." + "ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_PACKAGE + ".extra.STATUS", status.name());

		if (filename != null) {
			intent.putExtra(EXTRA_PACKAGE + ".extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PACKAGE + ".extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	static boolean isExpanding(final ContextWrapper contextWrapper) {
		return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}

	/**
	 * EXPANDING also counts as loading here.
	 */
	static boolean isLoading(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While SAVING, the loader's state is left alone; otherwise a pending or running loader is
		// marked CANCELLED. A pending or running expander is cancelled in every case.
		if ((status != PlaylistStatus.SAVING) && (loader != null) &&
				((loader.state == Playlist.PlaylistLoader.LoaderState.PENDING) || (loader.state == Playlist.PlaylistLoader.LoaderState.RUNNING))) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((expander != null) &&
				((expander.state == Playlist.PlaylistExpander.ExpanderState.PENDING) || (expander.state == Playlist.PlaylistExpander.ExpanderState.RUNNING))) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Runs intents one at a time on the worker thread. Each branch sets its in-progress status
	 * first, so readStatus reflects it for as long as the work takes.
	 */
	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if ((PLAYLIST_MANAGER_PACKAGE + ".action.LOAD").equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_PACKAGE + ".extra.FILENAME");
				// Default maximum age is 1000 * 60 * 60 * 24 = 86,400,000 ms, one day.
				final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_PACKAGE + ".extra.MAX_AGE_MILLISECS", (1000L * 60 * 60 * 24));

				if ((filename != null) && !"".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);

					// Cancellation is checked after the load returns, so a cancel that arrives
					// mid-load wins over a playlist that was nevertheless read.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						broadcastLoaded(filename, playlist);
					} else {
						// A missing playlist is not treated as an error: the broadcast carries
						// whichever status loadPlaylist left, such as STALE, NOT_FOUND,
						// ERROR_LOADING or LOADING.
						final Intent bcast = new Intent();
						bcast.setAction(PLAYLIST_MANAGER_PACKAGE + ".broadcast." + "PLAYLIST_NOT_LOADED");
						bcast.addCategory(Intent.CATEGORY_DEFAULT);
						bcast.putExtra(EXTRA_PACKAGE + ".extra.STATUS", status.name());
						bcast.putExtra(EXTRA_PACKAGE + ".extra.FILENAME", filename);
						broadcastManager.sendBroadcast(bcast);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ((PLAYLIST_MANAGER_PACKAGE + ".action.EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				final Playlist playlist = currentPlaylist;

				if (playlist != null) {
					final String playlistId = playlist.id;
					final int filesResId = intent.getIntExtra(EXTRA_PACKAGE + ".extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra(EXTRA_PACKAGE + ".extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_PACKAGE + ".extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_PACKAGE + ".extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra(EXTRA_PACKAGE + ".extra.FILENAME");
					// Only an empty filename disables saving here. A null filename passes this
					// check, and savePlaylist then reports ERROR_SAVING.
					final boolean saveAfter = !"".equals(filename)
							&& intent.getBooleanExtra(EXTRA_PACKAGE + ".extra.SAVE_AFTER_EXPANDING", false);

					Playlist expandedPlaylist = null;

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						final Resources res = getResources();

						if (res != null) {
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							final String[] files = res.getStringArray(filesResId);
							final String[] titles = res.getStringArray(titlesResId);
							final String[] descriptions = res.getStringArray(descriptionsResId);
							final String[] streamTypes = res.getStringArray(trackTypesResId);

							// Copies the source playlist's attributes, settings, extras and
							// options so the expanded playlist carries them over.
							expander.attributes = playlist.attributes;
							expander.settings = playlist.settings;
							expander.extras = playlist.extras;
							expander.options = playlist.options;
							expandedPlaylist = expander.addTracks(files, titles, descriptions, streamTypes)
									.build();
						}
					}
					// Cancellation is checked before success, and the final error branch is
					// guarded by !cancelled. This way a cancel already reported at the top does
					// not produce a second error broadcast.
					if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);
						broadcastExpanded(expandedPlaylist);

						if (saveAfter) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else if (!cancelled) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ((PLAYLIST_MANAGER_PACKAGE + ".action.SAVE").equals(action)) {
				// SAVE writes whatever currentPlaylist holds at the time, which may be null;
				// savePlaylist then reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_PACKAGE + ".extra.FILENAME");
				savePlaylist(currentPlaylist, filename);
			} else if ((PLAYLIST_MANAGER_PACKAGE + ".action.CANCEL").equals(action)) {
			}
		}
	}

	/**
	 * Runs on the main thread as soon as the intent arrives, before earlier queued intents finish.
	 * This lets CANCEL flag the running loader and expander at once, instead of waiting behind
	 * them in the queue.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null) {
			if ((PLAYLIST_MANAGER_PACKAGE + ".action.CANCEL").equals(intent.getAction())) {
				cancelled = true;

				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// Every intent, CANCEL included, is still queued for onHandleIntent, where CANCEL does
		// nothing further.
		return super.onStartCommand(intent, flags, startId);
	}

	private void broadcastLoaded(final String filename, final Playlist playlist) {
		if (playlist != null) {
			final Intent intent = new Intent();
			intent.setAction(PLAYLIST_MANAGER_PACKAGE + ".broadcast." + "PLAYLIST_LOADED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// currentPlaylist is set before sending, so receivers calling getCurrentPlaylist see
			// the new playlist.
			setCurrentPlaylist(playlist);
			intent.putExtra(EXTRA_PACKAGE + ".extra.FILENAME", filename);
			intent.putExtra(EXTRA_PACKAGE + ".extra.PLAYLIST_ID", playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastExpanded(final Playlist playlist) {
		if (playlist != null) {
			final Intent intent = new Intent();
			intent.setAction(PLAYLIST_MANAGER_PACKAGE + ".broadcast." + "PLAYLIST_EXPANDED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			setCurrentPlaylist(playlist);
			intent.putExtra(EXTRA_PACKAGE + ".extra.PLAYLIST_ID", playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	static Intent createLoadIntent(final Context context, final String filename) {
		final Intent intent = new Intent(PLAYLIST_MANAGER_PACKAGE + ".action.LOAD", null, context, Audio486899_PlaylistManager.class);
		intent.putExtra(EXTRA_PACKAGE + ".extra.FILENAME", filename);
		// A max age of 0 makes the load accept a saved playlist of any age.
		intent.putExtra(EXTRA_PACKAGE + ".extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}
}

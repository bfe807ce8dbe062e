/*
 * Keeps track of which remote audio files are stored on the device, in an AudioCacheMap tied to a
 * cache file name, and runs the jobs that change it. Requests come in as start intents or
 * AudioCacheApi calls. Downloads, loads and saves are handed to the FileDownloader,
 * AudioCacheLoader, AudioCacheSaver and AudioCacheUpdater services, whose local broadcasts come
 * back to four inner receivers registered in onCreate and unregistered in onDestroy. The receivers
 * update item statuses, re-send events as AudioCache broadcasts and count down activeDownloads,
 * which keeps the service in the foreground. Status changes stamp lastModifiedTime, and
 * saveIfModified starts a save when that stamp is newer than the last finished save.
 */
package com.belvetra.musicayletras.baruwe;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheApi
{
	/**
	 * Static, so maps outlive a single service instance; keyed by cache file name and created on
	 * the first putCache. setCurrentFilename and the loader receiver look maps up here by name,
	 * and startSaving registers the map it saves under its name before starting AudioCacheSaver.
	 */
	private static Map<String, AudioCacheMap> caches;

	/**
	 * Assigned in onCreate; every broadcast this service sends or receives goes through this
	 * in-process manager, so none leaves the app.
	 */
	LocalBroadcastManager broadcastManager;
	/**
	 * Name of the cache file that the cache field belongs to; empty until setCurrentFilename runs.
	 * SAVE_CACHE and LOAD_CACHE fall back to it, saveIfModified saves under it, and startDownload
	 * sends it as AUDIO_CACHE_FILENAME so the downloader receiver can tell whether a reply is for
	 * the current cache.
	 */
	String currentFilename = "";
	/**
	 * Count of downloads started by startDownload that have not yet ended. A receiver lowers it
	 * each time one of ours finishes, is cancelled or fails. It is clamped at 0, and reaching 0
	 * saves if modified and drops the foreground notification.
	 */
	private int activeDownloads;
	/**
	 * Wall-clock milliseconds of the latest status change or load, set by statusCallback and the
	 * loader receiver.
	 */
	private long lastModifiedTime;
	private long lastSavedTime;
	/**
	 * Set by startSaving when the saver is started, and copied into lastSavedTime when that save
	 * reports SAVED.
	 */
	private long savingStartTime;
	/**
	 * Name passed to the running AudioCacheLoader, or empty. loadFile skips a name equal to it,
	 * and loader CANCELLED, FILE_NOT_FOUND and ERROR replies are checked against it before being
	 * reported.
	 */
	private String loadingFilename;
	private AudioCacheLoaderReceiver loaderReceiver;
	/**
	 * Read by the saver receiver: when it is non-empty after a save ends in any way, that file is
	 * loaded and this field is reset to empty. loadFile and the loader receiver also clear it when
	 * they handle the same name.
	 */
	private String nextFilename = "";
	/**
	 * Built once and reused, so text set on it for one notification carries into the next build
	 * unless it is set again.
	 */
	private NotificationCompat.Builder notificationBuilder;
	private NotificationManager notificationManager;
	private FileDownloaderReceiver downloaderReceiver;
	/**
	 * Keys this service treats as its own downloads, added by startDownload and by the DOWNLOADING
	 * broadcast. It is set back to null whenever it becomes empty, so readers must check for null.
	 */
	private Set<String> pendingDownloads;
	private AudioCacheSaverReceiver saverReceiver;
	/**
	 * Name of the cache file whose save is running, or empty. startSaving will not start a second
	 * save for the same name, and saver replies for any other name are ignored.
	 */
	private String savingFilename;
	/**
	 * When set, receives each status change after the STATUS_CHANGE broadcast has gone out.
	 */
	private StatusListener statusListener;
	private AudioCacheUpdaterReceiver updaterReceiver;

	/**
	 * Sent when a save or load of the named cache file is cancelled. Every intent built here
	 * carries the DEFAULT category, so a listener's IntentFilter must list DEFAULT too: an intent
	 * matches only if each of its categories is in the filter.
	 */
	final void broadcastCancelled(String filename)
	{
		Intent intent = new Intent();
		intent.setAction("com.belvetra.musicayletras.baruwe.AudioCache.broadcast.CANCELLED");
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra("com.belvetra.musicayletras.baruwe.extra.FILENAME", filename);
		this.broadcastManager.sendBroadcast(intent);
	}

	final void broadcastDeleted(String fromUri, String toPath)
	{
		Intent intent = new Intent();
		intent.setAction("com.belvetra.musicayletras.baruwe.AudioCache.broadcast.DELETED");
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra("com.belvetra.musicayletras.baruwe.extra.FROM_URI", fromUri);
		intent.putExtra("com.belvetra.musicayletras.baruwe.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastDownloaded(String fromUri, String toPath)
	{
		Intent intent = new Intent();
		intent.setAction("com.belvetra.musicayletras.baruwe.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra("com.belvetra.musicayletras.baruwe.extra.FROM_URI", fromUri);
		intent.putExtra("com.belvetra.musicayletras.baruwe.extra.TO_PATH", toPath);
		this.broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Error with no ERROR_MESSAGE and an empty FILE. It is used for failed saves and loads, and
	 * for download errors that carry no message.
	 */
	final void broadcastError()
	{
		Intent intent = new Intent();
		intent.setAction("com.belvetra.musicayletras.baruwe.AudioCache.broadcast.ERROR");
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra("com.belvetra.musicayletras.baruwe.extra.FILE", "");
		this.broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Error tied to one key, with a message for display; used when a cached file could not be
	 * deleted.
	 */
	final void broadcastErrorFor(String file, String errorMessage)
	{
		Intent intent = new Intent();
		intent.setAction("com.belvetra.musicayletras.baruwe.AudioCache.broadcast.ERROR");
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra("com.belvetra.musicayletras.baruwe.extra.ERROR_MESSAGE", errorMessage);
		intent.putExtra("com.belvetra.musicayletras.baruwe.extra.FILE", file);
		this.broadcastManager.sendBroadcast(intent);
	}

	final void broadcastLoaded(String filename)
	{
		Intent intent = new Intent();
		intent.setAction("com.belvetra.musicayletras.baruwe.AudioCache.broadcast.LOADED");
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra("com.belvetra.musicayletras.baruwe.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Saves whether or not anything changed; startSaving still ignores an empty name and a name
	 * that is already being saved.
	 */
	final void saveCache(String filename)
	{
		startSaving(filename, cache);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<>(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Must be set before the receivers below are registered and before any broadcast helper
		// runs.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
		// The string "notification" is the value of Context.NOTIFICATION_SERVICE.
		this.notificationManager = (NotificationManager)this.getSystemService("notification");
		// Set up here because delete and startDownload call ConnectivityUtil.isConnected before
		// acting.
		ConnectivityUtil.init(this);
		// Downloads go to "audio_cache" on external app storage, or in the files directory when
		// there is none.
		File filesDir = this.getExternalFilesDir(null);
		if(filesDir == null) {
			filesDir = this.getFilesDir();
		}
		// Set on the class rather than on one map, before any map below is created or used.
		AudioCacheMap.setDirectory(new File(filesDir, "audio_cache").getPath());
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// IMPORTANCE_LOW shows no sound or heads-up. The channel id must match the id used in
			// getNotificationBuilder.
			NotificationChannel channel = new NotificationChannel("audio_cache", this.getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			// VISIBILITY_SECRET hides the notification on the lock screen.
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			this.notificationManager.createNotificationChannel(channel);
		}

		// The field initializer has already built a map, so a new one is made only when the field
		// is null or AudioCacheMap.EMPTY.
		if(this.cache == null || this.cache == AudioCacheMap.EMPTY) {
			this.cache = new AudioCacheMap(this.deleteListener);
		}

		// Connects the map's status changes to statusCallback, which stamps lastModifiedTime and
		// re-broadcasts them.
		this.cache.statusListener = this.statusCallback;
		// Each receiver is registered only while its field is null, and onDestroy nulls the field
		// after unregistering, so the same receiver is not registered twice.
		if(this.downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.belvetra.musicayletras.baruwe.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.belvetra.musicayletras.baruwe.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.belvetra.musicayletras.baruwe.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.belvetra.musicayletras.baruwe.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.belvetra.musicayletras.baruwe.FileDownloader.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			this.downloaderReceiver = new FileDownloaderReceiver();
			if(this.downloaderReceiver != null) {
				this.broadcastManager.registerReceiver(this.downloaderReceiver, filter);
			}
		}

		if(this.saverReceiver == null) {
			IntentFilter filter = new IntentFilter("com.belvetra.musicayletras.baruwe.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.belvetra.musicayletras.baruwe.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.belvetra.musicayletras.baruwe.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			this.saverReceiver = new AudioCacheSaverReceiver();
			if(this.saverReceiver != null) {
				this.broadcastManager.registerReceiver(this.saverReceiver, filter);
				this.savingFilename = "";
			}
		}

		if(this.loaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.belvetra.musicayletras.baruwe.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.belvetra.musicayletras.baruwe.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.belvetra.musicayletras.baruwe.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.belvetra.musicayletras.baruwe.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			this.loaderReceiver = new AudioCacheLoaderReceiver();
			if(this.loaderReceiver != null) {
				this.broadcastManager.registerReceiver(this.loaderReceiver, filter);
				this.loadingFilename = "";
			}
		}

		if(this.updaterReceiver == null) {
			IntentFilter filter = new IntentFilter("com.belvetra.musicayletras.baruwe.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.belvetra.musicayletras.baruwe.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.belvetra.musicayletras.baruwe.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			this.updaterReceiver = new AudioCacheUpdaterReceiver();
			if(this.updaterReceiver != null) {
				this.broadcastManager.registerReceiver(this.updaterReceiver, filter);
			}
		}

	}

	/**
	 * Null or empty names are ignored. A null map removes the entry, which is needed because
	 * ConcurrentHashMap rejects null values.
	 */
	public static void putCache(String filename, AudioCacheMap cache) {
		if(filename != null && filename.length() > 0) {
			if(caches == null) {
				caches = new ConcurrentHashMap<>();
			}

			if(caches != null) {
				if(cache != null) {
					caches.put(filename, cache);
				} else {
					caches.remove(filename);
				}
			}

		}
	}

	/**
	 * When a map is registered for filename, it is adopted and its listeners are pointed at this
	 * service; with merge true, the current map is first passed to its merge. When none is
	 * registered, an empty map is registered under the name and loadFile starts AudioCacheLoader
	 * for it. Example: the loader receiver calls this with merge true after a LOADED reply for the
	 * current name.
	 */
	final void setCurrentFilename(String filename, boolean merge) {
		AudioCacheMap existing = AudioCacheService.getCache(filename);
		if(existing != null) {
			existing.deleteListener = this.deleteListener;
			existing.statusListener = this.statusCallback;
			// Skipped when both are the same object, which would merge a map with itself.
			if(merge && this.cache != null && existing != this.cache) {
				existing.merge(this.cache);
			}

			this.cache = existing;
		} else {
			// Nothing is registered under this name yet, so an empty map stands in while the load
			// runs.
			this.cache = new AudioCacheMap(this.deleteListener);
			this.cache.statusListener = this.statusCallback;
			AudioCacheService.putCache(filename, this.cache);
			this.loadFile(filename);
		}

		this.currentFilename = filename;
	}

	@Override
	public void onDestroy() {
		// Receivers are removed first, so no reply is handled while the service is being torn
		// down.
		if(this.downloaderReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.downloaderReceiver);
			this.downloaderReceiver = null;
		}

		if(this.saverReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.saverReceiver);
			this.saverReceiver = null;
			this.savingFilename = "";
		}

		if(this.loaderReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.loaderReceiver);
			this.loaderReceiver = null;
			this.loadingFilename = "";
		}

		if(this.updaterReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.updaterReceiver);
			this.updaterReceiver = null;
		}


		// savingFilename was cleared above, so this starts a save even when one for the same name
		// was still running; its reply will find no registered receiver.
		this.saveIfModified();

		// The map may live on in caches, so its listeners are detached from this destroyed
		// instance.
		if(this.cache != null) {
			this.cache.statusListener = null;
			this.cache.deleteListener = null;
		}

		// After this, the queries return their fallback values and the setters do nothing.
		this.cache = null;
		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Each start intent must carry an action, because the action is compared with equals
		// directly.
		String action = intent.getAction();
		if(action.equals("com.belvetra.musicayletras.baruwe.AudioCache.action.START")) {
			// Only started, so that downloads outlive the screens bound to it.
		} else if(action.equals("com.belvetra.musicayletras.baruwe.AudioCache.action.SAVE_CACHE")) {
			String filename = intent.getStringExtra("com.belvetra.musicayletras.baruwe.extra.FILENAME");
			// A missing or empty FILENAME falls back to currentFilename; if both are empty,
			// startSaving skips the save.
			if((filename == null || filename.length() == 0) && this.currentFilename != null && this.currentFilename.length() > 0) {
				filename = this.currentFilename;
			}

			// With ONLY_IF_CHANGED true, the save runs only when isModified reports a change newer
			// than the last finished save.
			boolean onlyIfChanged = intent.getBooleanExtra("com.belvetra.musicayletras.baruwe.extra.ONLY_IF_CHANGED", false);
			if(!onlyIfChanged || this.isModified()) {
				this.saveCache(filename);
			}
		} else if(action.equals("com.belvetra.musicayletras.baruwe.AudioCache.action.LOAD_CACHE")) {
			String filename = intent.getStringExtra("com.belvetra.musicayletras.baruwe.extra.FILENAME");
			if((filename == null || filename.length() == 0) && this.currentFilename != null && this.currentFilename.length() > 0) {
				filename = this.currentFilename;
			}

			this.loadFile(filename);
		} else if(!action.equals("com.belvetra.musicayletras.baruwe.AudioCache.action.SET_ITEM")) {
			if(action.equals("com.belvetra.musicayletras.baruwe.AudioCache.action.DOWNLOAD")) {
				String key = intent.getStringExtra("com.belvetra.musicayletras.baruwe.extra.FROM_URI");
				boolean overwrite = intent.getBooleanExtra("com.belvetra.musicayletras.baruwe.extra.OVERWRITE", false);
				boolean autoplay = intent.getBooleanExtra("com.belvetra.musicayletras.baruwe.extra.AUTOPLAY", false);
				android.app.PendingIntent autoplayIntent = intent.getParcelableExtra("com.belvetra.musicayletras.baruwe.extra.AUTOPLAY_INTENT");
				this.startDownload(key, overwrite, autoplay, autoplayIntent);
			} else if(action.equals("com.belvetra.musicayletras.baruwe.AudioCache.action.DELETE")) {
				String key = intent.getStringExtra("com.belvetra.musicayletras.baruwe.extra.FROM_URI");
				// The result is not returned to the sender; the outcome reaches listeners through
				// DELETED and ERROR broadcasts.
				this.delete(key);
			}
		}

		// START_NOT_STICKY: the system does not restart the service with a null intent after
		// killing it.
		return START_NOT_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent intent) {
		super.onTaskRemoved(intent);
	}

	/**
	 * Turns FileDownloader broadcasts into cache updates and AudioCache broadcasts. A reply is
	 * handled when its AUDIO_CACHE_FILENAME is the current name or when the current map already
	 * tracks its key. Anything else is dropped, except that completed downloads are still handed
	 * to the updater.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String audioCacheFilename = intent.getStringExtra("com.belvetra.musicayletras.baruwe.extra.AUDIO_CACHE_FILENAME");
			// Compares with the name startDownload sent, so a download started while another file
			// was current fails this test after a switch.
			boolean isForCurrentCache = audioCacheFilename != null && audioCacheFilename.equals(currentFilename);

			if("com.belvetra.musicayletras.baruwe.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				// Download started
				String fromUri = intent.getStringExtra("com.belvetra.musicayletras.baruwe.extra.FROM_URI");
				if(fromUri != null && fromUri.length() > 0) {
					// When isForCurrentCache is true the contains check is skipped, so the key is
					// updated even if the map does not yet track it.
					if(isForCurrentCache || cache.contains(fromUri)) {
						String toPath = intent.getStringExtra("com.belvetra.musicayletras.baruwe.extra.TO_PATH");
						cache.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
						// Adding the key here makes later replies for it count as ours even when
						// it was started elsewhere; activeDownloads is clamped at 0 when those
						// replies lower it.
						AudioCacheService.this.addPendingDownload(fromUri);
						Intent downloadingIntent = new Intent();
						downloadingIntent.setAction("com.belvetra.musicayletras.baruwe.AudioCache.broadcast.DOWNLOADING");
						downloadingIntent.addCategory("android.intent.category.DEFAULT");
						downloadingIntent.putExtra("com.belvetra.musicayletras.baruwe.extra.FROM_URI", fromUri);
						downloadingIntent.putExtra("com.belvetra.musicayletras.baruwe.extra.TO_PATH", toPath);
						AudioCacheService.this.broadcastManager.sendBroadcast(downloadingIntent);
					}
				}
			}

			if("com.belvetra.musicayletras.baruwe.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				// Download completed
				// Update cache
				String fromUri = intent.getStringExtra("com.belvetra.musicayletras.baruwe.extra.FROM_URI");
				if(fromUri != null && fromUri.length() > 0) {
					if(isForCurrentCache || cache.contains(fromUri)) {
						String toPath = intent.getStringExtra("com.belvetra.musicayletras.baruwe.extra.TO_PATH");
						cache.setCached(fromUri, true);
						cache.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
						boolean autoplay = intent.getBooleanExtra("com.belvetra.musicayletras.baruwe.extra.AUTOPLAY", false);
						// Must be read before the key is removed from pendingDownloads below;
						// after that removal isPending would be false for the key.
						boolean ourDownload = isForCurrentCache || AudioCacheService.this.isPending(fromUri);
						// The caller's PendingIntent is fired once the file is in place; a
						// cancelled PendingIntent is ignored.
						if (autoplay) {
							android.app.PendingIntent pendingIntent = intent.getParcelableExtra("com.belvetra.musicayletras.baruwe.extra.AUTOPLAY_INTENT");
							if (pendingIntent != null) {
								try {
									pendingIntent.send();
								} catch (android.app.PendingIntent.CanceledException ex) {
									// ignore
								}
							}
						}
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						AudioCacheService.this.broadcastDownloaded(fromUri, toPath);
						if (ourDownload) {
							// Example: two downloads take the count to 2. The first completion
							// leaves 1 and keeps the notification. The second reaches 0, starts a
							// save if anything changed, and stopForeground(true) removes the
							// notification.
							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfModified();
								stopForeground(true);
							}
						}
					}
					// Runs even when the block above has updated the current map. The download was
					// started for another cache file, so AudioCacheUpdater is started with that
					// file's name, the key and the path, and its reply reaches
					// AudioCacheUpdaterReceiver.
					if(!isForCurrentCache) {
						// The download belongs to another cache file; let the updater record it there
						String toPath = intent.getStringExtra("com.belvetra.musicayletras.baruwe.extra.TO_PATH");
						// The updater needs all three values; a reply missing any of them is
						// dropped here.
						if(audioCacheFilename == null || audioCacheFilename.isEmpty() || fromUri == null || fromUri.isEmpty() || toPath == null || toPath.isEmpty()) {
							return;
						}

						Intent updaterIntent = new Intent("com.belvetra.musicayletras.baruwe.AudioCacheUpdater.action.SET_DOWNLOADED", null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
						if(intent != null) {
							// The original extras, such as AUTOPLAY and AUTOPLAY_INTENT, are
							// copied first, and the three puts below then set the updater's own
							// keys.
							updaterIntent.putExtras(intent.getExtras());
						}

						updaterIntent.putExtra("com.belvetra.musicayletras.baruwe.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
						updaterIntent.putExtra("com.belvetra.musicayletras.baruwe.extra.KEY", fromUri);
						updaterIntent.putExtra("com.belvetra.musicayletras.baruwe.extra.PATH", toPath);
						// On Android O and later this calls startForegroundService, so the started
						// service has to call startForeground soon afterwards.
						ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
					}
				}
			} else if("com.belvetra.musicayletras.baruwe.FileDownloader.broadcast.PROGRESS".equals(action)) {
				// Download progress
				String fromUri = intent.getStringExtra("com.belvetra.musicayletras.baruwe.extra.FROM_URI");
				if(fromUri != null && fromUri.length() > 0) {
					if(isForCurrentCache || cache.contains(fromUri)) {
						// Both default to 0, and setProgress(0, 0, false) shows no bar, so a reply
						// without TOTAL_BYTES hides it. The int casts keep sizes up to
						// Integer.MAX_VALUE bytes exact. Example: 1048576 of 4194304 bytes draws
						// the bar a quarter full.
						long progress = intent.getLongExtra("com.belvetra.musicayletras.baruwe.extra.PROGRESS_BYTES", 0);
						long maxProgress = intent.getLongExtra("com.belvetra.musicayletras.baruwe.extra.TOTAL_BYTES", 0);
						String toPath = intent.getStringExtra("com.belvetra.musicayletras.baruwe.extra.TO_PATH");
						String filePath = "";
						if(toPath != null) {
							// The backslash is used only when no '/' is present. For example, "/music/a/song.mp3" gives "song.mp3" and
							// "C:\a\b.mp3" gives "b.mp3". A path with neither separator is shown
							// whole.
							int index = toPath.lastIndexOf('/');
							if(index < 0) {
								index = toPath.lastIndexOf('\\');
							}

							if(index >= 0) {
								filePath = toPath.substring(index + 1);
							} else {
								filePath = toPath;
							}
						}

						Notification noti = AudioCacheService.this.getNotificationBuilder()
								.setContentText(filePath)
								.setProgress(
                                        (int) maxProgress,
                                        (int) progress,
                                        false
                                )
								.build();
						// Uses the same id as startForeground in startDownload, so this updates
						// the foreground notification in place instead of adding another.
						notificationManager.notify(R.id.audio_download_notification, noti);
					}
				}
			} else if("com.belvetra.musicayletras.baruwe.FileDownloader.broadcast.CANCELLED".equals(action)) {
				// Download cancelled
				// Update cache
				String fromUri = intent.getStringExtra("com.belvetra.musicayletras.baruwe.extra.FROM_URI");
				if(fromUri != null && fromUri.length() > 0) {
					if(isForCurrentCache || cache.contains(fromUri)) {
						// A cancelled download gets no AudioCache broadcast of its own; only the
						// status change is reported, through statusCallback.
						cache.setStatus(fromUri, CacheItem.Status.CANCELLED);
						boolean ourDownload = isForCurrentCache || isPending(fromUri);
						if (ourDownload) {
							if (pendingDownloads != null) {
								pendingDownloads.remove(fromUri);
								if (pendingDownloads.isEmpty()) {
									pendingDownloads = null;
								}
							}
							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfModified();
								stopForeground(true);
							}
						}
					}
				}
			} else if("com.belvetra.musicayletras.baruwe.FileDownloader.broadcast.ERROR".equals(action)) {
				// Download error
				// Update cache
				String fromUri = intent.getStringExtra("com.belvetra.musicayletras.baruwe.extra.FROM_URI");
				if(fromUri != null && fromUri.length() > 0) {
					if(isForCurrentCache || cache.contains(fromUri)) {
						cache.setStatus(fromUri, CacheItem.Status.ERROR);
						String errorMessage = intent.getStringExtra("com.belvetra.musicayletras.baruwe.extra.ERROR_MESSAGE");
						// A non-empty message is passed on with the key as FILE; otherwise the
						// generic error with an empty FILE is sent.
						if(errorMessage != null && errorMessage.length() > 0) {
							Intent errorIntent = new Intent();
							errorIntent.setAction("com.belvetra.musicayletras.baruwe.AudioCache.broadcast.ERROR");
							errorIntent.addCategory("android.intent.category.DEFAULT");
							errorIntent.putExtra("com.belvetra.musicayletras.baruwe.extra.ERROR_MESSAGE", errorMessage);
							errorIntent.putExtra("com.belvetra.musicayletras.baruwe.extra.FILE", fromUri);
							AudioCacheService.this.broadcastManager.sendBroadcast(errorIntent);
						} else {
							AudioCacheService.this.broadcastError();
						}
						boolean ourDownload = isForCurrentCache || isPending(fromUri);
						if (ourDownload) {
							if (pendingDownloads != null) {
								pendingDownloads.remove(fromUri);
								if (pendingDownloads.isEmpty()) {
									pendingDownloads = null;
								}
							}
							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfModified();
								stopForeground(true);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * filename must not be null, because its length is read. Returns false for an empty name or
	 * when no flag was ever written for it.
	 */
	static boolean wasNotFound(Context context, String filename)
	{
		boolean notFound = false;
		if (filename.length() > 0)
		{
			SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (prefs != null)
			{
				notFound = prefs.getBoolean("notfound_" + filename, false);
			}
		}
		return notFound;
	}

	/**
	 * Sets the flag under "notfound_" plus the name in the AudioCacheService preferences, the same
	 * key that wasNotFound reads; null and empty names are ignored.
	 */
	private static void markNotFound(Context context, String filename)
	{
		if (filename != null && filename.length() > 0)
		{
			SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putBoolean("notfound_" + filename, true);
					// apply changes the in-memory preferences at once and writes to disk in the
					// background, so wasNotFound sees the flag right away.
					editor.apply();
				}
			}
		}
	}

	/**
	 * Declared before the cache field because Java runs field initializers in textual order;
	 * placed after it, this field would still be null when the cache initializer passes it to
	 * AudioCacheMap.
	 */
	private AudioCacheMap.DeleteListener deleteListener =
			new AudioCacheMap.DeleteListener()
			{
				@Override
				public void onDeleteResult(final String key, final String path, boolean success)
				{
					if (success)
					{
						AudioCacheService.this.broadcastDeleted(key, path);
					}
					else
					{
						AudioCacheService.this.broadcastErrorFor(key, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
					}

				}
			};

	/**
	 * Replaced by setCurrentFilename and by a merge-and-delete load, and set to null in onDestroy;
	 * the receivers and public methods act on whichever map is current when they run.
	 */
	AudioCacheMap cache = new AudioCacheMap(deleteListener);

	/**
	 * Handles AudioCacheSaver replies. An outcome is accepted only for savingFilename. The
	 * receiver then clears that field so the next save can start, and loads nextFilename if one is
	 * waiting.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if("com.belvetra.musicayletras.baruwe.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String filename = intent.getStringExtra("com.belvetra.musicayletras.baruwe.extra.FILENAME");
				// A reply for a name other than savingFilename is ignored, so a stale reply cannot
				// advance lastSavedTime.
				if(filename != null && filename.equals(AudioCacheService.this.savingFilename)) {
					// A change made while the save ran is later than its start, so it is saved again.
					AudioCacheService.this.lastSavedTime = AudioCacheService.this.savingStartTime;
					AudioCacheService.this.broadcastManager.sendBroadcast(new Intent()
							.setAction("com.belvetra.musicayletras.baruwe.AudioCache.broadcast.SAVED")
							.addCategory("android.intent.category.DEFAULT")
							.putExtra("com.belvetra.musicayletras.baruwe.extra.FILENAME", filename));
					AudioCacheService.this.savingFilename = "";
					if(nextFilename != null && nextFilename.length() > 0) {
						loadFile(nextFilename);
						nextFilename = "";
					}
				}
			} else if("com.belvetra.musicayletras.baruwe.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.belvetra.musicayletras.baruwe.extra.FILENAME");
				if(filename != null && filename.equals(AudioCacheService.this.savingFilename)) {
					AudioCacheService.this.broadcastCancelled(filename);
					AudioCacheService.this.savingFilename = "";
					if(nextFilename != null && nextFilename.length() > 0) {
						loadFile(nextFilename);
						nextFilename = "";
					}
				}
			} else if("com.belvetra.musicayletras.baruwe.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.belvetra.musicayletras.baruwe.extra.FILENAME");
				if(filename != null && filename.equals(AudioCacheService.this.savingFilename)) {
					AudioCacheService.this.broadcastError();
					AudioCacheService.this.savingFilename = "";
					if(nextFilename != null && nextFilename.length() > 0) {
						loadFile(nextFilename);
						nextFilename = "";
					}
				}
			}

		}
	}

	/**
	 * Each query falls back to a neutral answer (false, "" or CacheItem.empty()) when cache is
	 * null, as it is after onDestroy.
	 */
	public final boolean isCached(String key) {
		return this.cache != null?this.cache.isCached(key):false;
	}

	public final String getPath(String key) {
		return this.cache != null?this.cache.getPath(key):"";
	}

	public final CacheItem getItem(String key) {
		return this.cache != null?this.cache.getItem(key):CacheItem.empty();
	}

	public final boolean isTracked(String key) {
		return this.cache != null?this.cache.contains(key):false;
	}

	/**
	 * Returns false with no change when there is no map, the key is empty, ConnectivityUtil
	 * reports no connection, or the key is not marked cached. Otherwise it returns true, possibly
	 * before the file is gone.
	 */
	public final boolean delete(String key)
	{
		if (this.cache == null || key == null || key.length() <= 0 || !ConnectivityUtil.isConnected() || !cache.isCached(key)) {
			return false;
		}
		final String path = cache.getPath(key);
		// An empty path means there is no file to remove; true is returned and the item stays
		// marked cached.
		if (path == null || path.length() <= 0) {
			return true;
		}
		File file = new File(path);
		// An existing file is removed by a FileDeleteTask; the map is updated and DELETED or ERROR
		// is sent only when the task finishes.
		if (file.exists()) {
			new FileDeleteTask(
					new FileDeleteTask.FileDeleteListener()
					{
						@Override
						public void onFileDeleted(boolean success)
						{
							if (success) {
								cache.setCached(key, false);
								cache.setStatus(key, CacheItem.Status.READY);
								AudioCacheService.this.broadcastDeleted(key, path);
							} else {
								AudioCacheService.this.broadcastErrorFor(key, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
							}
						}
					}
			).execute(path);
			return true;
		}
		// The file is already missing, so the item is reset at once and no DELETED broadcast is
		// sent.
		cache.setCached(key, false);
		cache.setStatus(key, CacheItem.Status.READY);
		return true;
	}

	/**
	 * A plain download: a cached copy is reused and nothing is played afterwards.
	 */
	public final boolean download(String key) {
		return this.startDownload(key, false, false, null);
	}

	public final void setPinned(String key, boolean pin) {
		if(this.cache != null) {
			this.cache.setCached(key, pin);
		}

	}

	public final void setProgress(String key, int progress) {
		if(this.cache != null) {
			this.cache.setProgress(key, progress);
		}

	}

	public final void setStatus(String key, CacheItem.Status status) {
		if(this.cache != null) {
			this.cache.setStatus(key, status);
		}

	}
	/**
	 * Returns true when the download is already pending, the file is already cached, or the
	 * request was sent to FileDownloader. Returns false for no map, an empty key or no connection.
	 * Example: a key marked cached whose file was removed from disk is downloaded again.
	 */
	public final boolean startDownload(String key, boolean overwrite, boolean autoplay,
									   final android.app.PendingIntent autoplayIntent) {
		// Checked first, so a repeat call for a key in flight returns true without sending a
		// second request or raising the count.
		if(this.isPending(key)) {
			return true;
		}

		if(this.cache == null || key == null || key.length() <= 0) {
			return false;
		}
		// With overwrite true this shortcut is skipped and the file is downloaded again; a file
		// marked cached but missing from disk also falls through.
		if(!overwrite && this.cache.isCached(key)) {
			final String path = this.cache.getPath(key);
			File file = new File(path);
			if(file.exists()) {
				this.cache.setStatus(key, CacheItem.Status.READY);
				this.broadcastManager.sendBroadcast(new Intent()
						.setAction("com.belvetra.musicayletras.baruwe.AudioCache.broadcast.ALREADY_IN_CACHE")
						.addCategory("android.intent.category.DEFAULT")
						.putExtra("com.belvetra.musicayletras.baruwe.extra.FROM_URI", key)
						.putExtra("com.belvetra.musicayletras.baruwe.extra.TO_PATH", path));
				// Download and play: the file is here, so play it now.
				if(autoplay && autoplayIntent != null) {
					try {
						autoplayIntent.send();
					} catch (android.app.PendingIntent.CanceledException ex) {
						// ignore
					}
				}
				return true;
			}
		}

		// Checked after the cache shortcut, so an already cached file is still reported and played
		// without a connection.
		if(!ConnectivityUtil.isConnected()) {
			return false;
		}

		// The content text is blanked because the shared builder may still hold a file name from
		// an earlier progress update.
		Notification noti = getNotificationBuilder()
				.setContentText("")
				.build();
		// Each download sent to FileDownloader raises the count of outstanding downloads. The
		// foreground notification is removed only once the count drops back to 0.
		activeDownloads = activeDownloads + 1;
		startForeground(R.id.audio_download_notification, noti);
		// The status stays QUEUED until FileDownloader reports DOWNLOADING.
		this.cache.setStatus(key, CacheItem.Status.QUEUED);
		// mkdirs returns false when the directory already exists, so its result is not checked.
		File directory = new File(this.cache.getDirectory());
		directory.mkdirs();
		// The path is stored in the map before the request goes out, so getPath already returns
		// the download target while the download runs.
		final String path = this.cache.createPath(key);
		this.cache.setPath(key, path);
		Intent intent = new Intent(this, FileDownloader.class)
				.putExtra("com.belvetra.musicayletras.baruwe.extra.FROM_URI", key)
				.putExtra("com.belvetra.musicayletras.baruwe.extra.TO_PATH", this.cache.getPath(key))
				.putExtra("com.belvetra.musicayletras.baruwe.extra.ACCEPT_HEADER", "audio/*")
				.putExtra("com.belvetra.musicayletras.baruwe.extra.AUTOPLAY", autoplay)
				.putExtra("com.belvetra.musicayletras.baruwe.extra.AUDIO_CACHE_FILENAME", this.currentFilename)
				.putExtra("com.belvetra.musicayletras.baruwe.extra.TIMESTAMP", System.currentTimeMillis());
		if (autoplayIntent != null) {
			intent.putExtra("com.belvetra.musicayletras.baruwe.extra.AUTOPLAY_INTENT", autoplayIntent);
		}
		// FileDownloader always receives OVERWRITE false; the overwrite argument only decides
		// whether the cached shortcut above is skipped.
		intent.putExtra("com.belvetra.musicayletras.baruwe.extra.OVERWRITE", false);
		ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
		unacceptableMimeTypes.add("text/html");
		intent.putStringArrayListExtra("com.belvetra.musicayletras.baruwe.extra.UNACCEPTABLE_MIME_TYPES",
				unacceptableMimeTypes);
		this.startService(intent);
		// Marks the key so that replies for it count as ours and repeat calls return early.
		addPendingDownload(key);
		return true;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true asks the system to call onRebind, not onBind, when clients bind again
		// later.
		return true;
	}


	/**
	 * Starts AudioCacheLoader for filename unless the name is empty or the same load is already
	 * running. Example: calling loadFile("a") twice in a row starts one load; a third call starts
	 * another only after a loader reply has cleared loadingFilename.
	 */
	final void loadFile(String filename) {
		if(filename != null && filename.length() > 0 && !filename.equals(this.loadingFilename)) {
			Intent i = new Intent(this, AudioCacheLoader.class).putExtra("com.belvetra.musicayletras.baruwe.extra.FILENAME", filename);
			this.loadingFilename = filename;
			this.startService(i);
			// A waiting nextFilename equal to this name is now being loaded, so it is dropped to
			// avoid a second load after the next save.
			if(filename.equals(this.nextFilename)) {
				this.nextFilename = "";
			}
		}

	}


	/**
	 * Both timestamps start at 0, so this is false until a status change or a load. lastSavedTime
	 * is only advanced by a SAVED reply for savingFilename, to the time that save started.
	 */
	private boolean isModified()
	{
		return this.lastModifiedTime > this.lastSavedTime;
	}

	/**
	 * Built lazily on the audio_cache channel created in onCreate; below Android O the channel id
	 * is ignored. setOngoing keeps the notification from being swiped away, and setOnlyAlertOnce
	 * keeps progress updates silent.
	 */
	private NotificationCompat.Builder getNotificationBuilder()
	{
		if (this.notificationBuilder == null)
		{
			this.notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory("service")
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}
		return this.notificationBuilder;
	}

	/**
	 * Created on demand because pendingDownloads is set to null when it empties; adding a key
	 * twice keeps one entry.
	 */
	private void addPendingDownload(String key)
	{
		if (this.pendingDownloads == null) {
			this.pendingDownloads = new ArraySet<>();
		}
		this.pendingDownloads.add(key);
	}

	/**
	 * False for a null key or when no downloads are pending.
	 */
	final boolean isPending(String key)
	{
		return (this.pendingDownloads != null) && (key != null) && (this.pendingDownloads.contains(key));
	}


	/**
	 * Saves under currentFilename; with an empty name startSaving returns without saving.
	 */
	private void saveIfModified()
	{
		if (!isModified()) {
			return;
		}
		startSaving(this.currentFilename, this.cache);
	}

	/**
	 * Does nothing for an empty name, a null map, or a name whose save is already running.
	 * Otherwise the map is registered in caches under the name, and AudioCacheSaver is started
	 * with only the name.
	 */
	private void startSaving(String filename, AudioCacheMap cache) {
		if(filename == null || filename.length() <= 0 || cache == null || filename.equals(this.savingFilename)) {
			return;
		}

		Intent i = new Intent(this, AudioCacheSaver.class);
		AudioCacheService.putCache(filename, cache);
		i.putExtra("com.belvetra.musicayletras.baruwe.extra.FILENAME", filename);
		this.savingFilename = filename;
		this.savingStartTime = System.currentTimeMillis();
		ContextCompat.startForegroundService(this, i);
	}

	/**
	 * The full path of a cached file, given the file name a CacheItem holds.
	 */
	final String getCacheFilePath(String fileName)
	{
		return new File(this.cache.getDirectory(), fileName).getPath();
	}

	/**
	 * Null for an empty name, before any putCache, or when no map is registered under the name.
	 */
	public static AudioCacheMap getCache(String filename) {
		return filename != null && filename.length() > 0 && caches != null?caches.get(filename):null;
	}

	/**
	 * Handles AudioCacheLoader replies. Plain loads are accepted only for the current name. Loads
	 * flagged MERGE_AND_DELETE fold another cache file into the current map, and their failures
	 * are silent apart from the not-found flag.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if("com.belvetra.musicayletras.baruwe.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.belvetra.musicayletras.baruwe.extra.FILENAME");
				if(filename != null && filename.length() > 0) {
					if (intent.getBooleanExtra("com.belvetra.musicayletras.baruwe.extra.MERGE_AND_DELETE", false)) {
						// Merge the loaded cache into the current one and delete its file
						if (filename != null && filename.length() > 0 && !filename.equals(currentFilename)) {
							// The map loaded for the other file takes over: the current map is
							// passed to its merge, and it is registered under currentFilename.
							// Example: with current file "b", a merge load of "a" leaves the
							// merged map as b's cache, deletes a's file, flags "a" as not found
							// and drops "a" from caches.
							AudioCacheMap cacheMap = AudioCacheService.getCache(filename);
							if (cacheMap != null) {
								cacheMap.deleteListener = deleteListener;
								cacheMap.statusListener = statusCallback;
								if (cacheMap != cache && cache != null) {
									cacheMap.merge(cache);
								}
								cache = cacheMap;
								AudioCacheService.putCache(currentFilename, cache);
								// getFileStreamPath resolves the name inside the app's private
								// files directory; the deletion runs in the background and its
								// outcome is not checked.
								final File file = getFileStreamPath(filename);
								final String path = file.getAbsolutePath();
								if (file.exists()) {
									new FileDeleteTask(
											new FileDeleteTask.FileDeleteListener()
											{
												@Override
												public void onFileDeleted(boolean success)
												{
													// The result is not used
												}
											}
									).execute(path);
								}
								// Flagged so that wasNotFound reports the merged file as gone.
								AudioCacheService.markNotFound(AudioCacheService.this, filename);
								if (filename != null && filename.length() > 0) {
									if (AudioCacheService.caches != null) {
										AudioCacheService.caches.remove(filename);
									}
								}
								// Stamped so that isModified is true and the next saveIfModified
								// writes the merged map under currentFilename.
								lastModifiedTime = System.currentTimeMillis();
								broadcastLoaded(filename);
							}
						}
					} else if(filename.equals(currentFilename)) {
						// A LOADED reply for any other name leaves everything unchanged, including
						// loadingFilename. Here merge is true, so entries held in memory before
						// the load are passed to the loaded map's merge.
						setCurrentFilename(filename, true);
						if(filename.equals(nextFilename)) {
							nextFilename = "";
						}
						// As in the merge branch, the load counts as a change, so the merged map
						// is written by the next saveIfModified.
						lastModifiedTime = System.currentTimeMillis();
						broadcastLoaded(filename);
						loadingFilename = "";
					}
				}

			} else if("com.belvetra.musicayletras.baruwe.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.belvetra.musicayletras.baruwe.extra.FILENAME");
				if(filename != null && filename.equals(loadingFilename)) {
					broadcastCancelled(filename);
					loadingFilename = "";
				}
			} else if("com.belvetra.musicayletras.baruwe.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String filename = intent.getStringExtra("com.belvetra.musicayletras.baruwe.extra.FILENAME");
				// For a merge load, a missing file is only recorded; no error is broadcast.
				if (intent.getBooleanExtra("com.belvetra.musicayletras.baruwe.extra.MERGE_AND_DELETE", false)) {
					AudioCacheService.markNotFound(AudioCacheService.this, filename);
					return;
				}
				if(filename != null && filename.equals(loadingFilename)) {
					broadcastError();
					loadingFilename = "";
				}
			} else if("com.belvetra.musicayletras.baruwe.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.belvetra.musicayletras.baruwe.extra.FILENAME");
				// Errors in merge loads are not reported.
				if (!intent.getBooleanExtra("com.belvetra.musicayletras.baruwe.extra.MERGE_AND_DELETE", false)) {
					if(filename != null && filename.equals(loadingFilename)) {
						broadcastError();
						loadingFilename = "";
					}
				}
			}

		}
	}

	/**
	 * Handles AudioCacheUpdater replies for downloads that the downloader receiver handed over.
	 * Only keys that are still pending change the download count; every SAVED reply with a key
	 * sends DOWNLOADED.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if("com.belvetra.musicayletras.baruwe.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String fromUri = intent.getStringExtra("com.belvetra.musicayletras.baruwe.extra.KEY");
				if(fromUri != null && fromUri.length() > 0) {
					String toPath = intent.getStringExtra("com.belvetra.musicayletras.baruwe.extra.PATH");
					boolean autoplay = intent.getBooleanExtra("com.belvetra.musicayletras.baruwe.extra.AUTOPLAY", false);
					// Read before the key is removed below, for the same reason as in the
					// downloader receiver.
					boolean ourDownload = AudioCacheService.this.isPending(fromUri);
					if (autoplay) {
						android.app.PendingIntent autoplayIntent = intent.getParcelableExtra("com.belvetra.musicayletras.baruwe.extra.AUTOPLAY_INTENT");
						if(autoplayIntent != null) {
							try {
								autoplayIntent.send();
							} catch (android.app.PendingIntent.CanceledException ignored) {
								// ignore
							}
						}
					}
					if (ourDownload) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						AudioCacheService.this.broadcastDownloaded(fromUri, toPath);
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfModified();
							stopForeground(true);
						}
						return;
					}
					AudioCacheService.this.broadcastDownloaded(fromUri, toPath);
				}

			} else if("com.belvetra.musicayletras.baruwe.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.belvetra.musicayletras.baruwe.extra.KEY");
				// CANCELLED and ERROR replies send no broadcast here; only the bookkeeping for a
				// pending key is updated.
				boolean ourDownload = fromUri != null && fromUri.length() > 0 && AudioCacheService.this.isPending(fromUri);
				if (ourDownload) {
					if (pendingDownloads != null) {
						pendingDownloads.remove(fromUri);
						if (pendingDownloads.isEmpty()) {
							pendingDownloads = null;
						}
					}
					activeDownloads--;
					if (activeDownloads <= 0) {
						activeDownloads = 0;
						saveIfModified();
						stopForeground(true);
					}
				}
			} else if("com.belvetra.musicayletras.baruwe.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.belvetra.musicayletras.baruwe.extra.KEY");
				boolean ourDownload = fromUri != null && fromUri.length() > 0 && AudioCacheService.this.isPending(fromUri);
				if (ourDownload) {
					if (pendingDownloads != null) {
						pendingDownloads.remove(fromUri);
						if (pendingDownloads.isEmpty()) {
							pendingDownloads = null;
						}
					}
					activeDownloads--;
					if (activeDownloads <= 0) {
						activeDownloads = 0;
						saveIfModified();
						stopForeground(true);
					}
				}
			}

		}
	}

	/**
	 * Installed as the map's status listener. Each change marks the cache modified, is re-sent as
	 * STATUS_CHANGE with the status name, and is then passed to statusListener.
	 */
	private StatusListener statusCallback = new StatusListener() {
		@Override
		public final void onStatusChanged(String file, CacheItem.Status status)
		{
			lastModifiedTime = System.currentTimeMillis();
			Intent intent = new Intent();
			intent.setAction("com.belvetra.musicayletras.baruwe.AudioCache.broadcast.STATUS_CHANGE");
			intent.addCategory("android.intent.category.DEFAULT");
			// status must not be null, because name() is called on it.
			intent.putExtra("com.belvetra.musicayletras.baruwe.extra.STATUS", status.name());
			intent.putExtra("com.belvetra.musicayletras.baruwe.extra.FILE", file);
			broadcastManager.sendBroadcast(intent);
			if (statusListener != null) {
				statusListener.onStatusChanged(file, status);
			}
		}
	};
}

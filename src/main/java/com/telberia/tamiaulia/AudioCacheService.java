/*
 * Keeps one active AudioCacheMap of audio URLs and their local files, tied to a named cache file,
 * and coordinates separate loader, saver, downloader and updater services that report back through
 * local broadcasts. onStartCommand turns action intents into calls to saveCache, startLoader,
 * downloadFile or deleteCachedFile. Four inner receivers are registered in onCreate and
 * unregistered in onDestroy; they match each reply to the work in flight, update item status and
 * send results again under the AudioCache action names. Maps reach the saver, and come back after
 * a load, through the static registry written by registerCache and read by getCache.
 * loadingFilename, savingFilename and pendingUrls mark work in flight so repeated requests are
 * dropped, and activeDownloads decides when the foreground notification is removed and unsaved
 * changes are written.
 */
package com.telberia.tamiaulia;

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

/**
 * Service that manages the locally cached audio files and downloads new ones.
 */

public class AudioCacheService extends Service implements AudioCacheListener {

    /**
     * Name of the cache file the active map belongs to. It starts empty and is set by openCache.
     * SAVE_CACHE and LOAD_CACHE fall back to it when they carry no name, each download request
     * carries it so replies can be matched, and a merge-and-delete load registers the merged map
     * under it.
     */
    String currentFilename = "";

    /**
     * URLs whose download is in flight. trackPendingUrl creates the set lazily, and every removal
     * resets it to null once it is empty, so each reader must accept a null set; isPending does.
     */
    private Set<String>pendingUrls;

    /**
     * Cache file the loader is reading now, or empty. startLoader will not start the same name
     * twice, and non-merge loader replies for any other name are ignored.
     */
    private String loadingFilename;
    /**
     * Cache file the saver is writing now, or empty. startSaver skips a save for this name, and
     * saver replies for any other name are ignored.
     */
    private String savingFilename;
    /**
     * Load waiting for the current save to end. The saver receiver starts it after SAVED,
     * CANCELLED or ERROR for savingFilename, and startLoader and a LOADED reply clear it when they
     * handle the same name.
     */
    private String pendingFilename = "";
    /**
     * Counts downloads that raised the foreground notification. A terminal reply for a tracked
     * download lowers it, and at zero or below it is clamped to 0, unsaved changes are saved and
     * the notification is removed.
     */
    private int activeDownloads;
    /**
     * Stamped on every item status change and after each load. isChangedSinceSave compares it with
     * lastSaveTime; for example a change at 5000 ms after a save at 4000 ms counts as unsaved.
     */
    private long lastChangeTime;
    /**
     * Stamped only when the saver reports SAVED for the name being saved, so a cancelled or failed
     * save leaves the change marked as unsaved.
     */
    private long lastSaveTime;
    private NotificationManager notificationManager;
    /**
     * Built once by getNotificationBuilder and reused, so progress updates change the same
     * foreground notification instead of building a new one.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * A null receiver field means not registered; onCreate registers only the null ones and
     * onDestroy unregisters them and sets them back to null.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Static registry from cache filename to map, shared by every instance of the service. It is
     * created lazily on the first registration, and it outlives this instance because onDestroy
     * does not clear it.
     */
    private static Map<String, AudioCacheMap> caches;

    /**
     * Given to every map this service creates or adopts. A file the map removes is reported as
     * DELETED; a failed removal becomes an ERROR broadcast whose message names the path.
     */
    private AudioCacheMap.FileDeleteListener deleteListener = new AudioCacheMap.FileDeleteListener() {
        @Override
        public void onFileDeleted(String url, String filePath, boolean success) {
            if (success)
                broadcastDeleted(url, filePath);
            else
                broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, filePath));
        }
    };

    /**
     * The active map. openCache and a merge-and-delete load replace it and onDestroy sets it to
     * null, so the public accessors check it for null before use.
     */
    AudioCacheMap cache = new AudioCacheMap(getCacheCapacity(), deleteListener);

    /**
     * All broadcasts are sent and received in-process through this manager; it is set first in
     * onCreate.
     */
    LocalBroadcastManager broadcastManager;

    private ItemStatusListener statusListener;

    /**
     * Set as the status listener of each map made active here. Each item status change stamps
     * lastChangeTime, so the map counts as changed, broadcasts STATUS_CHANGE with the URL and the
     * status enum name, then forwards to statusListener when one is set.
     */
    private ItemStatusListener statusBroadcaster = new ItemStatusListener() {
        @Override
        public void onStatusChanged(String url, CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();
            Intent broadcast = new Intent();
            broadcast.setAction("com.telberia.tamiaulia.AudioCache.broadcast.STATUS_CHANGE");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra("com.telberia.tamiaulia.extra.STATUS", status.name());
            broadcast.putExtra("com.telberia.tamiaulia.extra.FILE", url);
            broadcastManager.sendBroadcast(broadcast);
            if (statusListener != null) {
                statusListener.onStatusChanged(url, status);
            }
        }
    };


    /**
     * Raises activeDownloads and puts the service in the foreground under one fixed notification
     * id. A later call with the same id replaces the notification instead of adding one, but it
     * still raises the count, so each started download needs one terminal reply to lower it.
     */
    private void showForegroundNotification(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }


    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder built around this instance, so bound clients reach
        // the public methods on this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager)
                getSystemService(NOTIFICATION_SERVICE);

        // Channel id "audio_cache" must match the id given to the builder in
        // getNotificationBuilder; from API 26 a notification posted to a channel that does not
        // exist is not shown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create the NotificationChannel
            String appChannel = getString(R.string.audio_manager_notification_channel);
            String appChannelId = "audio_cache";
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel mChannel = new NotificationChannel(appChannelId, appChannel, importance);

            // Keep the channel silent and hidden on the lock screen
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            mChannel.setShowBadge(false);
            mChannel.enableLights(false);
            mChannel.enableVibration(false);
            // Register the channel with the system
            notificationManager.createNotificationChannel(mChannel);
        }

        // Replaces a missing map or the shared EMPTY one with a fresh map of capacity 1024, so the
        // service starts with a map of its own.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(getCacheCapacity(), deleteListener);
        }

        // Attached before any cache file is opened, so status changes made now are also broadcast
        // and stamp lastChangeTime.
        cache.statusListener = statusBroadcaster;

        // Each filter also lists CATEGORY_DEFAULT, so broadcasts that carry that category still
        // match; an intent's categories must all be in the filter.
        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.telberia.tamiaulia.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.telberia.tamiaulia.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.telberia.tamiaulia.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.telberia.tamiaulia.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.telberia.tamiaulia.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(
                        downloaderReceiver,
                        intentFilter
                );
            }
        }

        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.telberia.tamiaulia.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.telberia.tamiaulia.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.telberia.tamiaulia.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(
                        saverReceiver,
                        intentFilter
                );
                // Cleared on registration so a leftover name does not make startSaver skip the
                // first save.
                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.telberia.tamiaulia.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.telberia.tamiaulia.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.telberia.tamiaulia.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.telberia.tamiaulia.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(
                        loaderReceiver,
                        intentFilter
                );
                // Cleared on registration so a leftover name does not make startLoader skip the
                // first load or drop its reply.
                loadingFilename = "";
            }
        }

        // Hears results for downloads that were recorded into a cache file other than the current
        // one.
        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.telberia.tamiaulia.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.telberia.tamiaulia.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.telberia.tamiaulia.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(
                        updaterReceiver,
                        intentFilter
                );
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are removed before the map is detached, so no reply arrives while the state
        // below is being torn down.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Must run while cache is still set: startSaver ignores a null map, so after the null
        // assignment below no save could start.
        saveIfChanged();
        // The map can still be reached through the static registry, so its listeners are removed
        // and it no longer calls into this destroyed service.
        if (cache != null) {
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind, not onBind, when clients bind again after
        // all of them unbound.
        return true;
    }

    /**
     * Sent when a download request finds the file already present; it carries the same FROM_URI
     * and TO_PATH extras as DELETED and DOWNLOADED.
     */
    private void broadcastAlreadyCached(String url, String filePath) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.telberia.tamiaulia.AudioCache.broadcast.ALREADY_IN_CACHE");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.telberia.tamiaulia.extra.FROM_URI", url);
        broadcast.putExtra("com.telberia.tamiaulia.extra.TO_PATH", filePath);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Sent when a load or save of the named cache file is cancelled.
     */
    final void broadcastCancelled(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.telberia.tamiaulia.AudioCache.broadcast.CANCELLED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.telberia.tamiaulia.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    final void broadcastDeleted(String url, String filePath) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.telberia.tamiaulia.AudioCache.broadcast.DELETED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.telberia.tamiaulia.extra.FROM_URI", url);
        broadcast.putExtra("com.telberia.tamiaulia.extra.TO_PATH", filePath);
        broadcastManager.sendBroadcast(broadcast);
    }

    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.telberia.tamiaulia.AudioCache.broadcast.DOWNLOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.telberia.tamiaulia.extra.FROM_URI", fromUri);
        broadcast.putExtra("com.telberia.tamiaulia.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * ERROR with an empty FILE extra and no ERROR_MESSAGE, used for saver and loader failures and
     * for download errors that carry no message.
     */
    final void broadcastError() {
        Intent broadcast = new Intent();
        broadcast.setAction("com.telberia.tamiaulia.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.telberia.tamiaulia.extra.FILE", "");
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Same ERROR action as broadcastError; receivers can tell the two apart by the ERROR_MESSAGE
     * extra and a non-empty FILE.
     */
    final void broadcastErrorMessage(String url, final String errorMessage) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.telberia.tamiaulia.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.telberia.tamiaulia.extra.ERROR_MESSAGE", errorMessage);
        broadcast.putExtra("com.telberia.tamiaulia.extra.FILE", url);
        broadcastManager.sendBroadcast(broadcast);
    }

    final void broadcastLoaded(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.telberia.tamiaulia.AudioCache.broadcast.LOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.telberia.tamiaulia.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Strict comparison: a change and a save in the same millisecond, say both at 5000, count as
     * saved.
     */
    private boolean isChangedSinceSave() {
        return this.lastChangeTime > this.lastSaveTime;
    }

    /**
     * Saves under currentFilename; startSaver ignores an empty name, so nothing is written before
     * openCache has set one.
     */
    private void saveIfChanged() {
        if (isChangedSinceSave()) {
            saveCache(currentFilename);
        }
    }

    /**
     * Created once on first use. setOnlyAlertOnce keeps later progress updates from alerting
     * again, and setOngoing keeps the user from swiping the notification away while downloads run.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;

    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start intent must carry an action; each known action name is matched in turn and
        // any other action does nothing.
        String action = intent.getAction();
        if (action.equals("com.telberia.tamiaulia.AudioCache.action.START")) {
            // no work to do for this action
        }
        else if (action.equals("com.telberia.tamiaulia.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.telberia.tamiaulia.extra.FILENAME");
            // A missing or empty FILENAME falls back to currentFilename; if both are empty,
            // startSaver drops the request.
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0)
                filename = currentFilename;
            // With ONLY_IF_CHANGED true the save runs only when a status change or load came after
            // the last successful save; the default false always saves.
            boolean saveIfChanged = intent.getBooleanExtra("com.telberia.tamiaulia.extra.ONLY_IF_CHANGED", false);
            if (!saveIfChanged || isChangedSinceSave()) {
                saveCache(filename);
            }
        }
        else if (action.equals("com.telberia.tamiaulia.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.telberia.tamiaulia.extra.FILENAME");
            // Same fallback as SAVE_CACHE; startLoader then drops an empty name or one already
            // being loaded, so repeated LOAD_CACHE for one file starts one load.
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0)
                filename = currentFilename;
            startLoader(filename);
        }
        else if (action.equals("com.telberia.tamiaulia.AudioCache.action.SET_ITEM")) {
            // no work to do for this action
        }
        else if (action.equals("com.telberia.tamiaulia.AudioCache.action.DOWNLOAD")) {
            // The boolean result is dropped; callers learn the outcome from the ALREADY_IN_CACHE,
            // DOWNLOADING, DOWNLOADED and ERROR broadcasts.
            downloadFile(
                    intent.getStringExtra("com.telberia.tamiaulia.extra.FROM_URI"),
                    intent.getBooleanExtra("com.telberia.tamiaulia.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.telberia.tamiaulia.extra.AUTOPLAY", false),
                    intent.getParcelableExtra("com.telberia.tamiaulia.extra.AUTOPLAY_INTENT"));
        }
        else if (action.equals("com.telberia.tamiaulia.AudioCache.action.DELETE")) {
            // The result is dropped; success or failure of the file removal arrives as DELETED or
            // ERROR.
            deleteCachedFile(intent.getStringExtra("com.telberia.tamiaulia.extra.FROM_URI"));
        }

        // Do not restart the service if it gets killed
        return START_NOT_STICKY;
    }

    /**
     * ArraySet keeps one entry per URL, so a URL added by downloadFile and again by its
     * DOWNLOADING reply is still removed by a single terminal reply.
     */
    private void trackPendingUrl(String url) {
        if (pendingUrls == null) {
            pendingUrls = new ArraySet<String>();
        }
        pendingUrls.add(url);
    }

    /**
     * Accepts a null set and a null URL, returning false for both.
     */
    final boolean isPending(String url) {
        return (pendingUrls != null && url != null && pendingUrls.contains(url));
    }


    /**
     * Acts only on replies whose FILENAME equals savingFilename. Every outcome clears
     * savingFilename and then starts the waiting load, if any; only SAVED stamps lastSaveTime, so
     * after CANCELLED or ERROR the map still counts as changed.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.telberia.tamiaulia.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.telberia.tamiaulia.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    lastSaveTime = System.currentTimeMillis();
                    broadcastManager.sendBroadcast(new Intent().setAction("com.telberia.tamiaulia.AudioCache.broadcast.SAVED")
                            .addCategory(Intent.CATEGORY_DEFAULT)
                            .putExtra("com.telberia.tamiaulia.extra.FILENAME", filename));
                    savingFilename="";
                    // The waiting load starts only after the save has ended. startLoader clears
                    // pendingFilename itself when it starts that name; the clear here also covers
                    // the case where startLoader skipped it because that name was already loading.
                    if (pendingFilename != null && pendingFilename.length()>0) {
                        startLoader(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
            else
            if ("com.telberia.tamiaulia.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.telberia.tamiaulia.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename="";
                    if (pendingFilename != null && pendingFilename.length()>0) {
                        startLoader(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
            else
            if ("com.telberia.tamiaulia.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.telberia.tamiaulia.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename="";
                    if (pendingFilename != null && pendingFilename.length()>0) {
                        startLoader(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    }


    /**
     * Handles loader replies in two modes chosen by MERGE_AND_DELETE. In merge mode a loaded map
     * of another file is folded into the active data and its file removed, without checking or
     * clearing loadingFilename; otherwise only the reply for loadingFilename is used and it opens
     * the loaded file as current.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.telberia.tamiaulia.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.telberia.tamiaulia.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.telberia.tamiaulia.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        // merge the loaded cache into the current one and delete its file
                        boolean didSomething = false;
                        // Skipped for the current file. A null from getCache also skips the merge,
                        // and then no LOADED broadcast is sent.
                        if (filename != null && filename.length() > 0 && !filename.equals(currentFilename)) {
                            // The loader's result is read from the static registry under the
                            // loaded name; this receiver receives no map in the intent.
                            AudioCacheMap newCache = getCache(filename);
                            if (newCache != null) {
                                newCache.deleteListener = deleteListener;
                                newCache.statusListener = statusBroadcaster;
                                // The active map is merged into the loaded one, and the loaded map
                                // then becomes active and is registered under currentFilename, so
                                // the combined data is saved under the current name.
                                if (newCache != cache && cache != null) {
                                    newCache.merge(cache);
                                }
                                cache = newCache;
                                registerCache(currentFilename, cache);
                                // getFileStreamPath resolves the name in the app's private files
                                // directory; the file is removed on a FileDeleteTask and the
                                // outcome is ignored.
                                File oldCacheFile = getFileStreamPath(filename);
                                String path = oldCacheFile.getAbsolutePath();
                                if (oldCacheFile.exists()) {
                                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onComplete(boolean success) {
                                        }
                                    });
                                    deleteTask.execute(new String[]{path});
                                }
                                didSomething = true;
                                // Records that the merged file is gone, then drops its registry
                                // entry so getCache no longer returns the adopted map under the
                                // old name.
                                markNotFound(AudioCacheService.this, filename);
                                if (filename != null && filename.length() > 0 && caches != null) {
                                    caches.remove(filename);
                                }

                            }
                        }
                        // Stamping lastChangeTime makes the merged map count as unsaved, so
                        // saveIfChanged writes it under currentFilename later.
                        if (didSomething) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else {
                        // A LOADED for a name other than loadingFilename is dropped, so a load
                        // that a later load has replaced changes nothing.
                        if (filename.equals(loadingFilename)) {
                            // loadingFilename still holds this name until it is cleared below. If
                            // openCache finds no registered map, its own startLoader call sees the
                            // same name and does not start a second load. Only items of the same
                            // cache file are merged into the loaded map.
                            openCache(filename, filename.equals(currentFilename));
                            // Clears a waiting load for this name since it has just been loaded.
                            if (filename.equals(pendingFilename)) {
                                pendingFilename = "";
                            }
                            // A load counts as a change, so the next saveIfChanged writes the
                            // opened map back to its file.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loadingFilename = "";
                        }
                    }
                }
            }
            else
            if ("com.telberia.tamiaulia.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.telberia.tamiaulia.extra.FILENAME");
                // Only the load in progress is reported as cancelled; a stale cancel is ignored.
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            }
            else
            if ("com.telberia.tamiaulia.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                // In merge mode a missing file is only recorded in preferences, with no broadcast
                // and loadingFilename left as is; otherwise the load in progress fails with an
                // ERROR without a message.
                String filename = intent.getStringExtra("com.telberia.tamiaulia.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.telberia.tamiaulia.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                }
                else if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
            else
            if ("com.telberia.tamiaulia.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                // Errors in merge mode are dropped silently; only an error for the load in
                // progress is broadcast and clears loadingFilename.
                String filename = intent.getStringExtra("com.telberia.tamiaulia.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.telberia.tamiaulia.extra.MERGE_AND_DELETE", false);
                if (!mergeAndDelete) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }


    /**
     * Fixed capacity, 1024, for every map created in this class.
     */
    static int getCacheCapacity() {
        return 1024;
    }


    /**
     * A null or empty filename is ignored. A null map removes the entry, since ConcurrentHashMap
     * does not accept null values.
     */
    public static void registerCache(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0) {
            if (caches == null) {
                caches = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if (caches != null) {
                if (cache != null)
                    caches.put(filename, cache);
                else
                    caches.remove(filename);
            }
        }
    }

    /**
     * Name of the preferences file that holds one boolean per missing cache file, under the key
     * "notfound_" plus the filename, for example "notfound_history" for the file "history".
     */
    private static final String notFoundPreference = "AudioCacheService";

    /**
     * Static so it works with any Context; apply writes the flag in the background, and an empty
     * or null name writes nothing.
     */
    private static void markNotFound(Context context, String filename) {
        SharedPreferences prefs = null;
        if (filename != null && filename.length() > 0) {
            prefs = context.getSharedPreferences(notFoundPreference, Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    String key = "notfound_" + filename;
                    prefsEditor.putBoolean(key, true);
                    prefsEditor.apply();
                }
            }
        }
    }

    /**
     * The saver intent carries only the name, so the map is registered under that name before the
     * saver starts. Two quick saves of one name start one saver, because the second sees
     * savingFilename already set; a different name overwrites savingFilename, so the earlier
     * save's reply is ignored.
     */
    private void startSaver(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0 && cache != null && !filename.equals(savingFilename)) {
            Intent saverIntent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
            registerCache(filename, cache);
            saverIntent.putExtra("com.telberia.tamiaulia.extra.FILENAME", filename);
            savingFilename = filename;
            ContextCompat.startForegroundService(AudioCacheService.this, saverIntent);
        }
    }


    /**
     * Returns null for a null or empty name, before any registration, or for a name with no entry.
     */
    public static AudioCacheMap getCache(String filename) {
        AudioCacheMap newCache = null;
        if (filename != null && filename.length() > 0) {
            if (caches != null) {
                newCache = caches.get(filename);
            }
        }
        return newCache;
    }

    /**
     * With no registered map, an empty active map is created, registered under the name and
     * loaded; the LOADED reply calls openCache again, which finds that registered entry and takes
     * the second branch. currentFilename is updated in both branches, before the load completes in
     * the first.
     */
    final void openCache(String filename, boolean mergeNew) {
        AudioCacheMap newCache = getCache(filename);
        if (newCache == null) {
            cache = new AudioCacheMap(getCacheCapacity(), deleteListener);
            cache.statusListener = statusBroadcaster;
            registerCache(filename, cache);
            startLoader(filename);
        }
        else {
            newCache.deleteListener = deleteListener;
            newCache.statusListener = statusBroadcaster;
            // With mergeNew set, the previous active map is merged into the found one before it
            // replaces it; the LOADED receiver sets mergeNew only when the loaded file is already
            // current.
            if (mergeNew && cache != null && newCache != cache)
                newCache.merge(cache);
            cache = newCache;
        }
        currentFilename = filename;
    }

    /**
     * Saves the active map under the given name; through startSaver this also registers the map
     * under that name.
     */
    final void saveCache(String filename) {
        startSaver(filename, cache);
    }

    /**
     * This and the item setters below forward to the active map and do nothing once onDestroy has
     * set cache to null.
     */
    public final void setItemSize(String fileUrl, int size) {
        if (cache != null)
            cache.setSize(fileUrl, size);
    }

    public final void updateItem(String fileUrl, int size, CacheItem.Status newStatus) {
        if (cache != null)
            cache.update(fileUrl, size, newStatus);
    }

    public final void setItemStatus(String fileUrl, CacheItem.Status newStatus) {
        if (cache != null) {
            cache.setStatus(fileUrl, newStatus);
        }
    }

    public final void setItemFlag(String fileUrl, boolean reportDownloaded) {
        if (cache != null) {
            cache.setDownloaded(fileUrl, reportDownloaded);
        }
    }

    /**
     * Returns an empty string when there is no active map.
     */
    public final String getCacheDirectory() {
        if (cache != null)
            return cache.getDirectory();
        return "";
    }

    /**
     * Returns true when the URL is already pending, when a cached file is found on disk, or when a
     * download was started; false for a null or empty URL, no active map, or no connection. An
     * item the map lists as cached whose file has disappeared falls through and is downloaded
     * again; overwrite skips the cache check altogether.
     */
    public final boolean downloadFile(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isPending(fromUri)) {
            return true;
        }
        if (cache != null && fromUri != null && fromUri.length() > 0) {
            boolean alreadyCached = (!overwrite && cache.isCached(fromUri));
            String filePath;
            if (alreadyCached) {
                filePath = cache.getFilePath(fromUri);
                File file = new File(filePath);
                if (file.exists()) {
                    // already in the cache; only downloaded again when overwrite is set
                    cache.setStatus(fromUri, CacheItem.Status.READY);
                    broadcastAlreadyCached(fromUri, filePath);
                    return true;
                }
            }
            if (ConnectivityChecker.isConnected()) {
                // Only a download that really starts raises activeDownloads; its terminal
                // broadcast lowers it again.
                showForegroundNotification(getNotificationBuilder()
                        .setContentText("")
                        .build());
                cache.setStatus(fromUri, CacheItem.Status.QUEUED);

                // mkdirs returns false also when the directory already exists, so its result is
                // not checked.
                File folder = new File(cache.getDirectory());
                folder.mkdirs();
                // The new path is stored in the map first and TO_PATH is read back from it, so the
                // downloader and later getFilePath calls use the same path.
                filePath = cache.createFilePath(fromUri);

                cache.setFilePath(fromUri, filePath);

                Intent intent = new Intent(AudioCacheService.this, FileDownloader.class);
                intent.putExtra("com.telberia.tamiaulia.extra.FROM_URI", fromUri);
                intent.putExtra("com.telberia.tamiaulia.extra.TO_PATH", cache.getFilePath(fromUri));
                intent.putExtra("com.telberia.tamiaulia.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.telberia.tamiaulia.extra.AUTOPLAY", autoplay);
                // The reply carries this name back, which lets FileDownloaderReceiver tell whether
                // the download belongs to the file that is current when the reply arrives.
                intent.putExtra("com.telberia.tamiaulia.extra.AUDIO_CACHE_FILENAME", currentFilename);
                long time = System.currentTimeMillis();
                intent.putExtra("com.telberia.tamiaulia.extra.TIMESTAMP", time);
                if (autoplayIntent != null)
                    intent.putExtra("com.telberia.tamiaulia.extra.AUTOPLAY_INTENT", autoplayIntent);
                // The downloader always gets OVERWRITE false; the overwrite argument only decides
                // above whether an existing cached copy is reused.
                intent.putExtra("com.telberia.tamiaulia.extra.OVERWRITE", false);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.telberia.tamiaulia.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                startService(intent);
                // Tracking the URL makes a second request for it return true at the top of this
                // method until a terminal reply removes it.
                trackPendingUrl(fromUri);
                return true;
            }
        }
        return false;
    }

    /**
     * Download with no overwrite, no autoplay and no autoplay intent.
     */
    public final boolean download(String fromUri) {
        return downloadFile(fromUri, false, false, null);
    }

    /**
     * Returns true for any cached URL, even when its stored path is empty and nothing is changed;
     * false for an uncached or empty URL or when there is no active map.
     */
    public final boolean deleteCachedFile(final String fromUri) {
        if (cache != null && fromUri != null && fromUri.length() > 0) {
            if (cache.isCached(fromUri)) {
                final String filePath = cache.getFilePath(fromUri);
                // The callback may run after onDestroy has set cache to null, so it keeps this map.
                final AudioCacheMap map = cache;
                if (filePath != null && filePath.length() > 0) {
                    File oldCacheFile = new File(filePath);
                    if (oldCacheFile.exists()) {
                        FileDeleteTask deleteTask = new FileDeleteTask(
                                new FileDeleteTask.DeleteCallback() {
                                    @Override
                                    public void onComplete(boolean success) {
                                        if (success) {
                                            map.setDownloaded(fromUri, false);
                                            map.setStatus(fromUri, CacheItem.Status.READY);
                                            broadcastDeleted(fromUri, filePath);
                                        } else
                                            broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, filePath));
                                    }
                                }
                        );
                        deleteTask.execute(new String[]{filePath});
                    }
                    else {
                        // The file is already gone, so the item is reset at once and no DELETED
                        // broadcast is sent.
                        cache.setDownloaded(fromUri, false);
                        cache.setStatus(fromUri, CacheItem.Status.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Returns an empty item, not null, when there is no active map.
     */
    public final CacheItem getItem(String fromUri) {
        if (cache != null) {
            return cache.getItem(fromUri);
        }
        else {
            return CacheItem.createEmpty();
        }
    }

    public final boolean containsItem(String fromUri) {
        if (cache != null) {
            return cache.hasItem(fromUri);
        }
        return false;
    }

    public final boolean isCached(String fromUri) {
        if (cache != null) {
            return cache.isCached(fromUri);
        }
        return false;
    }

    /**
     * Returns an empty string when there is no active map, as does getFileName.
     */
    public final String getFilePath(String fromUri) {
        if (cache != null) {
            return cache.getFilePath(fromUri);
        }
        return "";
    }

    public final String getFileName(String fromUri) {
        if (cache != null) {
            return cache.getFileName(fromUri);
        }
        return "";
    }


    /**
     * Each downloader reply carries the AUDIO_CACHE_FILENAME set in downloadFile. A reply is
     * handled here when that name is the current file or the active map holds the URL; only
     * replies for the current file or for a pending URL lower activeDownloads.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.telberia.tamiaulia.extra.AUDIO_CACHE_FILENAME");
            boolean downloadingForCurrent = (filename != null && filename.equals(currentFilename));
            if ("com.telberia.tamiaulia.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.telberia.tamiaulia.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // Marks the item DOWNLOADING, tracks the URL in case this download was not
                    // started by downloadFile here, and sends the same event again under the
                    // AudioCache DOWNLOADING action.
                    if (downloadingForCurrent || cache.hasItem(fromUri)) {
                        String filePath = intent.getStringExtra("com.telberia.tamiaulia.extra.TO_PATH");
                        cache.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                        trackPendingUrl(fromUri);
                        broadcastManager.sendBroadcast(new Intent().setAction("com.telberia.tamiaulia.AudioCache.broadcast.DOWNLOADING")
                                .addCategory(Intent.CATEGORY_DEFAULT)
                                .putExtra("com.telberia.tamiaulia.extra.FROM_URI", fromUri)
                                .putExtra("com.telberia.tamiaulia.extra.TO_PATH", filePath));
                    }
                }
            } else if ("com.telberia.tamiaulia.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.telberia.tamiaulia.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // Decides whether this reply ends a download counted in activeDownloads: true
                    // for the current file or for a pending URL.
                    boolean foundDownloading = false;
                    if (downloadingForCurrent || cache.hasItem(fromUri)) {
                        String filePath = intent.getStringExtra("com.telberia.tamiaulia.extra.TO_PATH");
                        cache.setDownloaded(fromUri, true);
                        cache.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
                        // With AUTOPLAY set, the PendingIntent passed to downloadFile is fired; if
                        // it was cancelled meanwhile, it is skipped without error.
                        if (intent.getBooleanExtra("com.telberia.tamiaulia.extra.AUTOPLAY", false)) {
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.telberia.tamiaulia.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        if (downloadingForCurrent) {
                            foundDownloading = true;
                        }
                        else
                        if (isPending(fromUri)) {
                            foundDownloading = true;
                        }
                        // The URL is removed from pendingUrls before DOWNLOADED is broadcast, so a
                        // listener that requests it again starts a new check instead of being told
                        // it is pending.
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        broadcastDownloaded(fromUri, filePath);
                        // When the last counted download ends, unsaved changes are saved and the
                        // foreground notification is removed.
                        if (foundDownloading) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // For a reply stamped with another cache file, AudioCacheUpdater gets all the
                    // reply's extras plus the file name, KEY and PATH; its answer arrives at
                    // AudioCacheUpdaterReceiver. The file name, URL and path must all be
                    // non-empty.
                    if (!downloadingForCurrent) {
                        // the download belongs to another cache file, let the updater record it there
                        String toPath = intent.getStringExtra("com.telberia.tamiaulia.extra.TO_PATH");
                        if (filename != null && !filename.isEmpty() && fromUri != null && !fromUri.isEmpty() && toPath != null && !toPath.isEmpty()) {
                            Intent updateIntent = new Intent("com.telberia.tamiaulia.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null)
                                updateIntent.putExtras(intent.getExtras());
                            updateIntent.putExtra("com.telberia.tamiaulia.extra.AUDIO_CACHE_FILENAME", filename);
                            updateIntent.putExtra("com.telberia.tamiaulia.extra.KEY", fromUri);
                            updateIntent.putExtra("com.telberia.tamiaulia.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
            }
            else if ("com.telberia.tamiaulia.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.telberia.tamiaulia.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (downloadingForCurrent || cache.hasItem(fromUri)) {
                        // Missing byte counts default to 0. Both are cast to int, so sizes above
                        // Integer.MAX_VALUE wrap; a max of 0 with indeterminate false shows no
                        // progress bar.
                        long progress = intent.getLongExtra("com.telberia.tamiaulia.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.telberia.tamiaulia.extra.TOTAL_BYTES", 0);
                        String filePath = intent.getStringExtra("com.telberia.tamiaulia.extra.TO_PATH");
                        String fileName = "";
                        if (filePath != null) {
                            // Shows only the last path segment, for example "/files/audio/a1.mp3"
                            // gives "a1.mp3"; a backslash is tried when there is no slash, and a
                            // path with neither is shown whole.
                            int lastPathSeparator = filePath.lastIndexOf('/');
                            if (lastPathSeparator < 0)
                                lastPathSeparator = filePath.lastIndexOf('\\');
                            if (lastPathSeparator >= 0) {
                                fileName = filePath.substring(lastPathSeparator + 1);
                            } else {
                                fileName = filePath;
                            }
                        }
                        Notification notification = getNotificationBuilder()
                                .setContentText(fileName)
                                .setProgress((int) total, (int) progress, false)
                                .build();
                        // Same id as startForeground, so this updates the foreground notification
                        // in place.
                        notificationManager.notify(R.id.audio_download_notification ,notification);
                    }
                }
            }
            else if ("com.telberia.tamiaulia.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // Marks the item CANCELLED without sending any broadcast; pendingUrls and
                // activeDownloads change only for the current file or a pending URL.
                String fromUri = intent.getStringExtra("com.telberia.tamiaulia.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    boolean foundCancelled = false;
                    if (downloadingForCurrent || cache.hasItem(fromUri)) {
                        cache.setStatus(fromUri, CacheItem.Status.CANCELLED);
                        if (downloadingForCurrent) {
                            foundCancelled = true;
                        }
                        else if (isPending(fromUri)) {
                            foundCancelled = true;
                        }
                    }
                    if (foundCancelled) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.telberia.tamiaulia.FileDownloader.broadcast.ERROR".equals(action)) {
                // Marks the item ERROR and sends ERROR with the downloader's message, or with no
                // message and an empty FILE when it sent none; the counter and pendingUrls follow
                // the same rule as CANCELLED.
                String fromUri = intent.getStringExtra("com.telberia.tamiaulia.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    boolean foundError = false;
                    if (downloadingForCurrent || cache.hasItem(fromUri)) {
                        cache.setStatus(fromUri, CacheItem.Status.ERROR);
                        String errorMessage = intent.getStringExtra("com.telberia.tamiaulia.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            broadcastErrorMessage(fromUri, errorMessage);
                        } else {
                            broadcastError();
                        }
                        if (downloadingForCurrent) {
                            foundError = true;
                        }
                        else if (isPending(fromUri)) {
                            foundError = true;
                        }
                    }
                    if (foundError) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

   /**
    * Drops an empty name or one already being loaded. The loader is started as a plain service,
    * while the saver and updater are started as foreground services.
    */
   final void startLoader(String filename) {
       if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
           Intent loaderIntent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
           loaderIntent.putExtra("com.telberia.tamiaulia.extra.FILENAME", filename);
           loadingFilename = filename;
           startService(loaderIntent);
           if (filename.equals(pendingFilename)) {
               pendingFilename = "";
           }
       }
   }

    /**
     * Handles AudioCacheUpdater replies for downloads recorded into another cache file, keyed by
     * the KEY extra. SAVED fires the autoplay PendingIntent and always broadcasts DOWNLOADED;
     * every outcome lowers activeDownloads only for a pending URL.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.telberia.tamiaulia.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("com.telberia.tamiaulia.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    String filePath = intent.getStringExtra("com.telberia.tamiaulia.extra.PATH");
                    if (intent.getBooleanExtra("com.telberia.tamiaulia.extra.AUTOPLAY", false)) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.telberia.tamiaulia.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    if (isPending(fromUri)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        broadcastDownloaded(fromUri, filePath);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    else {
                        // A URL that is not pending was not counted here, so only the DOWNLOADED
                        // broadcast is sent.
                        broadcastDownloaded(fromUri, filePath);
                    }
                }
            } else if ("com.telberia.tamiaulia.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // A cancelled update only stops tracking a pending URL and lowers the counter; no
                // broadcast is sent.
                String fromUri = intent.getStringExtra("com.telberia.tamiaulia.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isPending(fromUri)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.telberia.tamiaulia.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                // A failed update is handled like a cancelled one: pending tracking and the
                // counter are updated, with no ERROR broadcast.
                String fromUri = intent.getStringExtra("com.telberia.tamiaulia.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isPending(fromUri)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

}

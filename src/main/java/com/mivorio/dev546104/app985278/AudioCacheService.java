/*
 * Runs as an Android service that keeps a map of cached audio entries keyed by source URL. It
 * starts separate services to download files and to load, save and update cache files, and turns
 * their local broadcasts into its own AudioCache broadcasts. Four inner receivers take those
 * results and update the current map, the set of pending downloads, the foreground notification
 * and the load and save bookkeeping. A static registry maps file names to maps and is shared with
 * the rest of the process. Only one load and one save are tracked at a time, through
 * loadingFileName and pendingSaveName. Foreground state is reference-counted: each started
 * download raises activeNotifications, each final result for a pending URL lowers it, and at zero
 * the service saves if needed and leaves the foreground.
 */
package com.mivorio.dev546104.app985278;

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
 * Implements AudioCacheApi both for bound clients, who get a ServiceBinder around this instance,
 * and for started intents, which onStartCommand dispatches by action.
 */
public class AudioCacheService extends Service implements AudioCacheApi {
    /**
     * Capacity passed as the first constructor argument to every AudioCacheMap this service
     * creates: in the field initializer, in onCreate and in switchCache.
     */
    static int defaultCacheSize() {
        return 1024;
    }

    /**
     * Each call must be balanced by exactly one decrement in a final-result branch of a receiver,
     * or the service never leaves the foreground. PROGRESS updates post under the same
     * notification id, so they replace this notification rather than adding a second one.
     */
    private void showForeground(Notification notification) {

        activeNotifications++;

        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * A null or empty name is ignored. A null map removes the entry instead of storing it, because
     * ConcurrentHashMap rejects null values. A second call with the same name replaces the earlier
     * map.
     */
    public static void registerCache(String name, AudioCacheMap map) {
        if (name == null || name.length() <= 0) {

        } else {
            if (cachesByName == null) {
                cachesByName = new ConcurrentHashMap<>();
            }
            if (cachesByName != null) {
                if (map != null) {
                    cachesByName.put(name, map);

                } else {
                    cachesByName.remove(name);
                }
            }
        }
    }

    /**
     * Returns null for an empty name, for an unknown name, and before the registry is first
     * created.
     */
    public static AudioCacheMap getCache(String name) {

        if (name == null || name.length() <= 0 || cachesByName == null) {
            return null;
        }
        return cachesByName.get(name);
    }

    // Remembers that a cache file has already been merged, so it is not loaded again
    private static void markNotFound(Context context, String fileName) {

        // A null or empty name writes nothing, so isNotFound keeps returning false for it.
        if (fileName == null || fileName.length() <= 0) {
        } else {

            // The flag lives in the private preference file "AudioCacheService" under "notfound_"
            // plus the name, which is the key isNotFound reads. For example, "old" is stored as
            // "notfound_old". apply() writes to disk asynchronously, but later reads in this
            // process already see the value.
            SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + fileName, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * A save for the name already in flight is dropped until a saver result clears
     * pendingSaveName. The map is registered under the file name before the saver starts, because
     * the saver intent carries only the name. ContextCompat starts it as a foreground service on
     * Android O and later.
     */
    private void startSaving(String fileName, AudioCacheMap map) {

        if (fileName == null || fileName.length() <= 0 || map == null) {

        } else if (fileName.equals(this.pendingSaveName)) {

        } else {
            Intent saveIntent = new Intent(this, AudioCacheSaver.class);

            registerCache(fileName, map);

            saveIntent.putExtra("com.mivorio.dev546104.app985278.extra.FILENAME", fileName);
            this.pendingSaveName = fileName;

            ContextCompat.startForegroundService(this, saveIntent);
        }
    }

    /**
     * Makes the map registered under key the current cache. If none is registered, the current
     * map (when merging) or a fresh one is registered and loaded from disk. The loader's LOADED
     * result later calls this again with merge true.
     */
    private void switchCache(String key, boolean merge) {

        // Also null when no map has been registered yet, because getCache checks the static
        // registry.
        AudioCacheMap registered = getCache(key);

        // No map is known for this key yet. Merging keeps the in-memory entries, otherwise they
        // are dropped here; the file contents arrive later through the loader.
        if (registered == null) {
            // When merge is true and a current map exists, that map object is kept and
            // re-registered under the new key. Only a fresh map starts empty.
            if (!merge || this.cache == null) {
                this.cache = new AudioCacheMap(defaultCacheSize(), this.deleteCallback);
            }

            this.cache.statusListener = this.itemListener;

            // The map is registered before loadFile, so that when the LOADED result calls
            // switchCache again, a map is found under the key and the else branch runs.
            registerCache(key, this.cache);

            loadFile(key);
        } else {
            // The listeners are attached again on every switch, so status changes and deletions in
            // the adopted map reach this service's broadcasts and mark it changed. The identity
            // check keeps a map from being merged into itself.
            registered.deleteCallback = this.deleteCallback;
            registered.statusListener = this.itemListener;
            if (merge && this.cache != null && registered != this.cache) {
                registered.mergeFrom(this.cache);
            }
            this.cache = registered;
        }

        // currentKey changes only after the map is swapped. From this point, downloader results
        // tagged with this key count as belonging to the current cache.
        this.currentKey = key;
    }

    /**
     * Returns false for a null or empty name and when no flag was written. preload uses it to skip
     * files already merged or missing.
     */
    private static boolean isNotFound(Context context, String fileName) {

        boolean notFound = false;

        if (fileName == null || fileName.length() <= 0) {

        } else {

            SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                notFound = sharedPreferences.getBoolean("notfound_" + fileName, false);
            }
        }

        return notFound;
    }

    /**
     * Saves the current map under currentKey only when a change came after the last confirmed
     * save. With an empty currentKey, startSaving does nothing.
     */
    private void saveIfChanged() {

        if (hasUnsavedChanges()) {
            System.currentTimeMillis();

            startSaving(this.currentKey, this.cache);
        }
    }

    /**
     * Tells listeners that a download request was answered from an existing file, with the same
     * FROM_URI and TO_PATH extras as the DOWNLOADED broadcast.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {

        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev546104.app985278.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev546104.app985278.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev546104.app985278.extra.TO_PATH", toPath);

        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Registers the current map under the key it belongs to before saving, so the registry still
     * holds it after setCurrentKey moves to another key. This must run before switchCache changes
     * currentKey.
     */
    private void saveCurrent() {

        registerCache(this.currentKey, this.cache);

        saveCache(this.currentKey);
    }

    /**
     * Both times start at 0, so this is false until the first status change or load. For example,
     * a change at 1000 and a save at 1200 give false; a further change at 1500 gives true again.
     */
    private boolean hasUnsavedChanges() {

        return this.lastChangeTime > this.lastSaveTime;
    }

    /**
     * Built once and reused. setContentText and setProgress change this shared builder, so their
     * values carry over into every later build() until they are overwritten. The "audio_cache"
     * channel is created in onCreate on Android O and later.
     */
    private NotificationCompat.Builder getNotificationBuilder() {

        if (this.notificationBuilder == null) {
            this.notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return this.notificationBuilder;
    }

    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * Count of started downloads not yet finished. It is kept at zero or above by the clamps in
     * the final-result branches.
     */
    private int activeNotifications;
    LocalBroadcastManager broadcastManager;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * URLs whose downloads this service still expects a result for. Set to null when emptied and
     * created again on the next trackDownload.
     */
    private Set<String> pendingDownloads;
    /**
     * Name of the save in flight, or "" when none. startSaving compares against it and the saver
     * receiver clears it.
     */
    private String pendingSaveName;
    /**
     * Name of the load in flight, or "" when none. loadFile skips a repeat of it, and the loader
     * receiver acts on CANCELLED, FILE_NOT_FOUND and ERROR only for this name.
     */
    private String loadingFileName;
    /**
     * Stamped by every item status change and by each applied load. hasUnsavedChanges compares it
     * with lastSaveTime.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * Key of the cache file the current map belongs to. Downloads are tagged with it, and
     * downloader results are matched against it.
     */
    private String currentKey = "";
    private AudioCacheApi.StatusListener listener;
    /**
     * Static, so it is shared by every instance in the process and outlives a destroyed service.
     */
    private static Map<String, AudioCacheMap> cachesByName;
    private String pendingLoadName = "";
    /**
     * Turns the map's deletion results into a DELETED broadcast, or an ERROR broadcast whose
     * message includes the path.
     */
    private AudioCacheMap.Callback deleteCallback = new AudioCacheMap.Callback() {
        @Override
        public final void onFileDeleted(String key, String path, boolean isDeleted) {

            if (isDeleted) {
                AudioCacheService.this.broadcastDeleted(key, path);
            } else {
                AudioCacheService.this.broadcastErrorMessage(key, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * Created in the field initializer so the accessors work before onCreate. onCreate replaces it
     * if it is null or the EMPTY map.
     */
    private AudioCacheMap cache = new AudioCacheMap(defaultCacheSize(), deleteCallback);

    /**
     * Every status change stamps lastChangeTime, which makes hasUnsavedChanges true. It then
     * broadcasts STATUS_CHANGE with the enum name of the state and forwards the change to listener
     * when one is set.
     */
    private AudioCacheApi.StatusListener itemListener = new AudioCacheApi.StatusListener() {
        @Override
        public final void onStatusChanged(String file, CacheItem.CacheState state) {

            Intent intent;

            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();

            intent = new Intent();
            intent.setAction("com.mivorio.dev546104.app985278.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.mivorio.dev546104.app985278.extra.STATUS", state.name());
            intent.putExtra("com.mivorio.dev546104.app985278.extra.FILE", file);

            AudioCacheService.this.broadcastManager.sendBroadcast(intent);

            AudioCacheApi.StatusListener statusListener = AudioCacheService.this.listener;

            if (statusListener != null) {
                statusListener.onStatusChanged(file, state);

            }
        }
    };

    @Override
    public void onCreate() {

        IntentFilter intentFilter;
        super.onCreate();
        // Must be set before the receivers below are registered with it and before any broadcast
        // is sent.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        // The connectivity checks and the cache maps have no Context of their own.
        ConnectivityUtil.init(this);
        // Cached audio goes into an "audio" subfolder of the app's cache directory. The path is
        // set on AudioCacheMap as a whole rather than on one map.
        AudioCacheMap.setCacheDir(new File(getCacheDir(), "audio").getAbsolutePath());
        this.notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // NotificationChannel exists only from API 26, so older devices use the builder's channel
        // id without creating a channel. The channel has low importance, no badge, no lights and
        // no vibration, and is hidden on the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            this.notificationManager.createNotificationChannel(notificationChannel);
        }

        if (this.cache == null || this.cache == AudioCacheMap.EMPTY) {
            this.cache = new AudioCacheMap(defaultCacheSize(), this.deleteCallback);
        }

        this.cache.statusListener = this.itemListener;


        // Each receiver is registered at most once per instance and unregistered in onDestroy. The
        // filters include CATEGORY_DEFAULT, which the service's own broadcasts also add.
        if (this.downloaderReceiver == null) {
            intentFilter = new IntentFilter("com.mivorio.dev546104.app985278.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev546104.app985278.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.mivorio.dev546104.app985278.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.mivorio.dev546104.app985278.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev546104.app985278.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.downloaderReceiver = new FileDownloaderReceiver();
            if (this.downloaderReceiver != null) {
                this.broadcastManager.registerReceiver(this.downloaderReceiver, intentFilter);

            }
        }

        if (this.saverReceiver == null) {
            intentFilter = new IntentFilter("com.mivorio.dev546104.app985278.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.mivorio.dev546104.app985278.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev546104.app985278.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.saverReceiver = new AudioCacheSaverReceiver();
            if (this.saverReceiver != null) {
                this.broadcastManager.registerReceiver(this.saverReceiver, intentFilter);
                // Resetting the name lets the first save for any file name proceed.
                this.pendingSaveName = "";
            }
        }

        if (this.loaderReceiver == null) {
            intentFilter = new IntentFilter("com.mivorio.dev546104.app985278.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.mivorio.dev546104.app985278.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.mivorio.dev546104.app985278.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev546104.app985278.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            if (this.loaderReceiver != null) {
                this.broadcastManager.registerReceiver(this.loaderReceiver, intentFilter);
                // Resetting the name lets the first load for any file name proceed.
                this.loadingFileName = "";
            }
        }

        if (this.updaterReceiver == null) {
            intentFilter = new IntentFilter("com.mivorio.dev546104.app985278.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.mivorio.dev546104.app985278.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev546104.app985278.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.updaterReceiver = new AudioCacheUpdaterReceiver();
            if (this.updaterReceiver != null) {
                this.broadcastManager.registerReceiver(this.updaterReceiver, intentFilter);

            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered before the final save, so no result arriving after this point
        // touches the destroyed instance.
        if (this.downloaderReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }
        if (this.saverReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.pendingSaveName = "";
        }
        if (this.loaderReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loadingFileName = "";
        }
        if (this.updaterReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }

        // Saves the current map under currentKey if it changed since the last confirmed save.
        saveIfChanged();

        // The map may still be held by the static registry, so its listeners are detached to stop
        // it calling back into this destroyed service.
        if (this.cache != null) {
            this.cache.statusListener = null;
            this.cache.deleteCallback = null;
        }
        this.cache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // intent and its action are used without null checks, so every start intent must carry an
        // action.
        String action = intent.getAction();

        // START and SET_ITEM only start the service and change nothing else.
        if (action.equals("com.mivorio.dev546104.app985278.AudioCache.action.START")) {

        } else if (action.equals("com.mivorio.dev546104.app985278.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.mivorio.dev546104.app985278.extra.FILENAME");
            // An empty or missing FILENAME falls back to currentKey. For example, with no extra
            // and currentKey "library", the map is saved as "library". If both are empty,
            // startSaving ignores the request.
            if ((fileName == null || fileName.length() == 0) && this.currentKey != null && this.currentKey.length() > 0) {
                fileName = this.currentKey;
            }
            // Without ONLY_IF_CHANGED the map is saved unconditionally. With it, the map is saved
            // only if there was a change after the last confirmed save.
            if (!intent.getBooleanExtra("com.mivorio.dev546104.app985278.extra.ONLY_IF_CHANGED", false)) {

                saveCache(fileName);
            } else if (hasUnsavedChanges()) {

                saveCache(fileName);
            }
        } else if (action.equals("com.mivorio.dev546104.app985278.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.mivorio.dev546104.app985278.extra.FILENAME");
            if ((fileName == null || fileName.length() == 0)) {
                if (!(this.currentKey == null || this.currentKey.length() <= 0)) {
                    fileName = this.currentKey;
                }
            }
            loadFile(fileName);
        } else if (action.equals("com.mivorio.dev546104.app985278.AudioCache.action.SET_ITEM")) {

        } else if (action.equals("com.mivorio.dev546104.app985278.AudioCache.action.DOWNLOAD")) {

            // The extras go straight into download(). A missing OVERWRITE or AUTOPLAY reads as
            // false, and a missing AUTOPLAY_INTENT as null.
            download(intent.getStringExtra("com.mivorio.dev546104.app985278.extra.FROM_URI"),
                    intent.getBooleanExtra("com.mivorio.dev546104.app985278.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.mivorio.dev546104.app985278.extra.AUTOPLAY", false),
                    (PendingIntent) intent.getParcelableExtra("com.mivorio.dev546104.app985278.extra.AUTOPLAY_INTENT"));
        } else if (action.equals("com.mivorio.dev546104.app985278.AudioCache.action.DELETE")) {
            deleteCache(intent.getStringExtra("com.mivorio.dev546104.app985278.extra.FROM_URI"));
        }

        // START_NOT_STICKY: if the process is killed, the system does not recreate the service
        // until another start intent arrives.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder around this same instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind, rather than onBind, when clients bind
        // again after all have unbound.
        return true;
    }

    /**
     * Ignores an empty name and a repeat of the load already in flight. loadingFileName is cleared
     * again by the loader receiver. A queued pendingLoadName for the same file is dropped because
     * that load is now running.
     */
    final void loadFile(String fileName) {

        if (fileName == null || fileName.length() <= 0) {

        } else if (fileName.equals(this.loadingFileName)) {

        } else {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.mivorio.dev546104.app985278.extra.FILENAME", fileName);
            this.loadingFileName = fileName;
            startService(intent);
            if (fileName.equals(this.pendingLoadName)) {
                this.pendingLoadName = "";
            }
        }
    }

    /**
     * Sent after a load or a preload merge has been applied to the current map.
     */
    final void broadcastLoaded(String fileName) {

        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev546104.app985278.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev546104.app985278.extra.FILENAME", fileName);

        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent when a tracked load or save is cancelled. The same action is used for both, and only
     * FILENAME tells them apart.
     */
    final void broadcastCancelled(String fileName) {

        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev546104.app985278.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev546104.app985278.extra.FILENAME", fileName);

        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Saves the current map under the given name, which need not be currentKey. Empty names and
     * repeats are filtered in startSaving.
     */
    private void saveCache(String fileName) {

        startSaving(fileName, this.cache);
    }

    /**
     * fileName must not be null, since length() is called on it directly. The load is not recorded
     * in loadingFileName, so it can run alongside a normal load. Its results come back with
     * MERGE_AND_DELETE set and are handled by separate branches of the loader receiver.
     */
    public final void preload(String fileName) {

        if (fileName.length() <= 0) {

        } else if (isNotFound(this, fileName)) {

        } else if (fileName.equals(this.currentKey)) {

        } else {

            Intent intent = new Intent(this, AudioCacheLoader.class);

            intent.putExtra("com.mivorio.dev546104.app985278.extra.FILENAME", fileName);
            intent.putExtra("com.mivorio.dev546104.app985278.extra.MERGE_AND_DELETE", true);
            startService(intent);
        }
    }

    /**
     * newKey must not be null. The same key does nothing. With no current key yet, the entries
     * gathered so far are merged into the new key's map without a save. Otherwise the old key is
     * saved unconditionally first, and the switch starts from the new key's own map. For example,
     * "" to "a" keeps the entries under "a"; "a" to "b" saves "a" and then takes b's map, or a
     * fresh one while b loads.
     */
    public final void setCurrentKey(String newKey) {

        if (newKey.length() <= 0) {

        } else {

            if (this.cache != null) {
                if (newKey.equals(this.currentKey)) {

                    return;
                }
                if (this.currentKey == null || this.currentKey.length() <= 0) {

                    switchCache(newKey, true);
                    return;
                }

                saveCurrent();
            }
            switchCache(newKey, false);

        }
    }

    /**
     * Starts downloading url into the cache. It returns true when the download is already
     * tracked, the file is already cached, or a download was started. It returns false when there
     * is no cache, url is empty, or there is no connectivity.
     */
    public final boolean download(String url, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {

        // A URL already tracked returns true at once, without a second downloader start or a
        // second foreground increment.
        if (isPendingDownload(url)) {
            return true;
        }

        if (this.cache != null && url != null && url.length() > 0) {
            // overwrite only skips this shortcut. An entry that is marked as cached but whose file
            // is gone falls through to a new download.
            if (!overwrite && this.cache.isCached(url)) {
                String cachedPath = this.cache.getFilePath(url);

                if (new File(cachedPath).exists()) {
                    this.cache.setItemStatus(url, CacheItem.CacheState.READY);

                    broadcastAlreadyInCache(url, cachedPath);
                    return true;
                }
            }

            // With no connectivity the method returns false and leaves the item's status
            // unchanged.
            if (ConnectivityUtil.isAvailable()) {
                // The item is set to QUEUED before the downloader starts, so cancelDownload
                // accepts it while it waits.
                this.cache.setItemStatus(url, CacheItem.CacheState.QUEUED);

                // The directory is created if it is missing, and the result is ignored. A failure
                // would show up later as a downloader error.
                new File(this.cache.getCacheDir()).mkdirs();

                // The file name is stored on the entry before getFilePath is read for TO_PATH
                // below, so the path uses the new name.
                String fileName = this.cache.createFileName(url);

                this.cache.setFileName(url, fileName);

                Intent downloadIntent = new Intent(this, FileDownloader.class);

                downloadIntent.putExtra("com.mivorio.dev546104.app985278.extra.FROM_URI", url);
                downloadIntent.putExtra("com.mivorio.dev546104.app985278.extra.TO_PATH", this.cache.getFilePath(url));
                downloadIntent.putExtra("com.mivorio.dev546104.app985278.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra("com.mivorio.dev546104.app985278.extra.AUTOPLAY", autoplay);
                // The download is tagged with the key current at this moment. The receiver
                // compares the tag with the key current when the result arrives, so a key switch
                // in between sends the result to the updater instead.
                downloadIntent.putExtra("com.mivorio.dev546104.app985278.extra.AUDIO_CACHE_FILENAME", this.currentKey);
                downloadIntent.putExtra("com.mivorio.dev546104.app985278.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    downloadIntent.putExtra("com.mivorio.dev546104.app985278.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                // The downloader always gets OVERWRITE false. The overwrite argument only decides
                // whether the cached-file shortcut above is skipped.
                downloadIntent.putExtra("com.mivorio.dev546104.app985278.extra.OVERWRITE", false);
                // text/html is passed to the downloader as the only unacceptable MIME type.
                ArrayList<String> unacceptableTypes = new ArrayList<>();
                unacceptableTypes.add("text/html");
                downloadIntent.putStringArrayListExtra("com.mivorio.dev546104.app985278.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);

                startService(downloadIntent);

                // Raised only for a download that was started, the one case a final result
                // lowers it again. The empty text clears the file name left in the shared builder
                // by earlier progress updates.
                showForeground(getNotificationBuilder().setContentText("").build());

                // The URL is recorded after the downloader is started, on the same thread. Results
                // come back later through the registered receivers and find it in the set.
                trackDownload(url);

                return true;
            }
        }

        return false;
    }

    /**
     * Null-safe: a null set or a null URL counts as not pending.
     */
    final boolean isPendingDownload(String url) {

        boolean pending = false;

        if (this.pendingDownloads != null && url != null && this.pendingDownloads.contains(url)) {
            pending = true;
        }
        return pending;
    }

    /**
     * The set is created lazily because the receivers null it once it is empty. Adding a URL that
     * is already present changes nothing.
     */
    private void trackDownload(String url) {

        if (this.pendingDownloads == null) {
            this.pendingDownloads = new ArraySet<>();
        }

        this.pendingDownloads.add(url);
    }

    /**
     * A plain download: the cached-file shortcut applies, nothing is played automatically, and
     * there is no autoplay intent.
     */
    public final boolean queueDownload(String url) {

        return download(url, false, false, null);
    }

    /**
     * Generic failure with an empty FILE extra and no ERROR_MESSAGE, used when no file or text is
     * known.
     */
    final void broadcastError() {
        Intent intent = new Intent();

        intent.setAction("com.mivorio.dev546104.app985278.AudioCache.broadcast.ERROR");

        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev546104.app985278.extra.FILE", "");

        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Same action as broadcastError, but with a message and the key it concerns.
     */
    final void broadcastErrorMessage(String file, String msg) {

        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev546104.app985278.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev546104.app985278.extra.ERROR_MESSAGE", msg);
        intent.putExtra("com.mivorio.dev546104.app985278.extra.FILE", file);

        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Acts only on items that are QUEUED or DOWNLOADING. The item's status is left as it is here
     * and changes only when the downloader's CANCELLED broadcast arrives.
     */
    public final void cancelDownload(String key) {

        CacheItem.CacheState itemState;
        Intent intent;

        if (this.cache != null && key != null && key.length() > 0) {
            itemState = this.cache.getStatus(key);

            if (itemState == CacheItem.CacheState.QUEUED || itemState == CacheItem.CacheState.DOWNLOADING) {
                // The cancel carries the same URI and cache-key extras that download() sends with
                // a start, plus a fresh timestamp.
                intent = new Intent("com.mivorio.dev546104.app985278.FileDownloader.action.CANCEL", null,
                        getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.mivorio.dev546104.app985278.extra.FROM_URI", key);
                intent.putExtra("com.mivorio.dev546104.app985278.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.mivorio.dev546104.app985278.extra.AUDIO_CACHE_FILENAME", this.currentKey);
                startService(intent);
            }
        }

    }

    final void broadcastDownloaded(String fromUri, String toPath) {

        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev546104.app985278.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev546104.app985278.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev546104.app985278.extra.TO_PATH", toPath);

        this.broadcastManager.sendBroadcast(intent);
    }

    public final boolean deleteCache(String key) {

        // Returns false, and does nothing, without a map, without a key, without connectivity, or
        // when the key is not cached.
        if (this.cache == null || key == null || key.length() <= 0 || !ConnectivityUtil.isAvailable() ||
                !this.cache.isCached(key)) {
            return false;
        } else {
            String path = this.cache.getFilePath(key);

            // An empty path returns true without changing anything.
            if (path != null && path.length() > 0) {
                File file = new File(path);

                // A file that is already missing resets the entry at once and sends no DELETED
                // broadcast.
                if (!file.exists()) {
                    this.cache.setDownloaded(key, false);

                    this.cache.setItemStatus(key, CacheItem.CacheState.READY);
                } else {
                    // An existing file is deleted asynchronously. The callback reads this.cache
                    // when it runs, so it updates whichever map is current at that time.
                    new AsyncFileDeleter(new FileDeleteCallback() {
                        @Override
                        public final void onDeleted(boolean deleted) {
                            if (deleted) {
                                AudioCacheService.this.cache.setDownloaded(key, false);
                                AudioCacheService.this.cache.setItemStatus(key, CacheItem.CacheState.READY);
                                AudioCacheService.this.broadcastDeleted(key, path);
                                return;
                            }
                            AudioCacheService.this.broadcastErrorMessage(key,
                                    AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
                        }
                    }).execute(path);
                }

            }
            // True means a deletion was carried out or started, not that it succeeded. The outcome
            // arrives as a DELETED or ERROR broadcast.
            return true;
        }
    }

    /**
     * Sent after a file is removed, either from the callback above or from the map's
     * deleteCallback.
     */
    final void broadcastDeleted(String fromUri, String toPath) {

        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev546104.app985278.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev546104.app985278.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev546104.app985278.extra.TO_PATH", toPath);

        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Without a map this returns CacheItem.empty() rather than null.
     */
    public final CacheItem getItem(String key) {

        if (this.cache != null) {
            return this.cache.getItem(key);
        }
        return CacheItem.empty();
    }

    /**
     * Like the accessors below, this is null-safe: without a map the answer is false, "" or
     * nothing at all.
     */
    public final boolean hasItem(String key) {

        return this.cache != null && this.cache.hasItem(key);
    }

    public final boolean isCached(String key) {
        return this.cache != null && this.cache.isCached(key);
    }

    public final String getFilePath(String key) {
        return this.cache != null ? this.cache.getFilePath(key) : "";
    }

    public final String getCacheDirPath() {
        return this.cache != null ? this.cache.getCacheDir() : "";
    }

    public final String getTempPath(String key) {
        return cache != null ? this.cache.getTempPath(key) : "";
    }

    public final void setItemSize(String key, int size) {
        if (cache != null) {
            this.cache.setItemSize(key, size);
        }
    }

    public final void setItemProgress(String key, int progress, CacheItem.CacheState state) {
        if (cache != null) {
            this.cache.setItemProgress(key, progress, state);
        }
    }

    public final void setItemStatus(String key, CacheItem.CacheState state) {
        if (cache != null) {
            this.cache.setItemStatus(key, state);
        }
    }

    /**
     * Sets the entry's downloaded flag. Without a map the call is ignored.
     */
    public final void setItemFlag(String key, boolean flagged) {

        if (this.cache != null) {
            this.cache.setDownloaded(key, flagged);
        }
    }

    /**
     * Handles results of the updater service, which records downloads that finished under a cache
     * key other than the current one. Only SAVED broadcasts DOWNLOADED and can trigger autoplay.
     * All three actions release the pending URL and its foreground count.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.mivorio.dev546104.app985278.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev546104.app985278.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.mivorio.dev546104.app985278.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.mivorio.dev546104.app985278.extra.AUTOPLAY", false);

                    // Autoplay runs before the bookkeeping. A PendingIntent that was cancelled in
                    // the meantime is skipped silently.
                    if (autoplay) {
                        PendingIntent autoplayIntent = (PendingIntent) intent.getParcelableExtra("com.mivorio.dev546104.app985278.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }

                    // Read before removal, because the decrement below must happen only for URLs
                    // that were pending.
                    boolean wasPending = AudioCacheService.this.isPendingDownload(key);

                    if (wasPending) {
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(key);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }
                    }
                    // DOWNLOADED is broadcast even when the URL was not pending, but the
                    // foreground count is lowered only for a pending one.
                    AudioCacheService.this.broadcastDownloaded(key, path);
                    if (wasPending) {
                        AudioCacheService.this.activeNotifications--;
                        // The clamp keeps the counter at zero or above. When the last download
                        // finishes, the map is saved if it changed, and stopForeground(true) also
                        // removes the notification.
                        if (AudioCacheService.this.activeNotifications <= 0) {
                            AudioCacheService.this.activeNotifications = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            } else if ("com.mivorio.dev546104.app985278.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev546104.app985278.extra.KEY");

                if (key != null && key.length() > 0) {
                    // A cancelled or failed update sends no broadcast of its own. It only releases
                    // the pending URL and its foreground count.
                    if (AudioCacheService.this.isPendingDownload(key)) {
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(key);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }
                        AudioCacheService.this.activeNotifications--;
                        if (AudioCacheService.this.activeNotifications <= 0) {
                            AudioCacheService.this.activeNotifications = 0;

                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            } else if ("com.mivorio.dev546104.app985278.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev546104.app985278.extra.KEY");

                if (key != null && key.length() > 0) {
                    if (AudioCacheService.this.isPendingDownload(key)) {
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(key);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }
                        AudioCacheService.this.activeNotifications--;
                        if (AudioCacheService.this.activeNotifications <= 0) {
                            AudioCacheService.this.activeNotifications = 0;

                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Applies the loader's results. MERGE_AND_DELETE results come from preload and fold another
     * cache file into the current map. Other results are applied only for the current key, and for
     * the load recorded in loadingFileName.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.mivorio.dev546104.app985278.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev546104.app985278.extra.FILENAME");
                boolean merged = false;

                if (fileName != null && fileName.length() > 0) {
                    if (intent.getBooleanExtra("com.mivorio.dev546104.app985278.extra.MERGE_AND_DELETE", false)) {
                        // Merge the loaded cache into the current one, then delete its file
                        if (fileName.length() > 0 && !fileName.equals(AudioCacheService.this.currentKey)) {
                            // The map loaded for fileName is read back from the static registry.
                            // If none is registered, nothing is merged and no LOADED broadcast is
                            // sent.
                            AudioCacheMap loaded = AudioCacheService.getCache(fileName);

                            if (loaded != null) {
                                loaded.deleteCallback = AudioCacheService.this.deleteCallback;
                                loaded.statusListener = AudioCacheService.this.itemListener;
                                // The current entries are merged into the loaded map, which then
                                // becomes the current map and is registered under currentKey, not
                                // under fileName.
                                if (loaded != AudioCacheService.this.cache && AudioCacheService.this.cache != null) {
                                    loaded.mergeFrom(AudioCacheService.this.cache);
                                }
                                AudioCacheService.this.cache = loaded;

                                AudioCacheService.registerCache(AudioCacheService.this.currentKey, AudioCacheService.this.cache);

                                // getFileStreamPath resolves the name in the app's private files
                                // directory. The file is deleted asynchronously and the outcome is
                                // ignored.
                                File cacheFile = AudioCacheService.this.getFileStreamPath(fileName);
                                String cachePath = cacheFile.getAbsolutePath();

                                if (!cacheFile.exists()) {

                                } else {

                                    new AsyncFileDeleter(new FileDeleteCallback() {
                                        @Override
                                        public final void onDeleted(boolean deleted) {
                                        }
                                    }).execute(cachePath);
                                }

                                // Once merged, the file is flagged so later preloads skip it, and
                                // its name is dropped from the registry. For example, with
                                // currentKey "main", preload("old") leaves the merged map under
                                // "main", deletes "old" and sets "notfound_old".
                                AudioCacheService.markNotFound(AudioCacheService.this, fileName);
                                if (AudioCacheService.cachesByName != null) {
                                    AudioCacheService.cachesByName.remove(fileName);
                                }

                                merged = true;
                            }
                        }
                        if (merged) {

                            // Stamping the change makes the next saveIfChanged write the merged
                            // map under currentKey.
                            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();

                            AudioCacheService.this.broadcastLoaded(fileName);
                        }


                    } else if (fileName.equals(AudioCacheService.this.currentKey)) {

                        // A normal load is applied only if its file is still the current key.
                        // switchCache then adopts the registered map and merges into it the
                        // entries gathered while loading.
                        AudioCacheService.this.switchCache(fileName, true);

                        if (fileName.equals(AudioCacheService.this.pendingLoadName)) {
                            AudioCacheService.this.pendingLoadName = "";
                        }

                        AudioCacheService.this.lastChangeTime = System.currentTimeMillis();

                        AudioCacheService.this.broadcastLoaded(fileName);

                        // Clearing the name lets a later load of the same file start again.
                        AudioCacheService.this.loadingFileName = "";
                    }
                }
            } else if ("com.mivorio.dev546104.app985278.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev546104.app985278.extra.FILENAME");

                // A cancelled preload has no loadingFileName entry and is ignored.
                if (fileName != null && fileName.equals(AudioCacheService.this.loadingFileName)) {
                    AudioCacheService.this.broadcastCancelled(fileName);
                    AudioCacheService.this.loadingFileName = "";
                }
            } else if ("com.mivorio.dev546104.app985278.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev546104.app985278.extra.FILENAME");

                // A missing preload file is flagged so it is not asked for again. A missing normal
                // load is reported as a generic error only if it is the tracked load.
                if (intent.getBooleanExtra("com.mivorio.dev546104.app985278.extra.MERGE_AND_DELETE", false)) {

                    AudioCacheService.markNotFound(AudioCacheService.this, fileName);
                } else if (fileName != null && fileName.equals(AudioCacheService.this.loadingFileName)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.loadingFileName = "";
                }
            } else if ("com.mivorio.dev546104.app985278.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev546104.app985278.extra.FILENAME");

                // Errors from preloads are dropped. Only an error for the tracked load is
                // broadcast.
                if (!intent.getBooleanExtra("com.mivorio.dev546104.app985278.extra.MERGE_AND_DELETE", false) && fileName != null && fileName.equals(AudioCacheService.this.loadingFileName)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.loadingFileName = "";
                }
            }
        }
    }

    /**
     * Handles downloader broadcasts. A result counts as current when its cache-key tag equals
     * currentKey. A result tagged with another key is still applied to the current map if that map
     * holds the URL, and DOWNLOADED results for other keys are also passed to the updater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            String audioCacheFileName = intent.getStringExtra("com.mivorio.dev546104.app985278.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrentCache = false;
            // A missing tag never counts as current.
            if (audioCacheFileName == null || !audioCacheFileName.equals(AudioCacheService.this.currentKey)) {

            } else {

                isCurrentCache = true;
            }

            String key;
            boolean known;
            boolean pending;
            String fileName;
            if ("com.mivorio.dev546104.app985278.FileDownloader.broadcast.DOWNLOADING".equals(action)) {

                key = intent.getStringExtra("com.mivorio.dev546104.app985278.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (isCurrentCache) {

                    } else {

                        // A result for another key whose URL the current map does not hold is
                        // ignored entirely.
                        if (AudioCacheService.this.cache.hasItem(key)) {

                        } else {
                            return;
                        }
                    }

                    String toPath = intent.getStringExtra("com.mivorio.dev546104.app985278.extra.TO_PATH");

                    AudioCacheService.this.cache.setItemStatus(key, CacheItem.CacheState.DOWNLOADING);

                    // Adds the URL to the pending set even when download() did not, so that its
                    // final result is treated as pending. The clamp at zero keeps the foreground
                    // counter from going negative in that case.
                    AudioCacheService.this.trackDownload(key);

                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.mivorio.dev546104.app985278.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra("com.mivorio.dev546104.app985278.extra.FROM_URI", key);
                    downloadingIntent.putExtra("com.mivorio.dev546104.app985278.extra.TO_PATH", toPath);
                    AudioCacheService.this.broadcastManager.sendBroadcast(downloadingIntent);
                }


            } else if ("com.mivorio.dev546104.app985278.FileDownloader.broadcast.DOWNLOADED".equals(action)) {

                String fromUri = intent.getStringExtra("com.mivorio.dev546104.app985278.extra.FROM_URI");

                if (fromUri == null || fromUri.length() <= 0) {

                } else {
                    if (isCurrentCache) {
                        // For the current cache, known is always true, even if the map does not
                        // hold the URL.
                        known = isCurrentCache;

                    } else {
                        known = AudioCacheService.this.cache.hasItem(fromUri);

                    }
                    if (known) {
                        String toPath = intent.getStringExtra("com.mivorio.dev546104.app985278.extra.TO_PATH");

                        // The downloaded flag is set before the status change. The status listener
                        // reads it and stamps lastChangeTime, so the map is saved when the last
                        // download ends.
                        AudioCacheService.this.cache.setDownloaded(fromUri, true);

                        AudioCacheService.this.cache.setItemStatus(fromUri, CacheItem.CacheState.DOWNLOADED);

                        boolean autoplay = intent.getBooleanExtra("com.mivorio.dev546104.app985278.extra.AUTOPLAY", false);

                        if (autoplay) {
                            PendingIntent autoplayIntent = (PendingIntent) intent.getParcelableExtra("com.mivorio.dev546104.app985278.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }

                        // For the current cache this is always true, so the foreground count is
                        // lowered even if the URL was never tracked.
                        boolean wasPending = isCurrentCache || AudioCacheService.this.isPendingDownload(fromUri);

                        if (wasPending) {
                            if (AudioCacheService.this.pendingDownloads != null) {
                                AudioCacheService.this.pendingDownloads.remove(fromUri);
                                if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                    AudioCacheService.this.pendingDownloads = null;
                                }
                            }
                        }

                        AudioCacheService.this.broadcastDownloaded(fromUri, toPath);
                        if (wasPending) {
                            AudioCacheService.this.activeNotifications--;
                            if (AudioCacheService.this.activeNotifications <= 0) {
                                AudioCacheService.this.activeNotifications = 0;
                                AudioCacheService.this.saveIfChanged();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }
                    // The download belongs to another cache file: let the updater record it there
                    if (!isCurrentCache) {
                        // This can run as well as the branch above, when the URL is also in the
                        // current map. The updater needs a non-empty tag, URI and path.
                        String toPath = intent.getStringExtra("com.mivorio.dev546104.app985278.extra.TO_PATH");

                        if (audioCacheFileName != null && !audioCacheFileName.isEmpty()) {
                            if (fromUri != null && !fromUri.isEmpty()) {
                                if (toPath != null && !toPath.isEmpty()) {
                                    Intent updaterIntent = new Intent("com.mivorio.dev546104.app985278.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                            AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);

                                    if (intent != null) {
                                        // The downloader's extras, including AUTOPLAY and
                                        // AUTOPLAY_INTENT, are copied over, so the updater's SAVED
                                        // result can trigger autoplay. The three extras written
                                        // after this overwrite any copied values with the same
                                        // names.
                                        updaterIntent.putExtras(intent.getExtras());
                                    }
                                    updaterIntent.putExtra("com.mivorio.dev546104.app985278.extra.AUDIO_CACHE_FILENAME", audioCacheFileName);
                                    updaterIntent.putExtra("com.mivorio.dev546104.app985278.extra.KEY", fromUri);
                                    updaterIntent.putExtra("com.mivorio.dev546104.app985278.extra.PATH", toPath);

                                    // Started as a foreground service, like the saver, through
                                    // ContextCompat on Android O and later.
                                    ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                                }

                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev546104.app985278.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev546104.app985278.extra.FROM_URI");

                if (fromUri == null || fromUri.length() <= 0) {

                } else {
                    // Progress for another key is shown only if the current map holds the URL.
                    if (isCurrentCache) {
                        known = isCurrentCache;
                    } else {
                        known = AudioCacheService.this.cache.hasItem(fromUri);
                    }
                    if (known) {

                        long progressBytes = intent.getLongExtra("com.mivorio.dev546104.app985278.extra.PROGRESS_BYTES", 0);

                        long totalBytes = intent.getLongExtra("com.mivorio.dev546104.app985278.extra.TOTAL_BYTES", 0);

                        String toPath = intent.getStringExtra("com.mivorio.dev546104.app985278.extra.TO_PATH");

                        // With a null TO_PATH the notification text is empty.
                        fileName = "";
                        if (toPath != null) {

                            fileName = toPath;

                            // Strip the directory part, with either separator
                            int separatorIndex = toPath.lastIndexOf('/');
                            // For example, "/x/audio/a1.mp3" gives "a1.mp3" and "C:\x\a1.mp3"
                            // gives "a1.mp3". A path with no separator is used as it is.
                            if (separatorIndex < 0) {
                                separatorIndex = toPath.lastIndexOf('\\');
                            }
                            if (separatorIndex >= 0) {

                                fileName = toPath.substring(separatorIndex + 1);
                            }
                        }


                        // Byte counts are cast to int, so values above Integer.MAX_VALUE wrap
                        // around. With TOTAL_BYTES missing or 0, setProgress(0, 0, false) shows no
                        // progress bar.
                        Notification notification = AudioCacheService.this.getNotificationBuilder()
                                .setContentText(fileName)
                                .setProgress((int) totalBytes, (int) progressBytes, false)
                                .build();

                        // Posts under the foreground notification's id, so it updates that
                        // notification in place.
                        AudioCacheService.this.notificationManager.notify(R.id.audio_download_notification, notification);

                    }
                }
            } else if ("com.mivorio.dev546104.app985278.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev546104.app985278.extra.FROM_URI");

                if (fromUri == null || fromUri.length() <= 0) {

                } else {
                    if (isCurrentCache) {
                        known = isCurrentCache;
                    } else {
                        known = AudioCacheService.this.cache.hasItem(fromUri);
                    }
                    if (known) {

                        // Unlike DOWNLOADED, a cancelled download is not passed to the updater.
                        // The status is set only in the current map.
                        AudioCacheService.this.cache.setItemStatus(fromUri, CacheItem.CacheState.CANCELLED);
                        if (isCurrentCache) {
                            pending = isCurrentCache;
                        } else {
                            pending = AudioCacheService.this.isPendingDownload(fromUri);
                        }
                        if (pending) {
                            if (AudioCacheService.this.pendingDownloads != null) {
                                AudioCacheService.this.pendingDownloads.remove(fromUri);
                                if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                    AudioCacheService.this.pendingDownloads = null;
                                }
                            }
                            AudioCacheService.this.activeNotifications--;
                            if (AudioCacheService.this.activeNotifications <= 0) {
                                AudioCacheService.this.activeNotifications = 0;

                                AudioCacheService.this.saveIfChanged();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }

                    }
                }
            } else if ("com.mivorio.dev546104.app985278.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev546104.app985278.extra.FROM_URI");

                if (fromUri == null || fromUri.length() <= 0) {

                } else {
                    if (isCurrentCache) {
                        known = isCurrentCache;
                    } else {
                        known = AudioCacheService.this.cache.hasItem(fromUri);
                    }
                    if (known) {

                        AudioCacheService.this.cache.setItemStatus(fromUri, CacheItem.CacheState.ERROR);

                        String errorMessage = intent.getStringExtra("com.mivorio.dev546104.app985278.extra.ERROR_MESSAGE");

                        // The downloader's message is forwarded with the URI when one is present.
                        // Otherwise the generic error with an empty FILE extra is sent.
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.mivorio.dev546104.app985278.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.mivorio.dev546104.app985278.extra.ERROR_MESSAGE", errorMessage);
                            errorIntent.putExtra("com.mivorio.dev546104.app985278.extra.FILE", fromUri);
                            AudioCacheService.this.broadcastManager.sendBroadcast(errorIntent);
                        } else {
                            AudioCacheService.this.broadcastError();
                        }
                        if (isCurrentCache) {
                            pending = isCurrentCache;
                        } else {
                            pending = AudioCacheService.this.isPendingDownload(fromUri);
                        }
                        if (pending) {
                            if (AudioCacheService.this.pendingDownloads != null) {
                                AudioCacheService.this.pendingDownloads.remove(fromUri);
                                if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                    AudioCacheService.this.pendingDownloads = null;
                                }
                            }
                            AudioCacheService.this.activeNotifications--;
                            if (AudioCacheService.this.activeNotifications <= 0) {
                                AudioCacheService.this.activeNotifications = 0;
                                AudioCacheService.this.saveIfChanged();

                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles the saver's results for the save in flight, by file name. Each outcome clears
     * pendingSaveName and then starts a load queued in pendingLoadName, so a queued load runs only
     * after the save has ended.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.mivorio.dev546104.app985278.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev546104.app985278.extra.FILENAME");

                // A result for any other name, such as one for a save started by an earlier
                // instance, is ignored.
                if (fileName != null) {

                    if (fileName.equals(AudioCacheService.this.pendingSaveName)) {

                        // Stamped when the result arrives. hasUnsavedChanges stays false until the
                        // next status change or load.
                        AudioCacheService.this.lastSaveTime = System.currentTimeMillis();

                        Intent savedIntent = new Intent();
                        savedIntent.setAction("com.mivorio.dev546104.app985278.AudioCache.broadcast.SAVED");
                        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        savedIntent.putExtra("com.mivorio.dev546104.app985278.extra.FILENAME", fileName);
                        AudioCacheService.this.broadcastManager.sendBroadcast(savedIntent);

                        AudioCacheService.this.pendingSaveName = "";

                        if (AudioCacheService.this.pendingLoadName != null && AudioCacheService.this.pendingLoadName.length() > 0) {
                            // The load starts only after pendingSaveName is cleared.
                            // pendingLoadName is cleared afterwards as well, because loadFile does
                            // not clear it when the load is skipped.
                            AudioCacheService.this.loadFile(AudioCacheService.this.pendingLoadName);
                            AudioCacheService.this.pendingLoadName = "";
                        }

                    }
                }
            } else if ("com.mivorio.dev546104.app985278.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev546104.app985278.extra.FILENAME");

                if (fileName != null) {

                    if (fileName.equals(AudioCacheService.this.pendingSaveName)) {

                        // A cancelled save leaves lastSaveTime unchanged, so the changes still
                        // count as unsaved.
                        AudioCacheService.this.broadcastCancelled(fileName);
                        AudioCacheService.this.pendingSaveName = "";

                        if (AudioCacheService.this.pendingLoadName != null && AudioCacheService.this.pendingLoadName.length() > 0) {
                            AudioCacheService.this.loadFile(AudioCacheService.this.pendingLoadName);
                            AudioCacheService.this.pendingLoadName = "";
                        }
                    }
                }
            } else if ("com.mivorio.dev546104.app985278.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev546104.app985278.extra.FILENAME");

                if (fileName != null) {

                    if (fileName.equals(AudioCacheService.this.pendingSaveName)) {

                        // A failed save broadcasts the generic error without a file name, and the
                        // changes still count as unsaved.
                        AudioCacheService.this.broadcastError();
                        AudioCacheService.this.pendingSaveName = "";

                        if (AudioCacheService.this.pendingLoadName != null && AudioCacheService.this.pendingLoadName.length() > 0) {
                            AudioCacheService.this.loadFile(AudioCacheService.this.pendingLoadName);
                            AudioCacheService.this.pendingLoadName = "";
                        }

                    }
                }
            }

        }
    }
}

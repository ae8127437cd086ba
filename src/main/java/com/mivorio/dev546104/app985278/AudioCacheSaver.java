/*
 * Writes an AudioCacheMap to an app-private file. onHandleIntent looks the map up in
 * AudioCacheService's registry by the FILENAME extra and passes it to save, which
 * AudioCacheUpdater also calls directly.
 */
package com.mivorio.dev546104.app985278;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map that AudioCacheService registered under FILENAME to that app-private file, in the
 * form AudioCacheLoader reads, and broadcasts SAVED or ERROR with FILENAME. It is started as a
 * foreground service, so it shows a notification on AudioCacheService's channel while it runs.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super(AudioCacheSaver.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // This runs in onCreate, so the service is in the foreground before onHandleIntent does
        // any work; AudioCacheUpdater uses the same static helper.
        startForeground(this);
    }

    /**
     * The notification uses the "audio_cache" channel and the saving-cache title; setOnlyAlertOnce
     * keeps a repeated post of it from alerting again.
     */
    static void startForeground(android.app.Service service) {
        service.startForeground(R.id.audio_cache_save_notification,
                new NotificationCompat.Builder(service, "audio_cache")
                        .setContentTitle(service.getString(R.string.status_saving_cache))
                        .setSmallIcon(android.R.drawable.stat_notify_sync)
                        .setCategory("service")
                        .setOnlyAlertOnce(true)
                        .build());
    }

    static void save(Context context, String fileName, AudioCacheMap map) throws IOException {
        // MODE_PRIVATE replaces any earlier content of the file.
        OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
        try {
            map.write(out);
        } finally {
            out.close();
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.mivorio.dev546104.app985278.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCache(fileName);
        // ERROR stays unless a registered map was found and written, so a file name with no map in
        // the registry also gives ERROR.
        String result = "ERROR";
        if (map != null) {
            try {
                save(this, fileName, map);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        Intent broadcast = new Intent("com.mivorio.dev546104.app985278.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory("android.intent.category.DEFAULT");
        broadcast.putExtra("com.mivorio.dev546104.app985278.extra.FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}

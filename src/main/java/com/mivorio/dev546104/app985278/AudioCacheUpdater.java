package com.mivorio.dev546104.app985278;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * SET_DOWNLOADED: records a finished download (KEY, at PATH) in the cache file
 * AUDIO_CACHE_FILENAME, which is not the service's current one, and saves that file. The map
 * registered under that name is used, else the file is read. The result, SAVED or ERROR, carries
 * the request's extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT).
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super(AudioCacheUpdater.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.startForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.mivorio.dev546104.app985278.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.mivorio.dev546104.app985278.extra.KEY");
        String path = intent.getStringExtra("com.mivorio.dev546104.app985278.extra.PATH");
        String result = "ERROR";
        try {
            AudioCacheMap map = AudioCacheService.getCache(fileName);
            if (map == null) {
                map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                try {
                    InputStream in = openFileInput(fileName);
                    try {
                        map = AudioCacheMap.read(in, AudioCacheService.defaultCacheSize());
                    } finally {
                        in.close();
                    }
                } catch (FileNotFoundException e) {
                    // A cache file not written yet starts empty.
                }
            }
            map.setFileName(key, new File(path).getName());
            map.setDownloaded(key, true);
            map.setItemStatus(key, CacheItem.CacheState.DOWNLOADED);
            AudioCacheSaver.save(this, fileName, map);
            result = "SAVED";
        } catch (IOException e) {
            e.printStackTrace();
        }

        Intent broadcast = new Intent("com.mivorio.dev546104.app985278.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory("android.intent.category.DEFAULT");
        broadcast.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}

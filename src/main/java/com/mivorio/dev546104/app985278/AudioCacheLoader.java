package com.mivorio.dev546104.app985278;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the app-private cache file FILENAME, registers the map with AudioCacheService under that
 * name and broadcasts LOADED, FILE_NOT_FOUND or ERROR, each with FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super(AudioCacheLoader.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.mivorio.dev546104.app985278.extra.FILENAME");
        String result = "LOADED";
        try {
            InputStream in = openFileInput(fileName);
            try {
                // Registered before LOADED is sent: the service takes the map from the registry.
                AudioCacheService.registerCache(fileName, AudioCacheMap.read(in, AudioCacheService.defaultCacheSize()));
            } finally {
                in.close();
            }
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            result = "ERROR";
        }

        Intent broadcast = new Intent("com.mivorio.dev546104.app985278.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory("android.intent.category.DEFAULT");
        broadcast.putExtra("com.mivorio.dev546104.app985278.extra.FILENAME", fileName);
        broadcast.putExtra("com.mivorio.dev546104.app985278.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.mivorio.dev546104.app985278.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}

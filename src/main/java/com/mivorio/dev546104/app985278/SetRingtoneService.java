package com.mivorio.dev546104.app985278;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Sets a track as ringtone, notification or alarm sound. The track (an asset of the playlist
 * folder, the file the audio cache holds, or else a download of its uri) is copied to the shared
 * storage folder for that type, added to MediaStore and made the default with RingtoneManager.
 * The result is broadcast as RINGTONE_SET or ERROR. Runs on the IntentService's worker thread.
 */
public class SetRingtoneService extends IntentService {
    static final String AUDIO_ITEM = "com.mivorio.dev546104.app985278.SetRingtoneService.AUDIO_ITEM";
    static final String AUDIO_FOLDER = "com.mivorio.dev546104.app985278.SetRingtoneService.AUDIO_FOLDER";
    static final String RINGTONE_TYPE = "com.mivorio.dev546104.app985278.SetRingtoneService.RINGTONE_TYPE";
    static final String BROADCAST_RINGTONE_SET = "com.mivorio.dev546104.app985278.SetRingtoneService.RINGTONE_SET";
    static final String BROADCAST_ERROR = "com.mivorio.dev546104.app985278.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super(SetRingtoneService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
        String folder = intent.getStringExtra(AUDIO_FOLDER);
        int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        String action = BROADCAST_ERROR;
        // Live streams have no end, so they cannot become tones.
        if (item != null && item.uri != null && item.type != null && !item.type.isLiveStream()) {
            try {
                Uri ringtoneUri = setRingtone(item, folder, type);
                if (ringtoneUri != null) {
                    action = BROADCAST_RINGTONE_SET;
                }
            } catch (IOException | RuntimeException e) {
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    private Uri setRingtone(AudioItem item, String folder, int type) throws IOException {
        String directory;
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                break;
            case RingtoneManager.TYPE_ALARM:
                directory = Environment.DIRECTORY_ALARMS;
                break;
            default:
                directory = Environment.DIRECTORY_RINGTONES;
                break;
        }
        String name = Uri.parse(item.uri).getLastPathSegment();
        if (name == null) {
            name = item.title;
        }
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        ContentResolver resolver = getContentResolver();
        Uri ringtoneUri;
        OutputStream out;
        if (Build.VERSION.SDK_INT >= 29) {
            // Scoped storage: MediaStore places the file in the folder and hands out its stream.
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
            ringtoneUri = resolver.insert(MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), values);
            out = ringtoneUri != null ? resolver.openOutputStream(ringtoneUri) : null;
        } else {
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            dir.mkdirs();
            File file = new File(dir, name);
            String mimeType = URLConnection.guessContentTypeFromName(name);
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
            // A row left from an earlier copy to the same path is replaced.
            Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
            resolver.delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[]{file.getAbsolutePath()});
            ringtoneUri = resolver.insert(contentUri, values);
            out = new FileOutputStream(file);
        }
        if (out == null) {
            return null;
        }
        try (OutputStream output = out; InputStream input = openTrack(item, folder)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = input.read(buffer)) > 0) {
                output.write(buffer, 0, n);
            }
        }
        if (ringtoneUri != null) {
            RingtoneManager.setActualDefaultRingtoneUri(this, type, ringtoneUri);
        }
        return ringtoneUri;
    }

    /** An asset of the playlist folder, the file the audio cache holds, or else the uri's stream. */
    private InputStream openTrack(AudioItem item, String folder) throws IOException {
        File cached = AudioService.getCachedFile(item.uri);
        if (item.isAsset()) {
            return getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri);
        } else if (cached != null) {
            return new FileInputStream(cached);
        }
        return new URL(item.uri).openStream();
    }
}

/*
 * Runs SetRingtoneService with the extras the pages send and checks the outcome through local
 * broadcasts and the system ringtone settings. setUp registers one receiver for RINGTONE_SET and
 * ERROR. setAsTone sends an item, its folder and a ringtone type, handles the intent and drains
 * the main looper so the broadcast gets recorded. A bundled asset track has to become the default
 * ringtone as a byte-for-byte copy in a media entry under the ringtones directory, and a live
 * stream has to be refused with ERROR and no alarm set.
 */
package com.mivorio.dev546104.app985278;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * The prefix shared by the service's extra keys and its broadcast actions.
     */
    private static final String P = "com.mivorio.dev546104.app985278.SetRingtoneService.";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Action names of the broadcasts received, in order.
     */
    private final List<String> broadcasts = new ArrayList<>();

    @Before
    public void setUp() {
        IntentFilter filter = new IntentFilter(P + "RINGTONE_SET");
        filter.addAction(P + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, filter);
    }

    private void setAsTone(AudioItem item, int type) {
        // Sent as the pages send it.
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra(P + "AUDIO_ITEM", item);
        intent.putExtra(P + "AUDIO_FOLDER", "Audio543816/playlist_0");
        intent.putExtra(P + "RINGTONE_TYPE", type);
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
        // Without idling, the service's broadcast would not have reached the receiver before the
        // assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void assetTrackBecomesTheRingtone() throws Exception {
        setAsTone(new AudioItem("tone.wav", "Bundled tone", "", AudioItem.TrackType.ASSET),
                RingtoneManager.TYPE_RINGTONE);

        assertEquals(List.of(P + "RINGTONE_SET"), broadcasts);
        // The default ringtone URI points at the media entry the service created, whose row must
        // sit under the ringtones directory and be flagged as a ringtone.
        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
        try (Cursor row = app.getContentResolver().query(ringtone, new String[]{
                MediaStore.MediaColumns.RELATIVE_PATH, MediaStore.Audio.AudioColumns.IS_RINGTONE}, null, null, null)) {
            assertTrue(row.moveToFirst());
            assertTrue(row.getString(0).startsWith(Environment.DIRECTORY_RINGTONES));
            assertEquals(1, row.getInt(1));
        }
        try (InputStream copy = app.getContentResolver().openInputStream(ringtone);
             InputStream asset = app.getAssets().open("Audio543816/playlist_0/tone.wav")) {
            assertArrayEquals(asset.readAllBytes(), copy.readAllBytes());
        }
    }

    @Test
    public void liveStreamIsRefused() {
        setAsTone(new AudioItem("http://127.0.0.1:8765/live", "Live", "", AudioItem.TrackType.LIVE),
                RingtoneManager.TYPE_ALARM);

        assertEquals(List.of(P + "ERROR"), broadcasts);
        // Null means the refusal wrote no default alarm URI.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }
}

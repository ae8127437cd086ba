/*
 * Robolectric tests for the Audio543822 page, each starting from a page that the @Before method
 * has opened with external storage mounted. Tests act through the AudioPageDriver helpers and
 * check the views, toasts and dialogs, and the AudioService from service(), including its current
 * item, position and modes. The remote and live rows are served by the driver's stub server, whose
 * station title can be set and which can be stopped to make lookups fail. Results of clicks are
 * read after AppRunner.settle, AppRunner.run or idle. Repeat and shuffle modes outlast the page,
 * so one test closes the page and its services and opens it again.
 */
package com.mivorio.dev546104.app985278;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

/** Audio543822 opened from the launcher, one test per job of the page. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class Audio543822Test extends AudioPageDriver<Audio543822> {
    public Audio543822Test() {
        // The 5000 matches the remote row's total of 0:05 asserted below: 5000 ms is 5 s.
        super(Audio543822.class, true, "Audio543822/playlist_5/tone.wav", 5000);
    }

    @Before
    public void openWithStorageMounted() throws Exception {
        // Storage is mounted before open, so every test sees a page that was opened with it
        // mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        open();
    }

    @Test
    public void listShowsTheTracks() {
        // Before any play the header reads no track and a total of 0:00, while the list already
        // holds three rows.
        assertEquals(page.getString(R.string.Audio543822_activity_title), page.getTitle().toString());
        assertEquals(3, ((RecyclerView) page.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("Bundled tone", rowTitle(0));
        assertEquals("Live tone", rowTitle(2));
        assertEquals(page.getString(R.string.no_track), text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_total));
    }

    @Test
    public void tapOnARowPlaysIt() throws Exception {
        // Tapping row 1 makes the service play TONE; its title and 0:05 total show, pause replaces
        // play and the row is activated.
        tap(1);
        assertTrue(service().isPlaying());
        assertEquals(TONE, service().getCurrentItem().uri);
        assertEquals("Remote tone", text(R.id.track_title));
        assertEquals("0:05", text(R.id.time_total));
        assertEquals(View.GONE, page.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, page.findViewById(R.id.pause).getVisibility());
        assertTrue(row(1).isActivated());
    }

    @Test
    public void controlsPauseBlinkResumeSeekAndStep() throws Exception {
        tap(0);
        // Two seconds of idle playback move the label to 0:02.
        idle(2000);
        assertEquals("0:02", text(R.id.time_current));

        click(R.id.pause);
        assertTrue(service().isPaused());
        assertEquals(View.VISIBLE, page.findViewById(R.id.play).getVisibility());
        View time = page.findViewById(R.id.time_current);
        idle(BlinkTask.INTERVAL_MILLIS);
        // The visibility is read after one interval and must differ after the next, which shows
        // the label toggling wherever the blink starts.
        int first = time.getVisibility();
        idle(BlinkTask.INTERVAL_MILLIS);
        assertTrue(first != time.getVisibility());

        click(R.id.play);
        assertTrue(service().isPlaying());
        // Resuming shows the label at once.
        assertEquals(View.VISIBLE, time.getVisibility());
        SeekBar seekBar = page.findViewById(R.id.seekbar);
        // Seeking to 4000 ms reaches the service after settle and reads 0:04.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 4000, true);
        AppRunner.settle();
        assertEquals(4000, service().getPosition());
        assertEquals("0:04", text(R.id.time_current));

        // From row 0, next goes to the remote row and prev comes back to the asset, whose item uri
        // is the bare file name.
        click(R.id.next);
        assertEquals(TONE, service().getCurrentItem().uri);
        click(R.id.prev);
        assertEquals("tone.wav", service().getCurrentItem().uri);
    }

    @Test
    public void shuffleAndRepeatFromTheButtonsAndTheMenu() throws Exception {
        tap(0);
        // Row 0 is playing. The repeat button chooses one track and the menu all tracks; shuffle
        // is turned on by the button and off by the menu.
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service().getRepeatMode());
        assertEquals(page.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        menu(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service().getRepeatMode());

        click(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getPlaylist().shuffleMode);
        assertEquals(page.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        menu(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service().getPlaylist().shuffleMode);

        // The modes are the page's preferences: a page opened again shows them.
        controller.pause().stop().destroy();
        AppRunner.stopServices();
        AppRunner.bindServices();
        open();
        // A page starting from the default would toast repeat-current-song on this first press, as
        // earlier in this test; the repeat-off toast shows the stored all-tracks mode was read
        // back.
        page.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(page.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void stopFromTheMenu() throws Exception {
        // Stopping the playing remote row resets the time to 0:00 and offers play again.
        tap(1);
        menu(R.id.stop);
        assertTrue(service().isStopped());
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(View.VISIBLE, page.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void shareFromTheMenuAndFromARow() throws Exception {
        tap(1);
        // A playing remote row shares its title followed by TONE.
        menu(R.id.share);
        assertEquals("Listening to Remote tone " + TONE, sharedText());

        // An asset has no uri to share: its title alone.
        contextMenu(0, R.string.audio_context_menu_share);
        assertEquals("Listening to Bundled tone", sharedText());
    }

    @Test
    public void trackInfoOfAnAssetShowsItsTags() throws Exception {
        // All three tags are registered for the asset, so every tag field is filled alongside the
        // item's title and description.
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Maker");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Test Tones");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
        Dialog dialog = trackInfo(0);
        assertEquals("Bundled tone", text(dialog, R.id.title_text));
        assertEquals("Tone Maker", text(dialog, R.id.artist_text));
        assertEquals("Test Tones", text(dialog, R.id.album_text));
        assertEquals("2001", text(dialog, R.id.year_text));
        assertEquals("A short tone bundled with the app.", text(dialog, R.id.description_text));
    }

    @Test
    public void trackInfoOfAnAssetThatCannotBeOpenedEndsTheWait() throws Exception {
        ((PlaylistAdapter) ((RecyclerView) page.findViewById(R.id.recycler)).getAdapter()).getItem(0).uri = "gone.wav";
        contextMenu(0, R.string.audio_context_menu_track_info);
        // The failure ends in a toast naming the row, and no dialog is registered under id 3.
        assertEquals(page.getString(R.string.unable_to_fetch_track_info, "Bundled tone"),
                ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(page).getDialogById(3));
    }

    @Test
    public void trackInfoOfARemoteFileShowsItsTags() throws Exception {
        // TONE has only an artist tag, so the year field is present but empty.
        ShadowMediaMetadataRetriever.addMetadata(TONE, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Far Away");
        Dialog dialog = trackInfo(1);
        assertEquals("Remote tone", text(dialog, R.id.title_text));
        assertEquals("Far Away", text(dialog, R.id.artist_text));
        assertEquals("", text(dialog, R.id.year_text));
    }

    @Test
    public void trackInfoOfALiveStreamShowsTheStation() throws Exception {
        // The stub station's title is set before the lookup, so it appears after the item title
        // and two line separators.
        stub.station.setTitle("Tones, vol. 1");
        Dialog dialog = trackInfo(2);
        String nl = System.lineSeparator();
        assertEquals("Live tone" + nl + nl + "Tones, vol. 1", text(dialog, R.id.title_text));
        String station = text(dialog, R.id.shoutcast_text);
        assertTrue(station, station.startsWith(page.getString(R.string.metadata_status_online)));
        // The station text starts with the online status and ends with a bitrate of 64.
        assertTrue(station, station.endsWith(page.getString(R.string.metadata_bitrate, 64)));
    }

    @Test
    public void aLiveStreamWhoseLookupFailedIsNotLookedUpAgain() throws Exception {
        // The stream's server does not answer.
        stub.stop();
        contextMenu(2, R.string.audio_context_menu_track_info);
        assertEquals(page.getString(R.string.unable_to_fetch_track_info, "Live tone"),
                ShadowToast.getTextOfLatestToast());
        // The wait is over and no info dialog opened.
        assertNull(shadowOf(page).getDialogById(3));
        // The latest dialog is not an alert dialog.
        assertFalse(ShadowDialog.getLatestDialog() instanceof AlertDialog);
        // Known bad: the item's own title and description, without asking the server.
        Dialog dialog = trackInfo(2);
        assertEquals("Live tone", text(dialog, R.id.title_text));
        assertEquals("", text(dialog, R.id.shoutcast_text));
        assertEquals("An endless tone streamed by the stub server.", text(dialog, R.id.description_text));
    }

    @Test
    public void ringtoneNotificationAndAlarmWithThePermissionSteps() throws Exception {
        // Write settings are denied, so the ringtone needs both permission steps.
        writeSettings(AppOpsManager.MODE_ERRORED);
        contextMenu(0, R.string.audio_context_menu_ringtone);
        // First the write-settings screen, on the user's consent.
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRunner.settle();
        Intent settings;
        // Started activities are read in order until the write-settings intent turns up, because
        // it is not known to be the first one started.
        do {
            settings = shadowOf(page).getNextStartedActivityForResult().intent;
        } while (!Settings.ACTION_MANAGE_WRITE_SETTINGS.equals(settings.getAction()));
        writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(page).receiveResult(settings, Activity.RESULT_OK, null);
        // Then the storage permission; granting it sets the tone.
        assertEquals(1, shadowOf(page).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The 0 is PackageManager.PERMISSION_GRANTED, which is passed to the page's callback by
        // hand; run then lets the ringtone be written.
        page.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{0});
        AppRunner.run();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));

        // Allowed now: the notification sound and the alarm are set at once.
        contextMenu(0, R.string.audio_context_menu_notification_sound);
        // With both permissions held, both sounds are set without any dialog.
        contextMenu(0, R.string.audio_context_menu_alarm_sound);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void aLiveStreamCannotBecomeATone() throws Exception {
        // Both permissions are granted first, so the refusal comes from the row being a live
        // stream.
        writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        contextMenu(2, R.string.audio_context_menu_alarm_sound);
        assertEquals(page.getString(R.string.unable_to_set_live_stream, page.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
        // The alarm sound stays unset.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void goToCurrentTrack() throws Exception {
        // Nothing plays, so going to the current track only shows a toast.
        menu(R.id.goto_current_track);
        assertEquals(page.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rotationKeepsTheTrackInfoAndThePlayer() throws Exception {
        tap(1);
        trackInfo(0);
        // With the remote row playing and row 0's info dialog open, the activity is recreated. The
        // page is read again, and run lets the dialog and the player state come back.
        controller.recreate();
        page = controller.get();
        AppRunner.run();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Bundled tone", text(dialog, R.id.title_text));
        assertTrue(service().isPlaying());
        assertEquals("Remote tone", text(R.id.track_title));
        assertEquals(View.VISIBLE, page.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void upGoesToTheLauncher() throws Exception {
        // Up starts the launcher and finishes this page.
        menu(android.R.id.home);
        assertEquals(Launcher000.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
        assertTrue(page.isFinishing());
    }
}

package com.mivorio.dev546104.app985278;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.SeekBar;
import android.widget.TextView;

import com.mivorio.dev546104.stubs.StubServer;

import java.io.File;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Audio543822 opened from the launcher, one test per job of the page. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class Audio543822Test {
    private static final String REMOTE = "http://127.0.0.1:8765/tone.wav";

    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<Audio543822> controller;
    private Audio543822 page;
    private String asset;
    private StubServer stub;

    @Before
    public void setUp() throws Exception {
        stub = new StubServer(new File("stubs/files"), StubServer.configuredPort());
        stub.start();
        // The info tasks run at once on the calling thread; their results still come by the looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Robolectric names a file descriptor by its offset here, so the asset can be registered.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        AssetFileDescriptor fd = app.getAssets().openFd("Audio543822/playlist_5/tone.wav");
        asset = "asset@" + fd.getStartOffset();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(asset), new ShadowMediaPlayer.MediaInfo(5000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(REMOTE), new ShadowMediaPlayer.MediaInfo(5000, 0));
        AppRunner.bindServices();
        open();
    }

    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        AppRunner.stopServices();
        stub.stop();
    }

    /** Opens the page as the launcher does. */
    private void open() throws Exception {
        Launcher000 launcher = Robolectric.setupActivity(Launcher000.class);
        launcher.openPage("Audio543822");
        controller = Robolectric.buildActivity(Audio543822.class, shadowOf(launcher).getNextStartedActivity()).setup();
        page = controller.get();
        AppRunner.run();
    }

    private AudioService service() {
        return AppRunner.service(AudioService.class);
    }

    private View row(int position) {
        RecyclerView list = page.findViewById(R.id.recycler);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private String text(int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    private void click(int id) throws Exception {
        page.findViewById(id).performClick();
        AppRunner.run();
    }

    private void menu(int id) throws Exception {
        shadowOf(page).clickMenuItem(id);
        AppRunner.run();
    }

    /** Long-presses a row and picks an item of the context menu Android shows for it. */
    private void contextMenu(int position, int title) throws Exception {
        row(position).performLongClick();
        android.app.AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        ListAdapter items = menu.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            if (((MenuItem) items.getItem(i)).getTitle().toString().equals(page.getString(title))) {
                shadowOf(menu).clickOnItem(i);
                AppRunner.run();
                return;
            }
        }
        fail("No context menu item " + page.getString(title));
    }

    private void play(int position) throws Exception {
        row(position).performClick();
        AppRunner.run();
    }

    private Intent sharedIntent() {
        Intent shared = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        return shared;
    }

    /** The track info dialog of a row, once its lookup has ended. */
    private Dialog trackInfo(int position) throws Exception {
        contextMenu(position, R.string.audio_context_menu_track_info);
        AppRunner.settle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof AlertDialog && dialog.isShowing());
        // Robolectric prepares a managed dialog only when it creates it, Android on each showDialog.
        page.removeDialog(2);
        return dialog;
    }

    private void canWriteSettings(boolean allowed) {
        shadowOf((AppOpsManager) app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                android.os.Process.myUid(), app.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    private static String text(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }

    @Test
    public void listShowsTheTracks() {
        assertEquals(page.getString(R.string.Audio543822_activity_title), page.getTitle().toString());
        assertEquals(3, ((RecyclerView) page.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("Bundled tone", ((TextView) row(0).findViewById(R.id.item_title)).getText().toString());
        assertEquals("Live tone", ((TextView) row(2).findViewById(R.id.item_title)).getText().toString());
        assertEquals(page.getString(R.string.no_track), text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_total));
    }

    @Test
    public void tapOnARowPlaysIt() throws Exception {
        play(1);
        assertTrue(service().isPlaying());
        assertEquals(REMOTE, service().getCurrentItem().uri);
        assertEquals("Remote tone", text(R.id.track_title));
        assertEquals("0:05", text(R.id.time_total));
        assertEquals(View.GONE, page.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, page.findViewById(R.id.pause).getVisibility());
        assertTrue(row(1).isActivated());
    }

    @Test
    public void controlsPauseBlinkResumeSeekAndStep() throws Exception {
        play(0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals("0:02", text(R.id.time_current));

        click(R.id.pause);
        assertTrue(service().isPaused());
        assertEquals(View.VISIBLE, page.findViewById(R.id.play).getVisibility());
        View time = page.findViewById(R.id.time_current);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(BlinkTask.INTERVAL_MILLIS));
        int first = time.getVisibility();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(BlinkTask.INTERVAL_MILLIS));
        assertTrue(first != time.getVisibility());

        click(R.id.play);
        assertTrue(service().isPlaying());
        assertEquals(View.VISIBLE, time.getVisibility());
        SeekBar seekBar = page.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 4000, true);
        AppRunner.settle();
        assertEquals(4000, service().getPosition());
        assertEquals("0:04", text(R.id.time_current));

        click(R.id.next);
        assertEquals(REMOTE, service().getCurrentItem().uri);
        click(R.id.prev);
        assertEquals("tone.wav", service().getCurrentItem().uri);
    }

    @Test
    public void shuffleAndRepeatFromTheButtonsAndTheMenu() throws Exception {
        play(0);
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
        page.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(page.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void stopFromTheMenu() throws Exception {
        play(1);
        menu(R.id.stop);
        assertTrue(service().isStopped());
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(View.VISIBLE, page.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void shareFromTheMenuAndFromARow() throws Exception {
        play(1);
        menu(R.id.share);
        assertEquals("Listening to Remote tone " + REMOTE, sharedIntent().getStringExtra(Intent.EXTRA_TEXT));

        // An asset has no uri to share: its title alone.
        contextMenu(0, R.string.audio_context_menu_share);
        assertEquals("Listening to Bundled tone", sharedIntent().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackInfoOfAnAssetShowsItsTags() throws Exception {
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
    public void trackInfoOfARemoteFileShowsItsTags() throws Exception {
        ShadowMediaMetadataRetriever.addMetadata(REMOTE, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Far Away");
        Dialog dialog = trackInfo(1);
        assertEquals("Remote tone", text(dialog, R.id.title_text));
        assertEquals("Far Away", text(dialog, R.id.artist_text));
        assertEquals("", text(dialog, R.id.year_text));
    }

    @Test
    public void trackInfoOfALiveStreamShowsTheStation() throws Exception {
        stub.station.setTitle("Tones, vol. 1");
        Dialog dialog = trackInfo(2);
        String nl = System.lineSeparator();
        assertEquals("Live tone" + nl + nl + "Tones, vol. 1", text(dialog, R.id.title_text));
        String station = text(dialog, R.id.shoutcast_text);
        assertTrue(station, station.startsWith(page.getString(R.string.metadata_status_online)));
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
        assertFalse(ShadowDialog.getLatestDialog() instanceof AlertDialog);
        // Known bad: the item's own title and description, without asking the server.
        Dialog dialog = trackInfo(2);
        assertEquals("Live tone", text(dialog, R.id.title_text));
        assertEquals("", text(dialog, R.id.shoutcast_text));
        assertEquals("An endless tone streamed by the stub server.", text(dialog, R.id.description_text));
    }

    @Test
    public void ringtoneNotificationAndAlarmWithThePermissionSteps() throws Exception {
        canWriteSettings(false);
        contextMenu(0, R.string.audio_context_menu_ringtone);
        // First the write-settings screen, on the user's consent.
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRunner.settle();
        Intent settings;
        do {
            settings = shadowOf(page).getNextStartedActivityForResult().intent;
        } while (!Settings.ACTION_MANAGE_WRITE_SETTINGS.equals(settings.getAction()));
        canWriteSettings(true);
        shadowOf(page).receiveResult(settings, Activity.RESULT_OK, null);
        // Then the storage permission; granting it sets the tone.
        assertEquals(1, shadowOf(page).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        page.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{0});
        AppRunner.run();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));

        // Allowed now: the notification sound and the alarm are set at once.
        contextMenu(0, R.string.audio_context_menu_notification_sound);
        contextMenu(0, R.string.audio_context_menu_alarm_sound);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void aLiveStreamCannotBecomeATone() throws Exception {
        canWriteSettings(true);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        contextMenu(2, R.string.audio_context_menu_alarm_sound);
        assertEquals(page.getString(R.string.unable_to_set_live_stream, page.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void goToCurrentTrack() throws Exception {
        menu(R.id.goto_current_track);
        assertEquals(page.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rotationKeepsTheTrackInfoAndThePlayer() throws Exception {
        play(1);
        trackInfo(0);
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
        menu(android.R.id.home);
        assertEquals(Launcher000.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
        assertTrue(page.isFinishing());
    }
}

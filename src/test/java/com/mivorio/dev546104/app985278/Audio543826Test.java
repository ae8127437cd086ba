/*
 * Drives the page Audio543826 through the shared AudioPageDriver under Robolectric on a 360x640 dp
 * screen. Each test opens the page fresh, then acts through taps, buttons, option menus and
 * context menus. The tests check both what the views show and the state of the AudioService behind
 * them. The list holds three tracks (bundled, remote, live) followed by the feed's episodes.
 * Settings and permission steps are played out by hand: the test sets the app-op mode, answers the
 * activity result and grants permissions, then lets AppRunner finish the queued work.
 */
package com.mivorio.dev546104.app985278;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

/** Page 26 as Android runs it, opened from the launcher, with the stub server as its feed and track host. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class Audio543826Test extends AudioPageDriver<Audio543826> {
  public Audio543826Test() {
    // 200000, read as milliseconds, is 200 s, which is the 3:20 the tap test expects as the remote
    // track's total time.
    super(Audio543826.class, true, "Audio543826/playlist_6/tone.wav", 200000);
  }

  @Test
  public void listShowsTheTracksWithTheFeedsEpisodes() throws Exception {
    open();
    // Five rows are the three tracks and then the two feed episodes, so Episode 2 is the last row,
    // at index 4.
    assertEquals(5, ((RecyclerView) page.findViewById(R.id.recycler)).getAdapter().getItemCount());
    assertEquals("Episode 2", rowTitle(4));
  }

  @Test
  public void tapOnARowPlaysIt() throws Exception {
    open();
    tap(1);
    assertEquals("Remote tone", text(R.id.track_title));
    assertEquals("3:20", text(R.id.time_total));
    assertEquals(View.VISIBLE, page.findViewById(R.id.pause).getVisibility());
    // The row of the playing track stays activated, and pause replaces play.
    assertTrue(row(1).isActivated());
  }

  @Test
  public void controlsPlayPauseSkipAndSeekAndTheTimeBlinksWhilePaused() throws Exception {
    open();
    click(R.id.play);
    assertEquals("Bundled tone", text(R.id.track_title));
    click(R.id.next);
    assertEquals("Remote tone", text(R.id.track_title));
    click(R.id.prev);
    assertEquals("Bundled tone", text(R.id.track_title));
    SeekBar seekBar = page.findViewById(R.id.seekbar);
    // Calling the listener directly with fromUser true acts like a drag to 65000 ms, which the
    // label shows at once as 1:05 (65 s).
    shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 65000, true);
    assertEquals("1:05", text(R.id.time_current));
    // The service's position is checked only after AppRunner settles the queued work, since the
    // seek reaches it there.
    AppRunner.settle();
    assertEquals(65000, service().getPosition());

    click(R.id.pause);
    assertEquals(View.VISIBLE, page.findViewById(R.id.play).getVisibility());
    View time = page.findViewById(R.id.time_current);
    // One blink interval while paused hides the current time; after resuming and three more
    // intervals it must be visible again, so resuming ends the blinking with the label shown.
    idle(BlinkTask.INTERVAL_MILLIS);
    assertEquals(View.INVISIBLE, time.getVisibility());
    click(R.id.play);
    idle(BlinkTask.INTERVAL_MILLIS * 3);
    assertEquals(View.VISIBLE, time.getVisibility());
  }

  @Test
  public void shuffleAndRepeatFromTheButtonsAndTheMenu() throws Exception {
    open();
    // One click on repeat switches to repeating the current song, shown by both the toast and the
    // repeat-one icon.
    click(R.id.indicator_repeat);
    assertEquals(page.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
    assertEquals(R.drawable.ic_repeat_one_black_24dp,
        shadowOf(((ImageView) page.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
    click(R.id.indicator_shuffle);
    assertEquals(page.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
    AudioService service = service();
    assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());

    // The menu items override what the buttons set: repeat-all and shuffle-off end in ALL_TRACKS
    // and SEQUENTIAL on the same service instance.
    menu(R.id.repeat_mode_all);
    menu(R.id.shuffle_mode_off);
    assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
    assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
  }

  @Test
  public void stopFromTheMenu() throws Exception {
    open();
    tap(0);
    menu(R.id.stop);
    assertTrue(service().isStopped());
    assertEquals(View.VISIBLE, page.findViewById(R.id.play).getVisibility());
  }

  @Test
  public void shareFromTheMenuAndFromARowsContextMenu() throws Exception {
    open();
    // With nothing played yet, the share text names the app instead of a track.
    menu(R.id.share);
    assertEquals("Listening to Mivorio Audio", sharedText());
    tap(1);
    menu(R.id.share);
    // A remote track's share text carries its URL after the title.
    assertEquals("Listening to Remote tone " + TONE, sharedText());
    contextMenu(3, R.string.audio_context_menu_share);
    // Row 3 is the first feed episode, and its context-menu share uses that episode's stub URL
    // rather than the current track.
    assertEquals("Listening to Episode 1 http://127.0.0.1:8765/episode1.wav", sharedText());
  }

  @Test
  public void refreshExpandsTheFeedAgain() throws Exception {
    // With the stub down when the page opens, the feed can't be read and the list gets no adapter
    // at all; after the stub restarts, refresh fills all five rows.
    stub.stop();
    open();
    assertNull(((RecyclerView) page.findViewById(R.id.recycler)).getAdapter());
    startStub();
    menu(R.id.refresh);
    assertEquals(5, ((RecyclerView) page.findViewById(R.id.recycler)).getAdapter().getItemCount());
  }

  @Test
  public void trackInfoOfAnAssetARemoteFileAndALiveStream() throws Exception {
    // Metadata is keyed by source: the artist only for the bundled asset and the year only for the
    // remote tone, so each dialog shows one and hides the other.
    ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Maker");
    ShadowMediaMetadataRetriever.addMetadata(TONE, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
    open();
    Dialog info = trackInfo(0);
    assertEquals("Bundled tone", text(info, R.id.title_text));
    assertEquals("Tone Maker", text(info, R.id.artist_text));
    assertEquals("A short tone bundled with the app.", text(info, R.id.description_text));

    info = trackInfo(1);
    assertEquals("2024", text(info, R.id.year_text));
    assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());

    info = trackInfo(2);
    String sep = System.lineSeparator();
    // For the live stream, the title joins the row's title and the station's own name with a blank
    // line between them.
    assertEquals("Live tone" + sep + sep + "Stub tone", text(info, R.id.title_text));
    assertTrue(text(info, R.id.shoutcast_text).startsWith(page.getString(R.string.metadata_status_online)));
  }

  @Test
  public void ringtoneThroughTheWriteSettingsAndStoragePermissionSteps() throws Exception {
    // With storage mounted and WRITE_SETTINGS refused, picking a notification sound first shows a
    // dialog whose positive button opens the settings screen for a result with request code 50.
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    writeSettings(AppOpsManager.MODE_ERRORED);
    open();
    contextMenu(1, R.string.audio_context_menu_notification_sound);
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    AppRunner.settle();
    ShadowActivity.IntentForResult settings = shadowOf(page).getNextStartedActivityForResult();
    assertEquals(50, settings.requestCode);
    // Allowing the app-op before the result comes back lets the page go on to the storage
    // permission request, which uses code 2 on this notification-sound path.
    writeSettings(AppOpsManager.MODE_ALLOWED);
    shadowOf(page).receiveResult(settings.intent, Activity.RESULT_OK, null);
    ShadowActivity.PermissionsRequest request = shadowOf(page).getLastRequestedPermission();
    assertEquals(2, request.requestCode);
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
    page.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
        new int[] {PackageManager.PERMISSION_GRANTED});
    AppRunner.run();
    assertTrue(RingtoneManager.getActualDefaultRingtoneUri(page, RingtoneManager.TYPE_NOTIFICATION) != null);

    // Both permissions are now held, so the ringtone is set with no further dialog; the
    // live-stream row can't become an alarm and only yields a toast.
    contextMenu(0, R.string.audio_context_menu_ringtone);
    AppRunner.run();
    assertTrue(RingtoneManager.getActualDefaultRingtoneUri(page, RingtoneManager.TYPE_RINGTONE) != null);
    contextMenu(2, R.string.audio_context_menu_alarm_sound);
    assertEquals(page.getString(R.string.unable_to_set_live_stream, page.getString(R.string.alarm_sound)),
        ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void goToCurrentTrackSaysThereIsNone() throws Exception {
    open();
    // Nothing has played, so the item only toasts.
    menu(R.id.goto_current_track);
    assertEquals(page.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void stateIsKeptAcrossARotation() throws Exception {
    open();
    tap(1);
    contextMenu(0, R.string.audio_context_menu_track_info);
    // recreate yields a new activity instance, so page is re-read from the controller. The list,
    // the current track and the open track-info dialog for row 0 must all survive.
    controller.recreate();
    page = controller.get();
    AppRunner.run();
    assertEquals(5, ((RecyclerView) page.findViewById(R.id.recycler)).getAdapter().getItemCount());
    assertEquals("Remote tone", text(R.id.track_title));
    Dialog info = ShadowDialog.getLatestDialog();
    assertTrue(info.isShowing());
    assertEquals("Bundled tone", text(info, R.id.title_text));
  }

  @Test
  public void upLeadsToTheLauncher() throws Exception {
    open();
    // Home-as-up starts the launcher activity.
    shadowOf(page).clickMenuItem(android.R.id.home);
    assertEquals(Launcher000.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
  }
}

/*
 * Drives the music page under Robolectric with the page opened as the launcher opens it, and
 * AppRunner running the audio services. Each test acts through rows, buttons, menus and context
 * menus, then checks both the views and the running AudioService. The list has three rows: a
 * bundled tone, a remote tone and a live stream. The tracks report DURATION as their length.
 */
package com.mivorio.dev546104.app985278;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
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
import android.widget.SeekBar;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

/** The music page (bundled, remote and live tones) as Android runs it, opened from the launcher. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class Audio543817Test extends AudioPageDriver<Audio543817> {
  /**
   * 5000 ms is shown as 0:05 for the total time and also serves as the seek bar's maximum.
   */
  private static final int DURATION = 5000;

  public Audio543817Test() {
    super(Audio543817.class, true, "Audio543817/playlist_1/tone.wav", DURATION);
  }

  /**
   * Every test starts on the opened page, so none of them calls open itself.
   */
  @Before
  public void openFromTheLauncher() throws Exception {
    open();
  }

  private int visibility(int id) {
    return page.findViewById(id).getVisibility();
  }

  @Test
  public void listShowsItsTracksAndATapPlaysOne() throws Exception {
    assertEquals(page.getString(R.string.Audio543817_activity_title), page.getTitle());
    // There are three rows only, with no feed episodes, and before any playback the title area
    // shows the no-track text.
    assertEquals(3, ((RecyclerView) page.findViewById(R.id.recycler)).getAdapter().getItemCount());
    assertEquals("Live tone", rowTitle(2));
    assertEquals(page.getString(R.string.no_track), text(R.id.track_title));

    tap(1);
    assertTrue(service().isPlaying());
    assertEquals(TONE, service().getCurrentItem().uri);
    assertEquals("Remote tone", text(R.id.track_title));
    // A DURATION of 5000 ms is written as 0:05.
    assertEquals("0:05", text(R.id.time_total));
    assertEquals(View.VISIBLE, visibility(R.id.pause));
    assertEquals(View.GONE, visibility(R.id.play));
    assertTrue(row(1).isActivated());
  }

  @Test
  public void controlsPauseResumeSkipAndSeekAndTheTimeBlinksWhilePaused() throws Exception {
    click(R.id.play);
    assertEquals("Bundled tone", text(R.id.track_title));
    // One second of idle main-thread time moves the current time to 0:01.
    idle(1000);
    assertEquals("0:01", text(R.id.time_current));

    click(R.id.pause);
    assertTrue(service().isPaused());
    assertEquals(View.VISIBLE, visibility(R.id.play));
    idle(BlinkTask.INTERVAL_MILLIS);
    assertEquals(View.INVISIBLE, visibility(R.id.time_current));
    click(R.id.play);
    assertTrue(service().isPlaying());
    // Three intervals after resuming, the time must be visible again, so no blink is left running.
    idle(BlinkTask.INTERVAL_MILLIS * 3);
    assertEquals(View.VISIBLE, visibility(R.id.time_current));

    click(R.id.next);
    assertEquals("Remote tone", text(R.id.track_title));
    click(R.id.prev);
    assertEquals("Bundled tone", text(R.id.track_title));
    SeekBar seekBar = page.findViewById(R.id.seekbar);
    // The seek bar runs from 0 to the duration in ms, so progress 3000 means 3 s, shown as 0:03
    // once settle has run.
    assertEquals(DURATION, seekBar.getMax());
    shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 3000, true);
    AppRunner.settle();
    assertEquals("0:03", text(R.id.time_current));
    assertEquals(3000, service().getPosition());
  }

  @Test
  public void shuffleAndRepeatFromTheButtonsAndTheMenu() throws Exception {
    click(R.id.play);
    click(R.id.indicator_shuffle);
    assertEquals(page.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
    assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getShuffleMode());
    menu(R.id.shuffle_mode_off);
    assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service().getShuffleMode());

    // Each press of the repeat button steps from off to one track and then to all tracks; the menu
    // item sets off directly.
    click(R.id.indicator_repeat);
    assertEquals(page.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
    assertEquals(Playlist.RepeatMode.ONE_TRACK, service().getRepeatMode());
    click(R.id.indicator_repeat);
    assertEquals(Playlist.RepeatMode.ALL_TRACKS, service().getRepeatMode());
    menu(R.id.repeat_mode_off);
    assertEquals(Playlist.RepeatMode.OFF, service().getRepeatMode());
  }

  @Test
  public void stopFromTheMenu() throws Exception {
    click(R.id.play);
    idle(1000);
    // Stopping after a second of play resets the time to 0:00 and shows the play button again.
    menu(R.id.stop);
    assertTrue(service().isStopped());
    assertEquals("0:00", text(R.id.time_current));
    assertEquals(View.VISIBLE, visibility(R.id.play));
  }

  @Test
  public void shareFromTheMenuAndFromARowsContextMenu() throws Exception {
    tap(1);
    menu(R.id.share);
    assertEquals("Listening to Remote tone " + TONE, sharedText());
    contextMenu(0, R.string.audio_context_menu_share);
    assertEquals("Listening to Bundled tone", sharedText());
  }

  @Test
  public void trackInfoOfAnAssetARemoteFileAndALiveStream() throws Exception {
    // With a title in its metadata, the asset's dialog shows "Tone" rather than its list title
    // "Bundled tone".
    ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tone");
    ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Maker");
    Dialog info = trackInfo(0);
    assertEquals("Tone", text(info, R.id.title_text));
    assertEquals("Tone Maker", text(info, R.id.artist_text));
    assertEquals("A short tone bundled with the app.", text(info, R.id.description_text));
    ((AlertDialog) info).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    AppRunner.settle();
    // The positive button closes the dialog, and the page's showingTrackInfo flag is clear once
    // settle has run.
    assertFalse(page.showingTrackInfo);

    ShadowMediaMetadataRetriever.addMetadata(TONE, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
    info = trackInfo(1);
    assertEquals("2001", text(info, R.id.year_text));
    // The remote tone has only a year here, so its artist field is empty. cancel closes this
    // dialog before the next one opens.
    assertEquals("", text(info, R.id.artist_text));
    info.cancel();

    info = trackInfo(2);
    String sep = System.lineSeparator();
    assertEquals("Live tone" + sep + sep + "Stub tone", text(info, R.id.title_text));
    assertTrue(text(info, R.id.shoutcast_text).startsWith(page.getString(R.string.metadata_status_online) + sep
        + page.getString(R.string.metadata_current_listeners, 0, 0)));
  }

  @Test
  public void ringtoneNotificationAndAlarmThroughThePermissionSteps() throws Exception {
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    writeSettings(AppOpsManager.MODE_ERRORED);
    // Writing settings is refused at first, so the ringtone item goes through an explanation
    // dialog and the system write-settings screen.
    contextMenu(0, R.string.audio_context_menu_ringtone);
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    AppRunner.settle();
    ShadowActivity.IntentForResult settings = shadowOf(page).getNextStartedActivityForResult();
    assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.intent.getAction());
    // The user allows it on the settings screen, then grants storage.
    writeSettings(AppOpsManager.MODE_ALLOWED);
    shadowOf(page).receiveResult(settings.intent, Activity.RESULT_OK, null);
    ShadowActivity.PermissionsRequest request = shadowOf(page).getLastRequestedPermission();
    shadowOf(app).grantPermissions(request.requestedPermissions);
    page.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
        new int[] {PackageManager.PERMISSION_GRANTED});
    // AppRunner.run must come before the check, since the ringtone is only set by the work the
    // grant left queued or started.
    AppRunner.run();
    assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(page, RingtoneManager.TYPE_RINGTONE));

    // With both permissions held, the sound is set at once.
    contextMenu(0, R.string.audio_context_menu_notification_sound);
    assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(page, RingtoneManager.TYPE_NOTIFICATION));
    contextMenu(0, R.string.audio_context_menu_alarm_sound);
    assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(page, RingtoneManager.TYPE_ALARM));
  }

  @Test
  public void goToCurrentTrackSaysThereIsNone() throws Exception {
    menu(R.id.goto_current_track);
    assertEquals(page.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void rotationKeepsThePlayingTrackAndTheTrackInfo() throws Exception {
    // Row 0 plays while the info dialog is opened for row 1. After the rotation, the playing title
    // and the row 1 description in the dialog have both survived.
    tap(0);
    contextMenu(1, R.string.audio_context_menu_track_info);
    controller.recreate();
    // page must be reassigned, because recreate leaves the old instance behind.
    page = controller.get();
    AppRunner.run();
    assertEquals("Bundled tone", text(R.id.track_title));
    assertEquals(View.VISIBLE, visibility(R.id.pause));
    Dialog info = ShadowDialog.getLatestDialog();
    assertTrue(info.isShowing());
    assertEquals("A short tone downloaded from the stub server.", text(info, R.id.description_text));
  }

  @Test
  public void upLeadsToTheLauncher() throws Exception {
    // Up from a page the launcher opened starts the launcher and finishes this page.
    shadowOf(page).clickMenuItem(android.R.id.home);
    assertEquals(Launcher000.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
    assertTrue(page.isFinishing());
  }
}

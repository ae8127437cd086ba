/*
 * Drives the podcast page through the steps a user takes, with Robolectric running the page and
 * AppRunner running the audio services. Each test checks what the page shows and the state the
 * running AudioService ends in. The list holds five rows: the tracks, then the episodes of the
 * feed the stub server hosts. Row 0 is a bundled tone, row 1 a remote file and row 2 a live
 * stream. Tests that need the server to fail stop it before acting, and start it again where they
 * need it back.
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
import com.mivorio.dev546104.stubs.StubServer;
import com.sun.net.httpserver.HttpServer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;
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

/** The podcast page as Android runs it, with the stub server as the host of its feed and tracks. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class Audio543816Test extends AudioPageDriver<Audio543816> {
  /**
   * The last argument is the duration the tracks report; tapOnARowPlaysIt reads it back as 3:20,
   * because 200000 ms is 200 s, or 3 min 20 s.
   */
  public Audio543816Test() {
    super(Audio543816.class, false, "Audio543816/playlist_0/tone.wav", 200000);
  }

  @Test
  public void listShowsTheTracksWithTheFeedsEpisodes() throws Exception {
    open();
    // There are five rows, tracks first and then episodes, so the first episode sits at row 3.
    assertEquals(5, ((RecyclerView) page.findViewById(R.id.recycler)).getAdapter().getItemCount());
    assertEquals("Bundled tone", rowTitle(0));
    assertEquals("Episode 1", rowTitle(3));
  }

  @Test
  public void tapOnARowPlaysIt() throws Exception {
    open();
    tap(1);
    assertEquals("Remote tone", text(R.id.track_title));
    assertEquals("3:20", text(R.id.time_total));
    assertEquals(View.GONE, page.findViewById(R.id.play).getVisibility());
    assertEquals(View.VISIBLE, page.findViewById(R.id.pause).getVisibility());
    // The playing row is marked through its activated state.
    assertTrue(row(1).isActivated());
  }

  @Test
  public void controlsPlayPauseSkipAndSeekAndTheTimeBlinksWhilePaused() throws Exception {
    open();
    // Pressing play with no track chosen starts the first row.
    click(R.id.play);
    assertEquals("Bundled tone", text(R.id.track_title));
    click(R.id.next);
    assertEquals("Remote tone", text(R.id.track_title));
    click(R.id.prev);
    assertEquals("Bundled tone", text(R.id.track_title));
    SeekBar seekBar = page.findViewById(R.id.seekbar);
    // This calls the listener as a user drag would (fromUser true). The label shows 65000 ms as
    // 1:05 at once, but the service only reaches the new position after settle has run the main
    // thread's queue.
    shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 65000, true);
    assertEquals("1:05", text(R.id.time_current));
    AppRunner.settle();
    assertEquals(65000, service().getPosition());

    click(R.id.pause);
    assertEquals(View.VISIBLE, page.findViewById(R.id.play).getVisibility());
    View time = page.findViewById(R.id.time_current);
    // One blink interval after pausing, the current time is hidden.
    idle(BlinkTask.INTERVAL_MILLIS);
    assertEquals(View.INVISIBLE, time.getVisibility());
    click(R.id.play);
    // Waiting three intervals after resuming shows that the blinking has stopped with the time
    // visible, rather than catching it in a visible phase.
    idle(BlinkTask.INTERVAL_MILLIS * 3);
    assertEquals(View.VISIBLE, time.getVisibility());
    assertEquals(View.VISIBLE, page.findViewById(R.id.pause).getVisibility());
  }

  @Test
  public void shuffleAndRepeatFromTheButtonsAndTheMenu() throws Exception {
    open();
    // The first press of the repeat button switches to repeating the current track, shown both by
    // a toast and by the repeat-one icon.
    click(R.id.indicator_repeat);
    assertEquals(page.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
    assertEquals(R.drawable.ic_repeat_one_black_24dp,
        shadowOf(((ImageView) page.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
    click(R.id.indicator_shuffle);
    assertEquals(page.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
    AudioService service = service();
    assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());

    // The menu items set a mode directly, whatever the buttons chose before.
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
    assertEquals("0:00", text(R.id.time_current));
  }

  @Test
  public void shareFromTheMenuAndFromARowsContextMenu() throws Exception {
    open();
    menu(R.id.share);
    assertEquals("Listening to Mivorio Audio", sharedText());
    tap(1);
    menu(R.id.share);
    // A remote track is shared as its title followed by its URI, while the bundled track below is
    // shared by its title alone.
    assertEquals("Listening to Remote tone " + TONE, sharedText());
    contextMenu(0, R.string.audio_context_menu_share);
    assertEquals("Listening to Bundled tone", sharedText());
  }

  @Test
  public void trackInfoOfAnAssetARemoteFileAndALiveStream() throws Exception {
    // Metadata is keyed by URI: the asset gets an artist and the remote tone an album, so each
    // dialog shows one of these and hides the field that track lacks.
    ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Maker");
    ShadowMediaMetadataRetriever.addMetadata(TONE, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Stub Tones");
    open();
    Dialog info = trackInfo(0);
    assertEquals("Bundled tone", text(info, R.id.title_text));
    assertEquals("Tone Maker", text(info, R.id.artist_text));
    assertEquals(View.GONE, info.findViewById(R.id.album_text).getVisibility());
    assertEquals("A short tone bundled with the app.", text(info, R.id.description_text));

    info = trackInfo(1);
    assertEquals("Stub Tones", text(info, R.id.album_text));
    assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());

    info = trackInfo(2);
    String sep = System.lineSeparator();
    assertEquals("Live tone" + sep + sep + "Stub tone", text(info, R.id.title_text));
    // Two line separators put a blank line between the two titles. The status text must begin with
    // the online line, followed by listener counts of 0 and 0.
    assertTrue(text(info, R.id.shoutcast_text).startsWith(page.getString(R.string.metadata_status_online) + sep
        + page.getString(R.string.metadata_current_listeners, 0, 0)));
  }

  @Test
  public void aStationWhoseStatusPageFailedIsNotAskedAgain() throws Exception {
    open();
    // The stub is stopped first so its configured port is free for a bare server that answers
    // every path with 404 and no body (length -1).
    stub.stop();
    AtomicInteger asked = new AtomicInteger();
    HttpServer station = HttpServer.create(
        new InetSocketAddress(InetAddress.getLoopbackAddress(), StubServer.configuredPort()), 0);
    station.createContext("/", exchange -> {
      asked.incrementAndGet();
      exchange.sendResponseHeaders(404, -1);
      exchange.close();
    });
    station.start();
    try {
      Dialog info = trackInfo(2);
      assertEquals("Live tone", text(info, R.id.title_text));
      assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
      // Opening the info a second time must not ask the station again, so the counter stays at 1
      // after two dialogs.
      trackInfo(2);
      assertEquals(1, asked.get());
    } finally {
      // The server is stopped with no delay, so the port is released even when an assertion fails.
      station.stop(0);
    }
  }

  @Test
  public void ringtoneThroughTheWriteSettingsAndStoragePermissionSteps() throws Exception {
    // Storage is mounted but writing system settings is refused, so setting a ringtone has to pass
    // through the settings screen first.
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    writeSettings(AppOpsManager.MODE_ERRORED);
    open();
    contextMenu(0, R.string.audio_context_menu_ringtone);
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    AppRunner.settle();
    // Accepting the explanation dialog opens the write-settings screen for a result, with request
    // code 50.
    ShadowActivity.IntentForResult settings = shadowOf(page).getNextStartedActivityForResult();
    assertEquals(50, settings.requestCode);
    // The user allows it on the settings screen.
    writeSettings(AppOpsManager.MODE_ALLOWED);
    // Returning from settings with the permission now allowed leads to the storage request. That
    // request is granted both in the shadow application and through the page's callback.
    shadowOf(page).receiveResult(settings.intent, Activity.RESULT_OK, null);
    ShadowActivity.PermissionsRequest request = shadowOf(page).getLastRequestedPermission();
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
    page.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
        new int[] {PackageManager.PERMISSION_GRANTED});
    assertNull(RingtoneManager.getActualDefaultRingtoneUri(page, RingtoneManager.TYPE_RINGTONE));
    // The ringtone is still unset right after the callback; it is only written once AppRunner.run
    // has worked through the queued and started work.
    AppRunner.run();
    assertTrue(RingtoneManager.getActualDefaultRingtoneUri(page, RingtoneManager.TYPE_RINGTONE) != null);

    contextMenu(2, R.string.audio_context_menu_alarm_sound);
    // Row 2 is a live stream, so asking for it as the alarm sound only produces the unable-to-set
    // toast.
    assertEquals(page.getString(R.string.unable_to_set_live_stream, page.getString(R.string.alarm_sound)),
        ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void goToCurrentTrackSaysThereIsNone() throws Exception {
    open();
    // No track has been played, so the menu item has no track to go to and says so in a toast.
    menu(R.id.goto_current_track);
    assertEquals(page.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void stateIsKeptAcrossARotation() throws Exception {
    open();
    tap(1);
    contextMenu(0, R.string.audio_context_menu_track_info);
    // recreate makes a new activity instance, so page must be fetched again. AppRunner.run then
    // lets the new instance finish its queued work before the checks.
    controller.recreate();
    page = controller.get();
    AppRunner.run();
    assertEquals(5, ((RecyclerView) page.findViewById(R.id.recycler)).getAdapter().getItemCount());
    assertEquals("Remote tone", text(R.id.track_title));
    assertEquals(View.VISIBLE, page.findViewById(R.id.pause).getVisibility());
    // A track-info dialog for row 0 is showing again after the rotation.
    Dialog info = ShadowDialog.getLatestDialog();
    assertTrue(info.isShowing());
    assertEquals("Bundled tone", text(info, R.id.title_text));
  }

  @Test
  public void upLeadsToTheLauncher() throws Exception {
    open();
    shadowOf(page).clickMenuItem(android.R.id.home);
    assertEquals(Launcher000.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
    assertTrue(page.isFinishing());
  }

  @Test
  public void aListThatFailsToLoadComesWithRefresh() throws Exception {
    // With the stub stopped before opening, the list fails to load and the recycler gets no
    // adapter. Refreshing after restarting the stub fills it with all five rows.
    stub.stop();
    open();
    assertNull(((RecyclerView) page.findViewById(R.id.recycler)).getAdapter());
    startStub();
    menu(R.id.refresh);
    assertEquals(5, ((RecyclerView) page.findViewById(R.id.recycler)).getAdapter().getItemCount());
  }

  @Test
  public void aTrackWithoutATitleShowsAndSharesWhatItHas() throws Exception {
    // A one-track playlist for the remote tone, with empty text fields, is saved to the page's
    // playlist file before opening, so row 0 comes from it.
    Playlist saved = new Playlist.Builder(Audio543816.class.getName(), "Audio543816/playlist_0")
        .addTracks(new String[] {TONE}, new String[] {""}, new String[] {""}, new String[] {"file"}).build();
    new Playlist.PlaylistStore(saved).save(RuntimeEnvironment.getApplication(), "Audio543816_playlist.json");
    open();
    // Without a title, the row and the info dialog fall back to the no-title text, and sharing
    // gives only the URI.
    assertEquals(page.getString(R.string.track_has_no_title), rowTitle(0));
    contextMenu(0, R.string.audio_context_menu_share);
    assertEquals("Listening to " + TONE, sharedText());
    contextMenu(0, R.string.audio_context_menu_track_info);
    assertEquals(page.getString(R.string.track_has_no_title), text(ShadowDialog.getLatestDialog(), R.id.title_text));
  }
}

package com.mivorio.dev546104.app985278;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Page 26 as Android runs it, opened from the launcher, with the stub server as its feed and track host. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class Audio543826Test {
  private static final String TONE = "http://127.0.0.1:8765/tone.wav";
  private static final int DURATION = 200000;

  private StubServer stub;
  private DataSource asset;
  private ActivityController<Audio543826> controller;
  private Audio543826 page;

  @Before
  public void setUp() throws Exception {
    stub = new StubServer(new File("stubs/files"), StubServer.configuredPort());
    stub.start();
    ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
    try (AssetFileDescriptor fd = RuntimeEnvironment.getApplication().getAssets().openFd("Audio543826/playlist_6/tone.wav")) {
      asset = DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
    }
    ShadowMediaPlayer.addMediaInfo(asset, new ShadowMediaPlayer.MediaInfo(DURATION, 0));
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(TONE), new ShadowMediaPlayer.MediaInfo(DURATION, 0));
    AppRunner.bindServices();
  }

  @After
  public void tearDown() {
    if (controller != null) {
      controller.pause().stop().destroy();
    }
    AppRunner.stopServices();
    stub.stop();
  }

  /** Opens the page from the launcher, as its button does. */
  private void open() throws Exception {
    Launcher000 launcher = Robolectric.setupActivity(Launcher000.class);
    launcher.openPage("Audio543826");
    controller = Robolectric.buildActivity(Audio543826.class, shadowOf(launcher).getNextStartedActivity()).setup();
    page = controller.get();
    AppRunner.run();
  }

  private View row(int position) {
    RecyclerView list = page.findViewById(R.id.recycler);
    return list.findViewHolderForAdapterPosition(position).itemView;
  }

  private String text(int id) {
    return ((TextView) page.findViewById(id)).getText().toString();
  }

  private static String text(Dialog dialog, int id) {
    return ((TextView) dialog.findViewById(id)).getText().toString();
  }

  private void click(int id) throws Exception {
    page.findViewById(id).performClick();
    AppRunner.run();
  }

  private void menu(int id) throws Exception {
    shadowOf(page).clickMenuItem(id);
    AppRunner.run();
  }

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

  private Dialog trackInfo(int position) throws Exception {
    contextMenu(position, R.string.audio_context_menu_track_info);
    Dialog info = ShadowDialog.getLatestDialog();
    page.removeDialog(2);
    return info;
  }

  private String sharedText() {
    Intent send = shadowOf(page).getNextStartedActivity();
    assertEquals(Intent.ACTION_SEND, send.getAction());
    return send.getStringExtra(Intent.EXTRA_TEXT);
  }

  @Test
  public void listShowsTheTracksWithTheFeedsEpisodes() throws Exception {
    open();
    assertEquals(5, ((RecyclerView) page.findViewById(R.id.recycler)).getAdapter().getItemCount());
    assertEquals("Episode 2", ((TextView) row(4).findViewById(R.id.item_title)).getText().toString());
  }

  @Test
  public void tapOnARowPlaysIt() throws Exception {
    open();
    row(1).performClick();
    AppRunner.run();
    assertEquals("Remote tone", text(R.id.track_title));
    assertEquals("3:20", text(R.id.time_total));
    assertEquals(View.VISIBLE, page.findViewById(R.id.pause).getVisibility());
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
    shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 65000, true);
    assertEquals("1:05", text(R.id.time_current));
    AppRunner.settle();
    assertEquals(65000, AppRunner.service(AudioService.class).getPosition());

    click(R.id.pause);
    assertEquals(View.VISIBLE, page.findViewById(R.id.play).getVisibility());
    View time = page.findViewById(R.id.time_current);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(BlinkTask.INTERVAL_MILLIS));
    assertEquals(View.INVISIBLE, time.getVisibility());
    click(R.id.play);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(BlinkTask.INTERVAL_MILLIS * 3));
    assertEquals(View.VISIBLE, time.getVisibility());
  }

  @Test
  public void shuffleAndRepeatFromTheButtonsAndTheMenu() throws Exception {
    open();
    click(R.id.indicator_repeat);
    assertEquals(page.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
    assertEquals(R.drawable.ic_repeat_one_black_24dp,
        shadowOf(((ImageView) page.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
    click(R.id.indicator_shuffle);
    assertEquals(page.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
    AudioService service = AppRunner.service(AudioService.class);
    assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());

    menu(R.id.repeat_mode_all);
    menu(R.id.shuffle_mode_off);
    assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
    assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
  }

  @Test
  public void stopFromTheMenu() throws Exception {
    open();
    row(0).performClick();
    AppRunner.run();
    menu(R.id.stop);
    assertTrue(AppRunner.service(AudioService.class).isStopped());
    assertEquals(View.VISIBLE, page.findViewById(R.id.play).getVisibility());
  }

  @Test
  public void shareFromTheMenuAndFromARowsContextMenu() throws Exception {
    open();
    menu(R.id.share);
    assertEquals("Listening to Mivorio Audio", sharedText());
    row(1).performClick();
    AppRunner.run();
    menu(R.id.share);
    assertEquals("Listening to Remote tone " + TONE, sharedText());
    contextMenu(3, R.string.audio_context_menu_share);
    assertEquals("Listening to Episode 1 http://127.0.0.1:8765/episode1.wav", sharedText());
  }

  @Test
  public void refreshExpandsTheFeedAgain() throws Exception {
    stub.stop();
    open();
    assertNull(((RecyclerView) page.findViewById(R.id.recycler)).getAdapter());
    stub = new StubServer(new File("stubs/files"), StubServer.configuredPort());
    stub.start();
    menu(R.id.refresh);
    assertEquals(5, ((RecyclerView) page.findViewById(R.id.recycler)).getAdapter().getItemCount());
  }

  @Test
  public void trackInfoOfAnAssetARemoteFileAndALiveStream() throws Exception {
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
    assertEquals("Live tone" + sep + sep + "Stub tone", text(info, R.id.title_text));
    assertTrue(text(info, R.id.shoutcast_text).startsWith(page.getString(R.string.metadata_status_online)));
  }

  @Test
  public void ringtoneThroughTheWriteSettingsAndStoragePermissionSteps() throws Exception {
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    AppOpsManager appOps = (AppOpsManager) RuntimeEnvironment.getApplication().getSystemService(Context.APP_OPS_SERVICE);
    shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), "com.mivorio.dev546104.app985278",
        AppOpsManager.MODE_ERRORED);
    open();
    contextMenu(1, R.string.audio_context_menu_notification_sound);
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    AppRunner.settle();
    ShadowActivity.IntentForResult settings = shadowOf(page).getNextStartedActivityForResult();
    assertEquals(50, settings.requestCode);
    shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), "com.mivorio.dev546104.app985278",
        AppOpsManager.MODE_ALLOWED);
    shadowOf(page).receiveResult(settings.intent, Activity.RESULT_OK, null);
    ShadowActivity.PermissionsRequest request = shadowOf(page).getLastRequestedPermission();
    assertEquals(2, request.requestCode);
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
    page.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
        new int[] {PackageManager.PERMISSION_GRANTED});
    AppRunner.run();
    assertTrue(RingtoneManager.getActualDefaultRingtoneUri(page, RingtoneManager.TYPE_NOTIFICATION) != null);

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
    menu(R.id.goto_current_track);
    assertEquals(page.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void stateIsKeptAcrossARotation() throws Exception {
    open();
    row(1).performClick();
    AppRunner.run();
    contextMenu(0, R.string.audio_context_menu_track_info);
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
    shadowOf(page).clickMenuItem(android.R.id.home);
    assertEquals(Launcher000.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
  }
}

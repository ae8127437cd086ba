package com.mivorio.dev546104.app985278;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.os.Process;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;
import com.mivorio.dev546104.stubs.StubServer;
import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

/**
 * What the tests of the audio pages share: the stub server as the host of the pages' feeds and
 * tracks, a bundled and a remote tone the MediaPlayer can play, the page opened as Android (or the
 * launcher) opens it, and the user's taps, menus and dialogs on it.
 */
public abstract class AudioPageDriver<T extends Activity> {
  static final String TONE = "http://127.0.0.1:8765/tone.wav";

  private final Class<T> pageClass;
  private final boolean fromLauncher;
  private final String assetPath;
  private final int duration;
  final Application app = RuntimeEnvironment.getApplication();
  StubServer stub;
  DataSource asset;
  ActivityController<T> controller;
  T page;

  /**
   * @param fromLauncher whether open() opens the page through the launcher's button
   * @param assetPath the page's bundled tone, which plays for duration millis, as the remote one does
   */
  AudioPageDriver(Class<T> pageClass, boolean fromLauncher, String assetPath, int duration) {
    this.pageClass = pageClass;
    this.fromLauncher = fromLauncher;
    this.assetPath = assetPath;
    this.duration = duration;
  }

  @Before
  public void setUp() throws Exception {
    startStub();
    // Tasks run where they are started; their results arrive through the main thread.
    ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    // Robolectric names a file descriptor by its offset here, so the asset can be registered.
    DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
    try (AssetFileDescriptor fd = app.getAssets().openFd(assetPath)) {
      asset = DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
    }
    ShadowMediaPlayer.addMediaInfo(asset, new ShadowMediaPlayer.MediaInfo(duration, 0));
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(TONE), new ShadowMediaPlayer.MediaInfo(duration, 0));
    AppRunner.bindServices();
  }

  @After
  public void tearDown() {
    if (controller != null) {
      controller.pause().stop().destroy();
    }
    AppRunner.stopServices();
    // The cache's index outlives its service, as in an app process; the next test starts a new one.
    AudioCacheService.registerCache("audio_cache.dat", null);
    stub.stop();
  }

  void startStub() throws IOException {
    stub = new StubServer(new File("stubs/files"), StubServer.configuredPort());
    stub.start();
  }

  /** Each page's CacheSyncTask, run when the page binds the cache service. */
  @Test
  public void boundCacheServiceDropsADownloadWhoseFileIsGone() throws Exception {
    if (page == null) {
      open();
    }
    AudioCacheService cache = AppRunner.service(AudioCacheService.class);
    cache.setItemStatus(TONE, CacheItem.CacheState.DOWNLOADED);
    // Binding again, as the page does in onStart, brings the entry in line with the cache folder.
    controller.pause().stop().start().resume();
    AppRunner.run();
    assertEquals(CacheItem.CacheState.NONE, cache.getItem(TONE).state);
  }

  /** The same pass keeps a download whose file is there, off Wi-Fi as Robolectric runs. */
  @Test
  public void boundCacheServiceKeepsADownloadWhoseFileIsThere() throws Exception {
    if (page == null) {
      open();
    }
    AudioCacheService cache = AppRunner.service(AudioCacheService.class);
    assertTrue(cache.download(TONE, false, false, null));
    AppRunner.run();
    assertTrue(cache.isCached(TONE));
    controller.pause().stop().start().resume();
    AppRunner.run();
    assertTrue(cache.isCached(TONE));
    assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getItem(TONE).state);
  }

  /** Shuffle leaves the rows as they are: a tap on each still plays the track that it shows. */
  @Test
  public void withShuffleOnATapOnARowPlaysTheTrackItShows() throws Exception {
    if (page == null) {
      open();
    }
    int rows = ((RecyclerView) page.findViewById(R.id.recycler)).getAdapter().getItemCount();
    List<String> titles = new ArrayList<>();
    for (int i = 0; i < rows; i++) {
      titles.add(rowTitle(i));
    }
    click(R.id.indicator_shuffle);
    assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getShuffleMode());
    for (int i = 0; i < rows; i++) {
      assertEquals(titles.get(i), rowTitle(i));
      tap(i);
      assertEquals(titles.get(i), service().getCurrentItem().title);
    }
  }

  /** A page opened from a notification plays its first track, on its first start only. */
  @Test
  public void openedFromANotificationPlaysTheFirstTrackOnce() throws Exception {
    if (controller != null) {
      controller.pause().stop().destroy();
    }
    controller = Robolectric.buildActivity(pageClass,
        new Intent(app, pageClass).putExtra("fromNotification", true)).setup();
    page = controller.get();
    AppRunner.run();
    assertTrue(service().isPlaying());
    assertEquals(rowTitle(0), service().getCurrentItem().title);
    tap(1);
    controller.recreate();
    page = controller.get();
    AppRunner.run();
    assertEquals(rowTitle(1), service().getCurrentItem().title);
  }

  /** A rotation while the info of the bundled track is looked up looks it up again. */
  @Test
  public void rotationDuringTheTrackInfoLookupOfTheBundledTrackLooksItUpAgain() throws Exception {
    ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Maker");
    if (page == null) {
      open();
    }
    pick(0, R.string.audio_context_menu_track_info);
    // A page with a feed loads its list anew: Android shows the lookup's progress dialog again
    // before the list is there. Robolectric restores no managed dialog; the test shows it.
    controller.recreate();
    page = controller.get();
    page.showDialog(3);
    AppRunner.run();
    Dialog info = ShadowDialog.getLatestDialog();
    assertTrue(info instanceof AlertDialog && info.isShowing());
    assertEquals("Tone Maker", text(info, R.id.artist_text));
  }

  /** Opens the page, as the launcher's button does if it is opened from the launcher. */
  void open() throws Exception {
    Intent intent = null;
    if (fromLauncher) {
      Launcher000 launcher = Robolectric.setupActivity(Launcher000.class);
      launcher.openPage(pageClass.getSimpleName());
      intent = shadowOf(launcher).getNextStartedActivity();
    }
    controller = Robolectric.buildActivity(pageClass, intent).setup();
    page = controller.get();
    AppRunner.run();
  }

  AudioService service() {
    return AppRunner.service(AudioService.class);
  }

  View row(int position) {
    RecyclerView list = page.findViewById(R.id.recycler);
    return list.findViewHolderForAdapterPosition(position).itemView;
  }

  String rowTitle(int position) {
    return ((TextView) row(position).findViewById(R.id.item_title)).getText().toString();
  }

  String text(int id) {
    return ((TextView) page.findViewById(id)).getText().toString();
  }

  /** The text of a view of the dialog, or "" if it is hidden. */
  static String text(Dialog dialog, int id) {
    TextView view = dialog.findViewById(id);
    return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
  }

  void click(int id) throws Exception {
    page.findViewById(id).performClick();
    AppRunner.run();
  }

  void tap(int position) throws Exception {
    row(position).performClick();
    AppRunner.run();
  }

  void menu(int id) throws Exception {
    shadowOf(page).clickMenuItem(id);
    AppRunner.run();
  }

  void idle(long millis) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
  }

  /** Long-presses a row and picks an item of the context menu Android shows for it. */
  void contextMenu(int position, int title) throws Exception {
    pick(position, title);
    AppRunner.run();
  }

  /** Picks an item of a row's context menu and leaves what it queues waiting. */
  void pick(int position, int title) {
    row(position).performLongClick();
    android.app.AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
    ListAdapter items = menu.getListView().getAdapter();
    for (int i = 0; i < items.getCount(); i++) {
      if (((MenuItem) items.getItem(i)).getTitle().toString().equals(page.getString(title))) {
        shadowOf(menu).clickOnItem(i);
        return;
      }
    }
    fail("No context menu item " + page.getString(title));
  }

  /**
   * The track info dialog of a row, once its lookup has ended, removed once shown so that the next
   * one is prepared anew.
   */
  Dialog trackInfo(int position) throws Exception {
    contextMenu(position, R.string.audio_context_menu_track_info);
    AppRunner.settle();
    Dialog info = ShadowDialog.getLatestDialog();
    assertTrue(info instanceof AlertDialog && info.isShowing());
    // Robolectric prepares a managed dialog only when it creates it, Android on each showDialog.
    page.removeDialog(2);
    return info;
  }

  String sharedText() {
    Intent send = shadowOf(page).getNextStartedActivity();
    assertEquals(Intent.ACTION_SEND, send.getAction());
    return send.getStringExtra(Intent.EXTRA_TEXT);
  }

  /** What the user chose for this app on the settings screen "modify system settings". */
  void writeSettings(int mode) {
    shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE))
        .setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
  }
}

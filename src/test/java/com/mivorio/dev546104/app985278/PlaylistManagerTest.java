/*
 * Drives each per-page playlist manager as an intent service, with the stub server serving feed
 * and media files from stubs/files, and records what the managers broadcast locally. setUp starts
 * the server and registers one receiver for every broadcast kind under every page prefix. handle
 * runs one intent, drains the main looper so queued broadcasts arrive, and returns the last
 * segment of each action. The tests cover expanding a seeded playlist from its feed and saving it,
 * loading it back, missing, stale and truncated files, cancelling a queued load, and an
 * AudioService play that waits for its playlist.
 */
package com.mivorio.dev546104.app985278;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev546104.stubs.StubServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/** The playlist managers driven by their intents, with the stub server serving the feed. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Action and broadcast prefixes for the managers of pages 16 and 26; prefix(page) builds the
     * same form for any page.
     */
    private static final String P16 = "com.mivorio.dev546104.app985278.Audio543816.PlaylistManager.";
    private static final String P26 = "com.mivorio.dev546104.app985278.Audio543826.PlaylistManager.";
    /**
     * Extra keys share this one prefix for every manager, unlike actions and broadcasts, which
     * carry the page.
     */
    private static final String EXTRA = "com.mivorio.dev546104.app985278.PlaylistManager.extra.";
    /**
     * The file name that intent() derives for page 16: the Audio part of the prefix plus
     * _playlist.json.
     */
    private static final String FILE16 = "Audio543816_playlist.json";
    /**
     * PAGES, MANAGERS and SETTERS are parallel lists of eight: index m in each refers to the same
     * page, so the loops depend on their order matching.
     */
    private static final String[] PAGES = {"16", "17", "18", "20", "21", "22", "26", "27"};
    private static final List<Class<? extends android.app.IntentService>> MANAGERS = List.of(
            Audio543816_PlaylistManager.class, Audio543817_PlaylistManager.class, Audio543818_PlaylistManager.class,
            Audio543820_PlaylistManager.class, Audio543821_PlaylistManager.class, Audio543822_PlaylistManager.class,
            Audio543826_PlaylistManager.class, Audio543827_PlaylistManager.class);
    /**
     * The method that installs a playlist is named differently on some managers (setPlaylist on
     * 20, setLoadedPlaylist on 21), so each is held as a method reference and called through the
     * same Consumer.
     */
    private static final List<Consumer<Playlist>> SETTERS = List.of(Audio543816_PlaylistManager::setCurrentPlaylist,
            Audio543817_PlaylistManager::setCurrentPlaylist, Audio543818_PlaylistManager::setCurrentPlaylist,
            Audio543820_PlaylistManager::setPlaylist, Audio543821_PlaylistManager::setLoadedPlaylist,
            Audio543822_PlaylistManager::setCurrentPlaylist, Audio543826_PlaylistManager::setCurrentPlaylist,
            Audio543827_PlaylistManager::setCurrentPlaylist);

    /**
     * Every local broadcast the receiver gets, in delivery order; handle clears it before each
     * run.
     */
    private final List<Intent> received = new ArrayList<>();
    private Context context;
    private StubServer stub;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // Serves files from the stubs/files directory; tearDown stops it after every test.
        stub = new StubServer(new File("stubs/files"), StubServer.configuredPort());
        stub.start();
        IntentFilter filter = new IntentFilter();
        for (String page : PAGES) {
            String prefix = prefix(page);
            // Five broadcast kinds for each of the eight pages gives forty actions on one filter,
            // so a single receiver records every manager's replies.
            for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                    "PLAYLIST_SAVED", "ERROR"}) {
                filter.addAction(prefix + "broadcast." + b);
            }
        }
        // An intent that lists the default category matches a filter only if the filter lists it
        // too.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        stub.stop();
    }

    private static String prefix(String page) {
        // For page "16" this gives the same string as P16.
        return "com.mivorio.dev546104.app985278.Audio5438" + page + ".PlaylistManager.";
    }

    private Intent intent(String prefix, String action, Class<?> manager) {
        // The action is the prefix plus action.NAME, and the regex keeps only the Audio part of
        // the prefix: for P26 the FILENAME extra becomes Audio543826_playlist.json.
        return new Intent(prefix + "action." + action, null, context, manager)
                .putExtra(EXTRA + "FILENAME", prefix.replaceAll(".*(Audio[0-9]+).*", "$1") + "_playlist.json");
    }

    private int array(String name) {
        // Looks up an array resource by name so the last test can reach each page's arrays from
        // its page string; it returns 0 when no such array exists.
        return context.getResources().getIdentifier(name, "array", context.getPackageName());
    }

    private Intent expand(String prefix, Class<?> manager, int files, int titles, int descriptions, int types) {
        // An EXPAND intent carrying the four track arrays, with SAVE_AFTER_EXPANDING set, so a
        // successful run broadcasts PLAYLIST_EXPANDED and then PLAYLIST_SAVED.
        return intent(prefix, "EXPAND", manager).putExtra(EXTRA + "FILES_RES_ID", files)
                .putExtra(EXTRA + "TITLES_RES_ID", titles).putExtra(EXTRA + "DESCRIPTIONS_RES_ID", descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", types).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    private List<String> handle(Intent intent, Class<? extends android.app.IntentService> manager) {
        // Cleared first so the returned names, and received.get(0) in the callers, refer to this
        // run alone.
        received.clear();
        Robolectric.buildIntentService(manager, intent).create().handleIntent();
        // Local broadcasts are delivered through the main looper; without idling it, received
        // would still be empty here.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> names = new ArrayList<>();
        for (Intent i : received) {
            String a = i.getAction();
            // Keeps only the text after the last dot, so an action ending in
            // broadcast.PLAYLIST_SAVED becomes PLAYLIST_SAVED.
            names.add(a.substring(a.lastIndexOf('.') + 1));
        }
        return names;
    }

    private static Playlist seed(String id, String title) {
        // A playlist carrying only an id and a title, with no tracks; the EXPAND run fills it from
        // the page's arrays and feed.
        Playlist.Builder b = new Playlist.Builder(RuntimeEnvironment.getApplication());
        b.id = id;
        b.title = title;
        return b.build();
    }

    @Test
    public void expandFetchesTheFeedSavesAndALaterLoadReadsItBack() {
        // The manager's current playlist is static state that outlives a single intent; it is set
        // here, then read back after EXPAND.
        Audio543816_PlaylistManager.setCurrentPlaylist(seed("Audio543816", "Audio543816/playlist_0"));
        List<String> got = handle(expand(P16, Audio543816_PlaylistManager.class, R.array.Audio543816_track_files,
                R.array.Audio543816_track_titles, R.array.Audio543816_track_descriptions,
                R.array.Audio543816_track_types), Audio543816_PlaylistManager.class);

        assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), got);
        Playlist p = Audio543816_PlaylistManager.getCurrentPlaylist();
        assertEquals(5, p.size()); // asset, file and live kept; the feed gives two episodes
        // Index 3 is the first feed episode, right after the three tracks kept from the arrays,
        // and its URI points at the stub server.
        assertEquals("http://127.0.0.1:8765/episode1.wav", p.getUri(3));
        assertEquals("Episode 2", p.getItem(4).title);
        assertEquals("Stub Author", p.author);
        assertEquals("http://127.0.0.1:8765/cover.png", p.imageUrl);
        assertEquals(PlaylistStatus.SAVED, Audio543816_PlaylistManager.readStatus(RuntimeEnvironment.getApplication()));

        // With the held playlist cleared, the LOAD below has to rebuild it from the file that
        // EXPAND saved rather than reuse the one in memory.
        Audio543816_PlaylistManager.setCurrentPlaylist(null);
        assertEquals(List.of("PLAYLIST_LOADED"), handle(intent(P16, "LOAD", Audio543816_PlaylistManager.class),
                Audio543816_PlaylistManager.class));
        assertEquals("Episode 1", Audio543816_PlaylistManager.getCurrentPlaylist().getItem(3).title);
    }

    @Test
    public void loadReportsMissingAndStaleFiles() throws Exception {
        // Before any file for page 16 is written in this test, LOAD answers PLAYLIST_NOT_LOADED
        // with status NOT_FOUND.
        assertEquals(List.of("PLAYLIST_NOT_LOADED"), handle(intent(P16, "LOAD", Audio543816_PlaylistManager.class),
                Audio543816_PlaylistManager.class));
        assertEquals("NOT_FOUND", received.get(0).getStringExtra(EXTRA + "STATUS"));

        // Saves a valid file, then rewrites its savedAt to 25 hours before now (25 × 3600 × 1000 =
        // 90,000,000 ms), which the next LOAD reports as STALE.
        new Playlist.PlaylistStore(seed("Audio543816", "Audio543816/playlist_0")).save(context, FILE16);
        File file = context.getFileStreamPath(FILE16);
        JSONObject json = new JSONObject(new String(java.nio.file.Files.readAllBytes(file.toPath()), "UTF-8"));
        json.put("savedAt", System.currentTimeMillis() - 25 * 3600 * 1000L);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(json.toString().getBytes("UTF-8"));
        }
        assertEquals(List.of("PLAYLIST_NOT_LOADED"), handle(intent(P16, "LOAD", Audio543816_PlaylistManager.class),
                Audio543816_PlaylistManager.class));
        assertEquals("STALE", received.get(0).getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void cancelStopsTheNextLoad() throws Exception {
        new Playlist.PlaylistStore(seed("Audio543816", "Audio543816/playlist_0")).save(context, FILE16);
        // The controller is created with a LOAD, but a CANCEL reaches onStartCommand before
        // handleIntent runs that LOAD, so the queued load already sees the cancel.
        IntentServiceController<Audio543816_PlaylistManager> controller = Robolectric.buildIntentService(
                Audio543816_PlaylistManager.class, intent(P16, "LOAD", Audio543816_PlaylistManager.class)).create();
        controller.get().onStartCommand(intent(P16, "CANCEL", Audio543816_PlaylistManager.class), 0, 1);
        // Cleared after the CANCEL so that only broadcasts coming from the LOAD are counted.
        received.clear();
        controller.handleIntent();
        shadowOf(Looper.getMainLooper()).idle();

        // Exactly one reply comes back: an ERROR broadcast with status CANCELLED_LOADING, and no
        // PLAYLIST_LOADED.
        assertEquals(1, received.size());
        assertTrue(received.get(0).getAction().endsWith("ERROR"));
        assertEquals("CANCELLED_LOADING", received.get(0).getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void manager26ReportsAFinishedExpandAndLoad() {
        // Page 26 goes through the same expand, save and load cycle; five tracks after LOAD mean
        // the saved file also kept the two feed episodes.
        Audio543826_PlaylistManager.setCurrentPlaylist(seed("Audio543826", "Audio543826/playlist_6"));
        assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), handle(expand(P26,
                Audio543826_PlaylistManager.class, R.array.Audio543826_track_files, R.array.Audio543826_track_titles,
                R.array.Audio543826_track_descriptions, R.array.Audio543826_track_types),
                Audio543826_PlaylistManager.class));
        assertEquals(List.of("PLAYLIST_LOADED"), handle(intent(P26, "LOAD", Audio543826_PlaylistManager.class),
                Audio543826_PlaylistManager.class));
        assertEquals(5, Audio543826_PlaylistManager.getCurrentPlaylist().size());
    }

    @Test
    public void aSavedFileThatCannotBeReadEndsTheLoadAsAnError() throws Exception {
        // Each manager in turn meets a truncated JSON file under the name its own LOAD intent
        // carries.
        for (int m = 0; m < PAGES.length; m++) {
            String prefix = prefix(PAGES[m]);
            Intent load = intent(prefix, "LOAD", MANAGERS.get(m));
            try (FileOutputStream out = context.openFileOutput(load.getStringExtra(EXTRA + "FILENAME"), 0)) {
                out.write("{\"savedAt\": 1, \"tra".getBytes("UTF-8")); // cut short
            }
            // The page string is the assertion message, so a failure names the manager that broke.
            assertEquals(PAGES[m], List.of("PLAYLIST_NOT_LOADED"), handle(load, MANAGERS.get(m)));
            assertEquals(PAGES[m], "ERROR_LOADING", received.get(0).getStringExtra(EXTRA + "STATUS"));
            // The status is also stored in the shared preferences named after the prefix without
            // its trailing dot.
            assertEquals(PAGES[m], "ERROR_LOADING", context.getSharedPreferences(
                    prefix.substring(0, prefix.length() - 1), 0).getString("STATUS", null));
        }
    }

    @Test
    public void aPlayWaitingForItsPlaylistPlaysTheExpandedOne() {
        // One service instance takes all eight plays, each with its own start id m + 1.
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        for (int m = 0; m < PAGES.length; m++) {
            String page = "Audio5438" + PAGES[m];
            // The play carries the page's LOAD intent as a PendingIntent; request code m keeps the
            // eight pending intents distinct.
            Intent play = new Intent(service.getPlayAction(), null, context, AudioService.class)
                    .putExtra(AudioService.EXTRA_PLAYLIST_ID, page)
                    .putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT, PendingIntent.getService(context, m,
                            intent(prefix(PAGES[m]), "LOAD", MANAGERS.get(m)), PendingIntent.FLAG_IMMUTABLE));
            service.onStartCommand(play, 0, m + 1);
            // The playlist is installed only after the play is queued, so the play has to wait for
            // the result of this EXPAND.
            SETTERS.get(m).accept(seed(page, page + "/playlist"));
            // Only the expansion gives the playlist tracks, so the service's playlist can hold
            // tone.wav at index 0 only if it picked up this result.
            handle(expand(prefix(PAGES[m]), MANAGERS.get(m), array(page + "_track_files"),
                    array(page + "_track_titles"), array(page + "_track_descriptions"),
                    array(page + "_track_types")), MANAGERS.get(m));

            assertEquals(page, "tone.wav", service.getPlaylist().getUri(0)); // the seed has no tracks
        }
    }
}

/*
 * Checks Playlist and AudioItem without any service: how the cursor moves under each repeat mode,
 * how shuffling changes play order but not item indexes, which track arrays make a list
 * expandable, the round trip through a PlaylistStore file, and an AudioItem through a Parcel.
 * Every playlist here comes from three(), built from page 17's track arrays.
 */
package com.mivorio.dev546104.app985278;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Parcel;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The playlist's rules: moving the cursor, shuffling, expandability, the saved file, parcelling. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Page 17's arrays give three tracks: an asset at index 0, a cacheable track at 1 and a live
     * stream at 2, as the file test checks.
     */
    private Playlist three(Playlist.RepeatMode repeat) {
        Playlist.Builder b = new Playlist.Builder("id", "Audio543817/playlist_1")
                .addTracks(context, R.array.Audio543817_track_files, R.array.Audio543817_track_titles,
                        R.array.Audio543817_track_descriptions, R.array.Audio543817_track_types);
        b.repeatMode = repeat;
        return b.build();
    }

    @Test
    public void nextAndPreviousStopOrWrapAtTheEnds() {
        Playlist off = three(Playlist.RepeatMode.OFF);
        assertFalse(off.previous());
        assertTrue(off.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, off.getCurrentIndex());
        off.setCurrentIndex(2);
        // At the last index, OFF refuses to advance and the index stays at 2, whereas ALL_TRACKS
        // below wraps from 2 to 0 and back.
        assertFalse(off.next(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(2, off.getCurrentIndex());

        Playlist all = three(Playlist.RepeatMode.ALL_TRACKS);
        all.setCurrentIndex(2);
        assertTrue(all.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, all.getCurrentIndex());
        assertTrue(all.previous());
        assertEquals(2, all.getCurrentIndex());

        Playlist one = three(Playlist.RepeatMode.ONE_TRACK);
        one.setCurrentIndex(1);
        // ONE_TRACK repeats index 1 when the track ends, but a MANUAL next still moves on to 2.
        assertTrue(one.next(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(1, one.getCurrentIndex());
        assertTrue(one.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(2, one.getCurrentIndex());
    }

    @Test
    public void underShuffleNextReachesEveryTrackOnceAndTheIndexesStay() {
        Playlist p = three(Playlist.RepeatMode.ALL_TRACKS);
        Playlist same = three(Playlist.RepeatMode.ALL_TRACKS);
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        p.setCurrentIndex(1);
        AudioItem current = p.getCurrentItem();
        // A shuffle can land on the same order by chance, so it is retried up to 20 times before a
        // different order is required.
        for (int i = 0; i < 20 && p.hasSameOrder(same); i++) {
            p.shuffle();
        }
        assertFalse(p.hasSameOrder(same));
        assertEquals(current, p.getCurrentItem());
        // Shuffling changes only the play order: getItem(i) still returns the same track, by URI,
        // at each index.
        for (int i = 0; i < p.size(); i++) {
            assertEquals(same.getItem(i).uri, p.getItem(i).uri);
        }
        Set<Integer> reached = new HashSet<>();
        // Three MANUAL steps under ALL_TRACKS reach three distinct indexes and end back on the
        // starting item, so the shuffled order is one cycle over all tracks.
        for (int i = 0; i < p.size(); i++) {
            assertTrue(p.next(Playlist.AdvanceReason.MANUAL));
            reached.add(p.getCurrentIndex());
        }
        assertEquals(p.size(), reached.size());
        assertEquals(current, p.getCurrentItem());
        // isSameAs holds while hasSameOrder was false above, so the two compare different things.
        assertTrue(p.isSameAs(same));
    }

    @Test
    public void onlyAListWithAFeedIsExpandable() {
        // Page 16's arrays contain a feed entry and page 17's do not.
        assertTrue(Playlist.isExpandable(context, R.array.Audio543816_track_types, R.array.Audio543816_track_files));
        assertFalse(Playlist.isExpandable(context, R.array.Audio543817_track_types, R.array.Audio543817_track_files));
    }

    @Test
    public void theSavedFileGivesTheSamePlaylistBack() throws Exception {
        Playlist p = three(Playlist.RepeatMode.ALL_TRACKS);
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        p.setCurrentIndex(2);
        long before = System.currentTimeMillis();
        new Playlist.PlaylistStore(p).save(context, "t.json");

        Playlist.PlaylistStore store = new Playlist.PlaylistStore();
        store.load(context, "t.json");
        Playlist q = store.createPlaylist(context);
        // The store's timestamp is taken when saving, so it is no earlier than before.
        assertTrue(store.timestamp >= before);
        assertTrue(q.isSameAs(p) && q.hasSameOrder(p));
        assertEquals("Audio543817/playlist_1", q.folder);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, q.shuffleMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, q.repeatMode);
        assertEquals(2, q.getCurrentIndex());
        // The item types survive the file as well: an asset at 0, a live stream at the restored
        // cursor 2, and a cacheable, shareable track at 1.
        assertTrue(q.getItem(0).isAsset() && q.getCurrentItem().type.isLiveStream());
        assertTrue(q.getItem(1).isCacheable() && q.getItem(1).hasShareableUri());
    }

    @Test
    public void anAudioItemCrossesAParcel() {
        AudioItem item = three(Playlist.RepeatMode.OFF).getItem(1);
        item.artist = "Artist";
        item.year = "2020";
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(item, 0);
        parcel.setDataPosition(0);
        AudioItem copy = parcel.readParcelable(AudioItem.class.getClassLoader());
        // The copy is a new instance with the same content and the added artist and year, and
        // areSame still tells it apart from an empty item.
        assertNotSame(item, copy);
        assertTrue(AudioItem.areSame(item, copy));
        assertEquals("Artist", copy.artist);
        assertEquals("2020", copy.year);
        assertFalse(AudioItem.areSame(item, AudioItem.empty()));
    }
}

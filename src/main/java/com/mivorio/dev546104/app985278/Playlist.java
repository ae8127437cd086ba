package com.mivorio.dev546104.app985278;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of one page with a cursor and the user's shuffle and repeat modes. Built from the
 * page's four resource arrays by a Builder; a podcast feed among them makes the list expandable:
 * the playlist manager's Builder then fetches the feed and puts its episodes in its place.
 * PlaylistStore keeps a playlist as JSON in the app's internal files.
 */
public class Playlist {

    private static final String TAG = "Playlist";

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum PlaylistSource { AUTOMATIC }

    /** MANUAL for the user's prev/next; TRACK_ENDED when the player finished a track. */
    public enum AdvanceReason { MANUAL, TRACK_ENDED }

    /** Identity of the list: the owning page's class name. */
    public String id;
    /** Name key of the list, such as "Audio543816/playlist_0"; it is also the asset folder. */
    public String title;
    /** Assets are opened as folder + "/" + uri; null or empty means the assets root. */
    public String folder;
    // Channel fields of an expanded feed.
    public String description;
    public String imageUrl;
    public String author;
    public String link;
    public PlaylistSource source;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items;
    /** The indexes of the tracks in the order next() and previous() take under SHUFFLE. */
    private final List<Integer> shuffleOrder = new ArrayList<Integer>();
    private int currentIndex = -1;

    private Playlist(Builder b) {
        id = b.id;
        title = b.title;
        folder = b.title;
        description = b.description;
        imageUrl = b.imageUrl;
        author = b.author;
        link = b.link;
        source = b.source;
        if (b.shuffleMode != null) {
            shuffleMode = b.shuffleMode;
        }
        if (b.repeatMode != null) {
            repeatMode = b.repeatMode;
        }
        items = new ArrayList<AudioItem>(b.items);
        for (int i = 0; i < items.size(); i++) {
            shuffleOrder.add(i);
        }
    }

    /** True when one of the tracks is a feed, so the list is expanded by the playlist manager. */
    public static boolean isExpandable(Context context, int trackTypesRes, int filesRes) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(trackTypesRes);
        int n = Math.min(types.length, res.getStringArray(filesRes).length);
        for (int i = 0; i < n; i++) {
            if (AudioItem.TrackType.parse(types[i]) == AudioItem.TrackType.FEED) {
                return true;
            }
        }
        return false;
    }

    /** Called by the pages before comparing playlists; tells whether debug logging is on. */
    public static boolean isLoggingEnabled() {
        return Log.isLoggable(TAG, Log.DEBUG);
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** Null when the index is out of range. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** -1 when no track is selected. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        return index != -1 && index == currentIndex;
    }

    /** The uri of the item at index, the key of its cache entry; null when out of range. */
    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item == null ? null : item.uri;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; uri != null && i < items.size(); i++) {
            if (uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Makes a new random order for next() and previous() under SHUFFLE. The tracks keep their
     * indexes, so the current track stays current.
     */
    public void shuffle() {
        Collections.shuffle(shuffleOrder);
    }

    /** Where the track at index stands in the order that next() and previous() follow; -1 if none. */
    private int position(int index) {
        return shuffleMode == ShuffleMode.SHUFFLE ? shuffleOrder.indexOf(index) : index;
    }

    /** The index of the track at a position of that order. */
    private int trackAt(int position) {
        return shuffleMode == ShuffleMode.SHUFFLE ? shuffleOrder.get(position) : position;
    }

    /**
     * Steps forward, in the shuffle order under SHUFFLE. A track that ended is played again under
     * ONE_TRACK; past the last track the cursor wraps to the first under ALL_TRACKS and otherwise
     * stays. Returns false when it stays.
     */
    public boolean next(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        if (repeatMode == RepeatMode.ONE_TRACK && reason != AdvanceReason.MANUAL && currentIndex != -1) {
            return true;
        }
        int position = position(currentIndex);
        if (position < items.size() - 1) {
            currentIndex = trackAt(position + 1);
            return true;
        }
        if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = trackAt(0);
            return true;
        }
        return false;
    }

    /**
     * Steps back, in the shuffle order under SHUFFLE; before the first track it wraps to the last
     * under ALL_TRACKS, else stays.
     */
    public boolean previous() {
        int position = position(currentIndex);
        if (position > 0) {
            currentIndex = trackAt(position - 1);
            return true;
        }
        if (repeatMode == RepeatMode.ALL_TRACKS && !items.isEmpty()) {
            currentIndex = trackAt(items.size() - 1);
            return true;
        }
        return false;
    }

    /** The same list: same id and name, whichever way it was built. False for null. */
    public boolean isSameAs(Playlist other) {
        return other != null && equal(id, other.id) && equal(title, other.title);
    }

    /** The very same object. */
    public boolean isIdentical(Object other) {
        return this == other;
    }

    /** The same tracks in the same order, with the same shuffle order. */
    public boolean hasSameOrder(Playlist other) {
        if (other == this) {
            return true;
        }
        if (other == null || other.items.size() != items.size()
                || !other.shuffleOrder.equals(shuffleOrder)) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!equal(items.get(i).uri, other.items.get(i).uri)) {
                return false;
            }
        }
        return true;
    }

    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    private static String at(String[] a, int i) {
        return a != null && i < a.length ? a[i] : null;
    }

    /**
     * Builds a playlist. addTracks with a feed among the tracks fetches the feed (RSS 2.0) and
     * adds its episodes in the feed's place; it runs on the manager's worker thread, and cancel()
     * from another thread stops it. build() gives null when a feed could not be read.
     */
    public static class Builder {
        private static final int PENDING = 0, RUNNING = 1, DONE = 2, CANCELLED = 3;
        private static final int TIMEOUT_MILLIS = 15000;

        public String id;
        public String title;
        public String description;
        public String imageUrl;
        public String author;
        public String link;
        public PlaylistSource source;
        public ShuffleMode shuffleMode;
        public RepeatMode repeatMode;

        private final List<AudioItem> items = new ArrayList<AudioItem>();
        private volatile int state = PENDING;
        private volatile boolean failed;

        public Builder(Context context) {
        }

        public Builder(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /** Adds the tracks of the four parallel resource arrays. */
        public Builder addTracks(Context context, int filesRes, int titlesRes, int descriptionsRes,
                int trackTypesRes) {
            Resources res = context.getResources();
            return addTracks(res.getStringArray(filesRes), res.getStringArray(titlesRes),
                    res.getStringArray(descriptionsRes), res.getStringArray(trackTypesRes));
        }

        public Builder addTracks(String[] files, String[] titles, String[] descriptions,
                String[] trackTypes) {
            if (state == CANCELLED) {
                return this;
            }
            state = RUNNING;
            for (int i = 0; i < files.length && state != CANCELLED && !failed; i++) {
                AudioItem.TrackType type = AudioItem.TrackType.parse(at(trackTypes, i));
                if (type == AudioItem.TrackType.FEED) {
                    try {
                        readFeed(files[i]);
                    } catch (IOException | XmlPullParserException e) {
                        if (state != CANCELLED) {
                            Log.w(TAG, "feed " + files[i] + ": " + e);
                            failed = true;
                        }
                    }
                } else {
                    items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), type));
                }
            }
            if (state == RUNNING) {
                state = DONE;
            }
            return this;
        }

        public Playlist build() {
            if (failed) {
                return null;
            }
            if (state != CANCELLED) {
                state = DONE;
            }
            return new Playlist(this);
        }

        public void cancel() {
            state = CANCELLED;
        }

        public boolean isCancelled() {
            return state == CANCELLED;
        }

        /** Made, but no tracks added yet. */
        public boolean isPending() {
            return state == PENDING;
        }

        /** Adding tracks, that is fetching feeds. */
        public boolean isRunning() {
            return state == RUNNING;
        }

        private void readFeed(String url) throws IOException, XmlPullParserException {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode());
                }
                InputStream in = connection.getInputStream();
                XmlPullParser parser = Xml.newPullParser();
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                parser.setInput(in, null);
                parseFeed(parser);
            } finally {
                connection.disconnect();
            }
        }

        /** Reads the channel fields and, per item with an enclosure, one remote track. */
        private void parseFeed(XmlPullParser parser) throws IOException, XmlPullParserException {
            List<AudioItem> episodes = new ArrayList<AudioItem>();
            AudioItem episode = null;
            boolean inImage = false;
            String channelAuthor = null, editor = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT;
                    event = parser.next()) {
                if (state == CANCELLED) {
                    return;
                }
                String name = parser.getName();
                if (event == XmlPullParser.END_TAG) {
                    if ("item".equals(name) && episode != null) {
                        if (episode.uri != null) {
                            episodes.add(episode);
                        }
                        episode = null;
                    } else if ("image".equals(name)) {
                        inImage = false;
                    }
                    continue;
                }
                if (event != XmlPullParser.START_TAG) {
                    continue;
                }
                if ("item".equals(name)) {
                    episode = new AudioItem(null, null, null, AudioItem.TrackType.FILE);
                } else if (episode != null) {
                    if ("enclosure".equals(name)) {
                        episode.uri = parser.getAttributeValue(null, "url");
                    } else if ("title".equals(name)) {
                        episode.title = parser.nextText().trim();
                    } else if ("description".equals(name)) {
                        episode.description = parser.nextText().trim();
                    }
                } else if ("image".equals(name)) {
                    inImage = true;
                } else if (inImage && "url".equals(name)) {
                    imageUrl = parser.nextText().trim();
                } else if ("itunes:image".equals(name) && imageUrl == null) {
                    imageUrl = parser.getAttributeValue(null, "href");
                } else if (!inImage && "link".equals(name)) {
                    link = parser.nextText().trim();
                } else if ("description".equals(name)) {
                    description = parser.nextText().trim();
                } else if ("itunes:author".equals(name)) {
                    channelAuthor = parser.nextText().trim();
                } else if ("managingEditor".equals(name)) {
                    editor = parser.nextText().trim();
                }
            }
            if (channelAuthor != null || editor != null) {
                author = channelAuthor != null ? channelAuthor : editor;
            }
            items.addAll(episodes);
        }
    }

    /**
     * Saves and loads a playlist as JSON in the app's internal files, with the time it was saved.
     * The manager cancels a load or save by setting state to CANCELLED from another thread; a
     * cancelled or failed load returns normally and isCancelled() or isFailed() tells which.
     */
    public static class PlaylistStore {
        public enum StoreState { IDLE, LOADING, SAVING, DONE, FAILED, CANCELLED }

        public volatile StoreState state = StoreState.IDLE;
        /** When the playlist was saved, in milliseconds since the epoch. */
        public long timestamp;

        private Playlist playlist;
        private JSONObject json;

        public PlaylistStore() {
        }

        public PlaylistStore(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Reads the file; a missing one throws FileNotFoundException. */
        public void load(Context context, String filename) throws IOException {
            if (state == StoreState.CANCELLED) {
                return;
            }
            state = StoreState.LOADING;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            InputStream in = context.openFileInput(filename);
            try {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    if (state == StoreState.CANCELLED) {
                        return;
                    }
                    bytes.write(buffer, 0, n);
                }
            } catch (IOException e) {
                state = StoreState.FAILED;
                throw e;
            } finally {
                in.close();
            }
            try {
                JSONObject o = new JSONObject(bytes.toString("UTF-8"));
                timestamp = o.getLong("savedAt");
                json = o;
            } catch (JSONException e) {
                Log.w(TAG, filename + ": " + e);
                state = StoreState.FAILED;
                return;
            }
            if (state == StoreState.LOADING) {
                state = StoreState.DONE;
            }
        }

        /** The playlist read by load(), or null if nothing was loaded. */
        public Playlist createPlaylist(Context context) {
            if (json == null) {
                return null;
            }
            try {
                Builder b = new Builder(json.optString("id", null), json.optString("title", null));
                b.description = json.optString("description", null);
                b.imageUrl = json.optString("imageUrl", null);
                b.author = json.optString("author", null);
                b.link = json.optString("link", null);
                String source = json.optString("source", null);
                b.source = source == null ? null : PlaylistSource.valueOf(source);
                b.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                b.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject t = tracks.getJSONObject(i);
                    AudioItem item = new AudioItem(t.getString("uri"), t.optString("title", null),
                            t.optString("description", null),
                            AudioItem.TrackType.valueOf(t.getString("type")));
                    item.artist = t.optString("artist", null);
                    item.album = t.optString("album", null);
                    item.year = t.optString("year", null);
                    b.items.add(item);
                }
                playlist = new Playlist(b);
                playlist.folder = json.optString("folder", null);
                playlist.setCurrentIndex(json.optInt("currentIndex", -1));
                return playlist;
            } catch (JSONException | IllegalArgumentException e) {
                Log.w(TAG, "saved playlist: " + e);
                state = StoreState.FAILED;
                return null;
            }
        }

        /** Writes the playlist given to the constructor, stamped with the current time. */
        public void save(Context context, String filename) throws IOException {
            state = StoreState.SAVING;
            String text;
            try {
                timestamp = System.currentTimeMillis();
                JSONObject o = new JSONObject();
                o.put("savedAt", timestamp);
                o.put("id", playlist.id);
                o.put("title", playlist.title);
                o.put("folder", playlist.folder);
                o.put("description", playlist.description);
                o.put("imageUrl", playlist.imageUrl);
                o.put("author", playlist.author);
                o.put("link", playlist.link);
                o.put("source", playlist.source == null ? null : playlist.source.name());
                o.put("shuffleMode", playlist.shuffleMode.name());
                o.put("repeatMode", playlist.repeatMode.name());
                o.put("currentIndex", playlist.currentIndex);
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    JSONObject t = new JSONObject();
                    t.put("uri", item.uri);
                    t.put("title", item.title);
                    t.put("description", item.description);
                    t.put("artist", item.artist);
                    t.put("album", item.album);
                    t.put("year", item.year);
                    t.put("type", item.type.name());
                    tracks.put(t);
                }
                o.put("tracks", tracks);
                text = o.toString();
            } catch (JSONException e) {
                state = StoreState.FAILED;
                throw new IOException(e);
            }
            FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
            try {
                out.write(text.getBytes("UTF-8"));
            } catch (IOException e) {
                state = StoreState.FAILED;
                throw e;
            } finally {
                out.close();
            }
            state = StoreState.DONE;
        }

        public boolean isLoading() {
            return state == StoreState.LOADING;
        }

        public boolean isSaving() {
            return state == StoreState.SAVING;
        }

        public boolean isCancelled() {
            return state == StoreState.CANCELLED;
        }

        public boolean isFailed() {
            return state == StoreState.FAILED;
        }
    }
}

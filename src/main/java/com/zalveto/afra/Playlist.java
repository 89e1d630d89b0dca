/*
 * Holds one screen's playlist in memory and moves its current index through a play order governed
 * by the repeat mode. That order is either the identity order or a stored shuffle permutation.
 * Builder turns four parallel track arrays into a playlist, optionally replacing feed entries with
 * their downloaded episodes, and another thread can cancel it through its volatile state.
 * PlaylistFile carries the JSON form between disk and Playlist. load reads it and the
 * Playlist(PlaylistFile, Context) constructor parses it, while toJson and write go the other way.
 */
package com.zalveto.afra;

import android.content.Context;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * The tracks of one audio screen, with the current track, the play order and the modes that move
 * through it.
 */
public class Playlist {
    private static final String TAG = "Playlist";

    public enum ShuffleMode {SEQUENTIAL, SHUFFLE}

    public enum RepeatMode {OFF, ONE_TRACK, ALL_TRACKS}

    public enum UpdateMode {AUTOMATIC, MANUAL}

    /** Why the playlist moves on: a user's request, or the end of the current track. */
    public enum AdvanceReason {MANUAL, TRACK_ENDED}

    public String name;
    public String id;
    public String path;
    public String folder;
    public String title;
    public String description;
    public String artwork;
    public String author;
    public String category;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public UpdateMode updateMode = UpdateMode.AUTOMATIC;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public long timestamp;
    public ArrayList<AudioItem> items = new ArrayList<AudioItem>();
    /**
     * Permutation of item indexes used in SHUFFLE mode. It may be null or out of date, in which
     * case playOrder rebuilds it.
     */
    public ArrayList<Integer> shuffleOrder;
    public AudioService.State playerState = AudioService.State.Stopped;
    /**
     * Is -1 when there is no current track. setCurrentIndex accepts any value, so getItem checks
     * it with isValidIndex.
     */
    private int currentIndex = -1;

    private Playlist() {
    }

    /**
     * The playlist that file holds once it has loaded.
     */
    public Playlist(PlaylistFile file, Context context) throws IOException {
        // load or PlaylistFile(Playlist) must already have set file.json. A missing required key
        // raises JSONException and an unknown enum name raises IllegalArgumentException from
        // valueOf; both surface as IOException.
        try {
            final JSONObject json = file.json;
            // The null fallback restores fields that toJson left out: put drops a key whose value
            // is null.
            id = json.optString("id", null);
            name = json.optString("name", null);
            path = json.optString("path", null);
            folder = json.optString("folder", null);
            title = json.optString("title", null);
            description = json.optString("description", null);
            artwork = json.optString("artwork", null);
            author = json.optString("author", null);
            category = json.optString("category", null);
            shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            updateMode = UpdateMode.valueOf(json.getString("updateMode"));
            timestamp = file.timestamp;
            final JSONArray array = json.getJSONArray("items");
            for (int i = 0; i < array.length(); i++) {
                final JSONObject o = array.getJSONObject(i);
                final AudioItem item = new AudioItem(o.optString("uri", null), o.optString("title", null),
                        o.optString("description", null), AudioItem.Type.valueOf(o.getString("type")));
                item.album = o.optString("album", null);
                item.artist = o.optString("artist", null);
                item.composer = o.optString("composer", null);
                items.add(item);
            }
            // The stored order is taken as it is. If its length no longer matches items, playOrder
            // replaces it.
            final JSONArray order = json.optJSONArray("shuffleOrder");
            if (order != null) {
                shuffleOrder = new ArrayList<Integer>();
                for (int i = 0; i < order.length(); i++) {
                    shuffleOrder.add(order.getInt(i));
                }
            }
            // Defaults to -1 for an empty list and to the first track otherwise.
            currentIndex = json.optInt("currentIndex", items.isEmpty() ? -1 : 0);
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException("Unreadable playlist", e);
        }
    }

    /**
     * Playlists are held whole in memory once built or loaded, so nothing is left to load.
     */
    public static void ensureLoaded() {
    }

    /**
     * True when the shipped track types hold a feed, which the playlist manager expands.
     */
    public static boolean isExpandable(Context context) {
        for (String type : context.getResources().getStringArray(R.array.Audio465437_track_types)) {
            if (AudioItem.Type.FEED.name().equals(type)) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items == null ? 0 : items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    public AudioItem getItem(int index) {
        // An index out of range, including -1, gives null instead of throwing.
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getItemUri(int index) {
        final AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isSameAs(Playlist other) {
        // Playlists without an id never match, not even each other.
        return other != null && id != null && id.equals(other.id);
    }

    /**
     * Makes a new random play order over all items.
     */
    public void shuffle() {
        shuffleOrder = new ArrayList<Integer>();
        for (int i = 0; i < size(); i++) {
            shuffleOrder.add(i);
        }
        // Uses the default randomness of Collections.shuffle, so each call gives a fresh ordering
        // of 0 to size-1.
        Collections.shuffle(shuffleOrder);
    }

    private List<Integer> playOrder() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            // Rebuilt when the permutation is missing or its length differs from the current item
            // count.
            if (shuffleOrder == null || shuffleOrder.size() != size()) {
                shuffle();
            }
            return shuffleOrder;
        }
        // In sequential mode the order is the identity list, rebuilt on each call so it always
        // matches the current size.
        final List<Integer> order = new ArrayList<Integer>();
        for (int i = 0; i < size(); i++) {
            order.add(i);
        }
        return order;
    }

    /**
     * Moves to the next track in play order. A track that ends in ONE_TRACK mode is replayed;
     * past the last track, ALL_TRACKS wraps to the first and the other modes stop. Returns false
     * when there is no track to move to.
     */
    public boolean next(AdvanceReason reason) {
        if (size() == 0) {
            return false;
        }
        // Only a track that ended repeats in ONE_TRACK; a manual next still advances.
        if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        final List<Integer> order = playOrder();
        // A current index not found in the order makes indexOf return -1, so position 0 starts at
        // the first track. Example: with order [2, 0, 1] and current 0, position is 2 and current
        // becomes 1. With current 1, position is 3: ALL_TRACKS wraps to track 2, and the other
        // modes return false with the index unchanged.
        int position = order.indexOf(currentIndex) + 1;
        if (position >= order.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = 0;
        }
        currentIndex = order.get(position);
        return true;
    }

    /**
     * Moves to the previous track in play order; before the first, ALL_TRACKS wraps to the last
     * and the other modes stay.
     */
    public boolean previous() {
        if (size() == 0) {
            return false;
        }
        final List<Integer> order = playOrder();
        // Example: with order [2, 0, 1] and current 2, position is -1, so ALL_TRACKS wraps to the
        // last position and makes 1 current. A current index missing from the order gives -2 and
        // is handled the same way.
        int position = order.indexOf(currentIndex) - 1;
        if (position < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = order.size() - 1;
        }
        currentIndex = order.get(position);
        return true;
    }

    /**
     * Writes the fields that the constructor reads back. Null strings are dropped by put, and the
     * current index and shuffle order are kept so a reload resumes at the same place in the same
     * order.
     */
    JSONObject toJson() throws JSONException {
        final JSONObject json = new JSONObject();
        json.put("id", id).put("name", name).put("path", path).put("folder", folder).put("title", title)
                .put("description", description).put("artwork", artwork).put("author", author)
                .put("category", category).put("shuffleMode", shuffleMode.name())
                .put("repeatMode", repeatMode.name()).put("updateMode", updateMode.name())
                .put("currentIndex", currentIndex);
        final JSONArray array = new JSONArray();
        for (AudioItem item : items) {
            array.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                    .put("description", item.description).put("album", item.album).put("artist", item.artist)
                    .put("composer", item.composer).put("type", item.type.name()));
        }
        json.put("items", array);
        if (shuffleOrder != null) {
            json.put("shuffleOrder", new JSONArray(shuffleOrder));
        }
        return json;
    }

    /**
     * Builds a playlist from the four track arrays: files, titles, descriptions and types.
     */
    public static class Builder {
        public enum Source {LOCAL, REMOTE}

        public enum State {CREATED, BUILDING, COMPLETE, CANCELLED}

        public String id;
        public String title;
        public Source source = Source.LOCAL;
        public UpdateMode updateMode = UpdateMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String activityClassName;
        public String description;
        public String artwork;
        public String author;
        public String category;
        /**
         * Volatile so that a cancel from another thread is seen by the loops in addTracks and
         * addEpisodes, which check it on every pass.
         */
        public volatile State state = State.CREATED;
        /**
         * Collected tracks. build copies them, so later additions here don't reach a playlist that
         * is already built.
         */
        private final ArrayList<AudioItem> items = new ArrayList<AudioItem>();

        public Builder(Context context) {
        }

        public Builder(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * Adds the entries as given, feeds included.
         */
        public Builder setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // files sets the count. Shorter titles or descriptions give empty strings, and a
            // missing type gives an empty name that valueOf rejects with IllegalArgumentException.
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(files[i], entry(titles, i), entry(descriptions, i),
                        AudioItem.Type.valueOf(entry(types, i))));
            }
            return this;
        }

        /**
         * Adds the entries as setTracks does, but each feed entry is replaced by its episodes. A
         * feed that can't be fetched or read adds nothing.
         */
        public Builder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            state = State.BUILDING;
            // Stops taking entries once cancelled; entries already added stay.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                final AudioItem.Type type = AudioItem.Type.valueOf(entry(types, i));
                if (type == AudioItem.Type.FEED) {
                    // Blocks on the network, so addTracks must run off the main thread when the
                    // entries hold feeds.
                    addEpisodes(files[i]);
                } else {
                    items.add(new AudioItem(files[i], entry(titles, i), entry(descriptions, i), type));
                }
            }
            return this;
        }

        private static String entry(String[] array, int index) {
            return array != null && index < array.length ? array[index] : "";
        }

        /**
         * Fetches the feed, parses it as XML, and adds one remote file per item that has an
         * enclosure, using that enclosure's url attribute. Items without an enclosure are skipped.
         */
        private void addEpisodes(String feedUri) {
            try {
                final HttpURLConnection connection = (HttpURLConnection) new URL(feedUri).openConnection();
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(10000);
                final Document document;
                try (InputStream in = connection.getInputStream()) {
                    // The whole document is parsed before any episode is added. The connection is
                    // closed whether or not parsing succeeds.
                    document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
                } finally {
                    connection.disconnect();
                }
                final NodeList episodes = document.getElementsByTagName("item");
                // Episodes are gathered apart and added together, so a failure inside the loop
                // adds none of them. A cancel ends the loop early, and the episodes found so far
                // are still added.
                final ArrayList<AudioItem> found = new ArrayList<AudioItem>();
                for (int i = 0; i < episodes.getLength() && !isCancelled(); i++) {
                    final Element episode = (Element) episodes.item(i);
                    final NodeList enclosures = episode.getElementsByTagName("enclosure");
                    if (enclosures.getLength() > 0) {
                        // getAttribute gives an empty string when url is absent, and that empty
                        // uri is still added.
                        final String uri = ((Element) enclosures.item(0)).getAttribute("url");
                        found.add(new AudioItem(uri, text(episode, "title"), text(episode, "description"),
                                AudioItem.Type.REMOTE_FILE));
                    }
                }
                items.addAll(found);
            } catch (Exception e) {
                Log.w(TAG, "Unable to expand feed " + feedUri, e);
            }
        }

        private static String text(Element parent, String tag) {
            // getElementsByTagName searches all descendants, so the first match in document order
            // is used, trimmed. No match gives an empty string.
            final NodeList nodes = parent.getElementsByTagName(tag);
            return nodes.getLength() > 0 ? nodes.item(0).getTextContent().trim() : "";
        }

        public Playlist build() {
            final Playlist playlist = new Playlist();
            playlist.id = id;
            // The title doubles as the name.
            playlist.name = title;
            playlist.title = title;
            playlist.description = description;
            playlist.artwork = artwork;
            playlist.author = author;
            playlist.category = category;
            playlist.updateMode = updateMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.timestamp = System.currentTimeMillis();
            playlist.items = new ArrayList<AudioItem>(items);
            // Starts at the first track, or at -1 when nothing was added.
            playlist.currentIndex = items.isEmpty() ? -1 : 0;
            // A shuffled playlist gets its permutation now, so shuffleOrder matches items from the
            // start.
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            // A cancelled builder still returns a playlist but stays CANCELLED, so callers check
            // isCancelled before using it.
            if (!isCancelled()) {
                state = State.COMPLETE;
            }
            return playlist;
        }

        public void cancel() {
            state = State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }
    }

    /**
     * A playlist as it is stored in the app's files: JSON with the time it was written.
     */
    public static class PlaylistFile {
        public enum State {CREATED, LOADING, SAVING, COMPLETE, ERROR, CANCELLED}

        public volatile State state = State.CREATED;
        public long timestamp;
        /**
         * The stored playlist object. It is set by the constructor below or by load, and read by
         * Playlist(PlaylistFile, Context).
         */
        JSONObject json;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            try {
                json = playlist.toJson();
            } catch (JSONException e) {
                // Rethrown unchecked, so the constructor declares no exception.
                throw new IllegalArgumentException(e);
            }
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public void write(DataOutputStream out) throws IOException {
            // The timestamp records the time of writing, not the time the playlist was built.
            timestamp = System.currentTimeMillis();
            try {
                // The file is one JSON object holding the timestamp and the playlist, encoded as
                // UTF-8. The stream is neither flushed nor closed here, so the caller owns it.
                final JSONObject file = new JSONObject().put("timestamp", timestamp).put("playlist", json);
                out.write(file.toString().getBytes("UTF-8"));
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }

        /**
         * Reads the file; FileNotFoundException when it is absent, IOException when it can't be
         * read or parsed.
         */
        public void load(Context context, String name) throws FileNotFoundException, IOException {
            state = State.LOADING;
            final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = context.openFileInput(name)) {
                final byte[] buffer = new byte[8192];
                int n;
                // Checked once per 8 KB chunk, so a cancel stops a long read early.
                while ((n = in.read(buffer)) > 0 && !isCancelled()) {
                    bytes.write(buffer, 0, n);
                }
            }
            // A cancelled load returns quietly with state CANCELLED and json unchanged.
            if (isCancelled()) {
                return;
            }
            try {
                // The whole file is decoded as UTF-8 at once, matching write.
                final JSONObject file = new JSONObject(bytes.toString("UTF-8"));
                timestamp = file.getLong("timestamp");
                json = file.getJSONObject("playlist");
                state = State.COMPLETE;
            } catch (JSONException e) {
                // A parse failure marks the file ERROR before throwing. A read failure above
                // propagates and leaves the state at LOADING.
                state = State.ERROR;
                throw new IOException("Unreadable playlist file " + name, e);
            }
        }
    }
}

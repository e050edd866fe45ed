/*
 * Holds an ordered list of AudioItems with a current index. It moves through the list in list
 * order or in a shuffled order kept in order, and the repeat mode decides what happens at either
 * end. PlaylistBuilder makes fixed playlists from resource arrays and skips podcast entries.
 * PlaylistExpander builds one on the caller's thread, fetching each podcast RSS feed over HTTP.
 * PlaylistFile saves and loads a playlist as JSON in the app's private files, including its index
 * and shuffled order, and both loaders share Job's state, in which CANCELLED sticks once set.
 */
package com.mivorio.dev781143.app1024885;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Xml;

import com.mivorio.dev781143.app1024885.AudioItem.Source;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/**
 * A screen's track list with its current index, play order and modes.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum LoadPolicy { AUTOMATIC }

    /** COMPLETED: the track ended by itself, so ONE_TRACK repeats it. */
    public enum AdvanceReason { MANUAL, COMPLETED }

    /**
     * Shared by every playlist and created on first use by prepare(); shuffle() calls prepare()
     * itself.
     */
    private static Random random;

    public String id;
    public String title;
    public String folder;
    public String description;
    public String imageUrl;
    public String author;
    public String category;
    public LoadPolicy loadPolicy = LoadPolicy.AUTOMATIC;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

    /**
     * Kept as passed in, not copied; PlaylistBuilder.build() passes a fresh ArrayList for this
     * reason.
     */
    private final List<AudioItem> items;
    // Item indexes in shuffled play order; null until shuffle()
    private int[] order;
    /**
     * -1 means no current track: getCurrentItem then returns null, and move() starts from the
     * first position.
     */
    private int index = -1;

    Playlist(String id, String title, List<AudioItem> items) {
        this.id = id;
        this.title = title;
        this.items = items;
        folder = folderOf(id);
    }

    // Assets of a screen live in the folder named after its class
    private static String folderOf(String id) {
        // Returns the part after the last dot: "com.example.MainActivity" gives "MainActivity",
        // and an id with no dot is returned whole.
        return id == null ? null : id.substring(id.lastIndexOf('.') + 1);
    }

    /**
     * synchronized so two threads arriving here together create only one Random.
     */
    public static synchronized void prepare() {
        if (random == null) {
            random = new Random();
        }
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int i) {
        return i >= 0 && i < items.size();
    }

    public AudioItem getItem(int i) {
        return isValidIndex(i) ? items.get(i) : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(index);
    }

    public int getCurrentIndex() {
        return index;
    }

    public void setCurrentIndex(int i) {
        index = i;
    }

    public boolean isCurrentIndex(int i) {
        // A negative i is never current, even while index is -1.
        return i >= 0 && i == index;
    }

    public String getUri(int i) {
        return isValidIndex(i) ? items.get(i).uri : null;
    }

    public int indexOf(AudioItem item) {
        return items.indexOf(item);
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // A null uri matches nothing, so the result is -1.
            if (uri != null && uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /** Same list: the same owner and name, even in a reloaded or re-expanded copy. */
    public boolean isSamePlaylist(Playlist other) {
        // Items, order and modes are not compared.
        return other != null && TextUtils.equals(id, other.id) && TextUtils.equals(title, other.title);
    }

    /** Same object. */
    public boolean isSameInstance(Object other) {
        return other == this;
    }

    public boolean sameOrder(Playlist other) {
        // Compares the shuffled orders only; two playlists never shuffled both hold null and count
        // as the same.
        return other != null && Arrays.equals(order, other.order);
    }

    /** A new random play order, starting with the current track. */
    public void shuffle() {
        prepare();
        int[] newOrder = new int[items.size()];
        // Inside-out Fisher-Yates: each i lands at a random slot j in 0..i, and the value that was
        // there moves up to i. The result is a uniform permutation of 0..n-1.
        for (int i = 0; i < newOrder.length; i++) {
            int j = random.nextInt(i + 1);
            newOrder[i] = newOrder[j];
            newOrder[j] = i;
        }
        // The current track is swapped to the front so playback goes on from it. E.g. the drawn
        // order {2,0,1} with index 1 becomes {1,0,2}. When index is -1 or not in the list,
        // positionOf gives -1 and the drawn order stays.
        int pos = positionOf(newOrder, index);
        if (pos > 0) {
            newOrder[pos] = newOrder[0];
            newOrder[0] = index;
        }
        order = newOrder;
    }

    public boolean advance(AdvanceReason reason) {
        // Only a natural end repeats the track under ONE_TRACK: index stays put and true means
        // play it again. A MANUAL advance moves on even in that mode.
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(index)) {
            return true;
        }
        return move(1);
    }

    public boolean previous() {
        return move(-1);
    }

    // Steps through the play order; past either end only ALL_TRACKS wraps around
    private boolean move(int step) {
        int[] playOrder = playOrder();
        if (playOrder.length == 0) {
            return false;
        }
        int pos = positionOf(playOrder, index);
        // An index not in the play order, such as -1, goes to position 0 whatever the step, so
        // previous() on a fresh list also starts at the first track.
        pos = pos < 0 ? 0 : pos + step;
        if (pos < 0 || pos >= playOrder.length) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            // Adding the length first keeps the result non-negative: with 4 tracks, pos -1 becomes
            // 3 and pos 4 becomes 0.
            pos = (pos + playOrder.length) % playOrder.length;
        }
        index = playOrder[pos];
        return true;
    }

    private int[] playOrder() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            // A missing order, or one whose length no longer matches the item count, is drawn
            // again; this also happens on the first move in SHUFFLE mode.
            if (order == null || order.length != items.size()) {
                shuffle();
            }
            return order;
        }
        // The sequential order is rebuilt as 0..n-1 on every call and never stored in order.
        int[] sequence = new int[items.size()];
        for (int i = 0; i < sequence.length; i++) {
            sequence[i] = i;
        }
        return sequence;
    }

    private static int positionOf(int[] playOrder, int itemIndex) {
        for (int i = 0; i < playOrder.length; i++) {
            if (playOrder[i] == itemIndex) {
                return i;
            }
        }
        return -1;
    }

    /** True when the arrays hold an entry that must be expanded, such as a podcast feed. */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesRes);
        int files = resources.getStringArray(filesRes).length;
        // Only positions present in both arrays are checked; types beyond the file count are
        // ignored.
        for (int i = 0; i < types.length && i < files; i++) {
            if (Source.of(types[i]) == Source.PODCAST) {
                return true;
            }
        }
        return false;
    }

    private static String at(String[] values, int i) {
        // A missing or short array yields null instead of an index exception.
        return values != null && i < values.length ? values[i] : null;
    }

    /** Builds a fixed playlist, or a template for a PlaylistManager to expand. */
    public static class PlaylistBuilder {
        public String key;
        public LoadPolicy loadPolicy = LoadPolicy.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClassName;
        private final List<AudioItem> items = new ArrayList<AudioItem>();

        public PlaylistBuilder(Context context) {
        }

        /** Adds the entries of the four arrays; podcast entries need a PlaylistExpander and are skipped. */
        public PlaylistBuilder withTracks(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources resources = context.getResources();
            String[] files = resources.getStringArray(filesRes);
            String[] titles = resources.getStringArray(titlesRes);
            String[] descriptions = resources.getStringArray(descriptionsRes);
            String[] types = resources.getStringArray(typesRes);
            // The loop runs over files, so types needs at least as many entries; missing titles or
            // descriptions become null through at().
            for (int i = 0; i < files.length; i++) {
                Source source = Source.of(types[i]);
                if (source != Source.PODCAST) {
                    items.add(new AudioItem(files[i], source, at(titles, i), at(descriptions, i)));
                }
            }
            return this;
        }

        public Playlist build() {
            // The id is the owner class name and the title is the key. The item list is copied, so
            // later withTracks calls do not change a playlist already built.
            Playlist playlist = new Playlist(ownerClassName, key, new ArrayList<AudioItem>(items));
            playlist.loadPolicy = loadPolicy;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            return playlist;
        }
    }

    /** State shared by the file loader and the expander; setting CANCELLED stops them. */
    abstract static class Job {
        /**
         * volatile so a cancel set on one thread is seen by the thread doing the work.
         */
        public volatile PlaylistFile.LoaderState state = PlaylistFile.LoaderState.PENDING;

        public boolean isPending() {
            return state == PlaylistFile.LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistFile.LoaderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == PlaylistFile.LoaderState.CANCELLED;
        }

        // A cancel that came in meanwhile is kept
        void end(PlaylistFile.LoaderState end) {
            // E.g. a cancel during read() leaves CANCELLED even when read then reaches DONE or
            // FAILED.
            if (state != PlaylistFile.LoaderState.CANCELLED) {
                state = end;
            }
        }
    }

    /** A playlist saved as JSON in the app's files, with the time it was saved. */
    public static class PlaylistFile extends Job {
        public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        public long timestamp;
        private Playlist playlist;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        public Playlist getPlaylist(Context context) {
            return playlist;
        }

        /** A missing file throws FileNotFoundException, a bad one IOException. */
        public void read(Context context, String filename) throws IOException {
            end(LoaderState.RUNNING);
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                InputStream in = context.openFileInput(filename);
                try {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        bytes.write(buffer, 0, n);
                    }
                } finally {
                    in.close();
                }
                // The whole file is read before parsing. A missing timestamp throws JSONException
                // and is reported as a bad file.
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                playlist = fromJson(json);
                timestamp = json.getLong("timestamp");
                end(LoaderState.DONE);
            } catch (IOException e) {
                end(LoaderState.FAILED);
                throw e;
            } catch (JSONException | IllegalArgumentException e) {
                end(LoaderState.FAILED);
                throw new IOException("Bad playlist file " + filename, e);
            }
        }

        public void save(Context context, String filename) throws IOException {
            end(LoaderState.RUNNING);
            try {
                long now = System.currentTimeMillis();
                // The timestamp goes into the playlist's own JSON object, so the file holds one
                // flat object.
                byte[] data = toJson(playlist).put("timestamp", now).toString().getBytes("UTF-8");
                // MODE_PRIVATE replaces any earlier file of that name.
                OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(data);
                } finally {
                    out.close();
                }
                // timestamp changes only once both the write and the close have succeeded.
                timestamp = now;
                end(LoaderState.DONE);
            } catch (IOException e) {
                end(LoaderState.FAILED);
                throw e;
            } catch (JSONException e) {
                end(LoaderState.FAILED);
                throw new IOException(e);
            }
        }

        private static JSONObject toJson(Playlist p) throws JSONException {
            JSONArray items = new JSONArray();
            for (AudioItem item : p.items) {
                // Null fields are left out, since JSONObject.put with a null value removes the
                // key; text() reads them back as null.
                items.put(new JSONObject().put("uri", item.uri).put("source", name(item.source)).put("title", item.title)
                        .put("description", item.description).put("artist", item.artist).put("album", item.album).put("year", item.year));
            }
            JSONObject json = new JSONObject().put("id", p.id).put("title", p.title).put("folder", p.folder)
                    .put("description", p.description).put("imageUrl", p.imageUrl).put("author", p.author).put("category", p.category)
                    .put("loadPolicy", name(p.loadPolicy)).put("shuffleMode", name(p.shuffleMode)).put("repeatMode", name(p.repeatMode))
                    .put("index", p.index).put("items", items);
            // order is written only after a shuffle, and a missing array reads back as null.
            if (p.order != null) {
                JSONArray order = new JSONArray();
                for (int i : p.order) {
                    order.put(i);
                }
                json.put("order", order);
            }
            return json;
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            JSONArray array = json.getJSONArray("items");
            List<AudioItem> items = new ArrayList<AudioItem>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                // source must name a Source constant; a missing or unknown name throws and fails
                // the whole read.
                AudioItem item = new AudioItem(text(o, "uri"), Source.valueOf(o.getString("source")), text(o, "title"), text(o, "description"));
                item.artist = text(o, "artist");
                item.album = text(o, "album");
                item.year = text(o, "year");
                items.add(item);
            }
            Playlist p = new Playlist(text(json, "id"), text(json, "title"), items);
            p.folder = text(json, "folder");
            p.description = text(json, "description");
            p.imageUrl = text(json, "imageUrl");
            p.author = text(json, "author");
            p.category = text(json, "category");
            // Missing modes fall back to the defaults the constructor set, and a missing index to
            // -1.
            p.loadPolicy = LoadPolicy.valueOf(json.optString("loadPolicy", p.loadPolicy.name()));
            p.shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", p.shuffleMode.name()));
            p.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", p.repeatMode.name()));
            p.index = json.optInt("index", -1);
            JSONArray order = json.optJSONArray("order");
            if (order != null) {
                p.order = new int[order.length()];
                for (int i = 0; i < p.order.length; i++) {
                    p.order[i] = order.getInt(i);
                }
            }
            return p;
        }

        private static String name(Enum<?> value) {
            return value == null ? null : value.name();
        }

        private static String text(JSONObject json, String key) {
            // optString alone would give "" for a missing key. isNull is true both for an absent
            // key and for JSON null, so both come back as null.
            return json.isNull(key) ? null : json.optString(key);
        }
    }

    /** Turns the four arrays into a playlist, fetching each podcast feed over HTTP. */
    public static class PlaylistExpander extends Job {
        public String description;
        public String imageUrl;
        public String author;
        public String category;
        public String folder;
        public String title;
        private final String id;
        private String[] files, titles, descriptions, types;
        /**
         * volatile so cancel() on another thread sees, and can disconnect, the fetch in progress.
         */
        private volatile HttpURLConnection connection;

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
            folder = folderOf(id);
        }

        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.types = types;
            return this;
        }

        /** Runs on the caller's thread; null when cancelled or when a fetch fails. */
        public Playlist build() {
            end(PlaylistFile.LoaderState.RUNNING);
            List<AudioItem> items = new ArrayList<AudioItem>();
            try {
                // Cancellation is checked between entries. A podcast entry inserts every track of
                // its feed at its own place, keeping the array order.
                for (int i = 0; i < files.length && !isCancelled(); i++) {
                    Source source = Source.of(types[i]);
                    if (source == Source.PODCAST) {
                        items.addAll(fetchFeed(files[i]));
                    } else {
                        items.add(new AudioItem(files[i], source, at(titles, i), at(descriptions, i)));
                    }
                }
            } catch (IOException | XmlPullParserException e) {
                end(PlaylistFile.LoaderState.FAILED);
                return null;
            } catch (RuntimeException e) {
                if (!isCancelled()) {
                    throw e;
                }
                return null;
            }
            // A cancel during the last entry still yields null, and the state stays CANCELLED.
            if (isCancelled()) {
                return null;
            }
            end(PlaylistFile.LoaderState.DONE);
            Playlist playlist = new Playlist(id, title, items);
            playlist.folder = folder;
            playlist.description = description;
            playlist.imageUrl = imageUrl;
            playlist.author = author;
            playlist.category = category;
            return playlist;
        }

        public void cancel() {
            // The state is set before disconnecting, so build() sees the cancel when the
            // interrupted fetch throws.
            state = PlaylistFile.LoaderState.CANCELLED;
            HttpURLConnection running = connection;
            if (running != null) {
                running.disconnect();
            }
        }

        private List<AudioItem> fetchFeed(String url) throws IOException, XmlPullParserException {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            connection = c;
            try {
                c.setConnectTimeout(15000);
                c.setReadTimeout(15000);
                // The state is checked after the connection is stored, so a concurrent cancel
                // cannot slip through. Either this check sees CANCELLED, or cancel() finds c and
                // disconnects it. A non-200 answer also fails the feed.
                if (isCancelled() || c.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("Feed not fetched: " + url);
                }
                InputStream in = c.getInputStream();
                try {
                    return parseFeed(in);
                } finally {
                    in.close();
                }
            } finally {
                // Cleared before disconnecting, so a later cancel() does not reach a finished
                // connection.
                connection = null;
                c.disconnect();
            }
        }

        // RSS: each <item> with an <enclosure url> becomes a remote track
        private static List<AudioItem> parseFeed(InputStream in) throws IOException, XmlPullParserException {
            XmlPullParser parser = Xml.newPullParser();
            // A null encoding lets the pull parser detect it from the XML declaration.
            parser.setInput(in, null);
            List<AudioItem> items = new ArrayList<AudioItem>();
            AudioItem item = null;
            for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                String name = parser.getName();
                if (event == XmlPullParser.START_TAG) {
                    // Depth 1 is the root element, which must be rss.
                    if (parser.getDepth() == 1 && !"rss".equals(name)) {
                        throw new XmlPullParserException("Not an RSS feed: " + name);
                    } else if ("item".equals(name)) {
                        // A nested item tag starts a new track and drops one not yet finished.
                        item = new AudioItem(null, Source.REMOTE, null, null);
                    } else if (item != null && "title".equals(name)) {
                        // title and description are read only inside an item, so the channel's own
                        // title is ignored.
                        item.title = parser.nextText();
                    } else if (item != null && "description".equals(name)) {
                        item.description = parser.nextText();
                    } else if (item != null && "enclosure".equals(name)) {
                        // The url attribute becomes the uri; a later enclosure in the same item
                        // replaces it.
                        item.uri = parser.getAttributeValue(null, "url");
                    }
                } else if (event == XmlPullParser.END_TAG && "item".equals(name) && item != null) {
                    // Items without an enclosure url are dropped.
                    if (item.uri != null) {
                        items.add(item);
                    }
                    item = null;
                }
            }
            return items;
        }
    }
}

/*
 * Tests Playlist and its helpers without a screen. A Resources override hands
 * PlaylistBuilder.withTracks string arrays by ids 1 to 4, which drive checks of item kinds and of
 * advance and previous under each repeat and shuffle mode. PlaylistFile is saved and read back, an
 * AudioItem goes through a Parcel, and PlaylistExpander fetches an RSS feed from a local HTTP
 * server, including a failed fetch.
 */
package com.mivorio.dev781143.app1024885;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.os.Parcel;

import com.mivorio.dev781143.app1024885.Playlist.AdvanceReason;
import com.mivorio.dev781143.app1024885.Playlist.PlaylistExpander;
import com.mivorio.dev781143.app1024885.Playlist.PlaylistFile;
import com.mivorio.dev781143.app1024885.Playlist.RepeatMode;
import com.mivorio.dev781143.app1024885.Playlist.ShuffleMode;
import com.sun.net.httpserver.HttpServer;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private final Context app = RuntimeEnvironment.getApplication();

    /** A context whose string arrays 1..4 are the given files, titles, descriptions and types. */
    private Context arrays(final String[]... values) {
        Resources r = app.getResources();
        final Resources res = new Resources(r.getAssets(), r.getDisplayMetrics(), r.getConfiguration()) {
            @Override
            public String[] getStringArray(int id) {
                return values[id - 1];
            }
        };
        return new ContextWrapper(app) {
            @Override
            public Resources getResources() {
                return res;
            }
        };
    }

    private Playlist build(String[] files, String[] types) {
        Context ctx = arrays(files, new String[] {"T0", "T1", "T2", "T3"}, new String[] {"D0", "D1", "D2", "D3"}, types);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(ctx);
        // The key's part before the slash becomes the folder, as builtFromArrays checks.
        builder.key = "Screen/playlist_1";
        builder.ownerClassName = "com.example.Screen";
        return builder.withTracks(ctx, 1, 2, 3, 4).build();
    }

    private Playlist three() {
        return build(new String[] {"a.mp3", "b.mp3", "c.mp3"}, new String[] {"asset", "asset", "asset"});
    }

    @Test
    public void builtFromArrays() {
        // Four entries of which only three become items: the podcast entry is dropped by the
        // builder, while the types, including "Remote" in mixed case, are still accepted.
        String[] files = {"intro.mp3", "http://127.0.0.1:1/b.mp3", "http://127.0.0.1:1/live", "http://127.0.0.1:1/feed"};
        String[] types = {"asset", "Remote", "live", "podcast"};
        assertTrue(Playlist.isExpandable(arrays(files, null, null, types), 4, 1));
        // Shrinking the files array to its one asset entry makes the same types no longer count as
        // expandable.
        assertFalse(Playlist.isExpandable(arrays(new String[] {"intro.mp3"}, null, null, types), 4, 1));

        Playlist p = build(files, types);
        assertEquals(3, p.size());
        // A new playlist has no current track, so the index is -1.
        assertEquals(-1, p.getCurrentIndex());
        assertEquals("Screen", p.folder);
        assertEquals("Screen/playlist_1", p.title);
        AudioItem asset = p.getItem(0);
        assertTrue(asset.isAsset() && !asset.hasNetworkUri() && !asset.isCacheable());
        assertEquals("T0", asset.title);
        AudioItem remote = p.getItem(1);
        assertTrue(remote.isCacheable() && remote.hasNetworkUri() && !remote.source.isLive());
        assertEquals("D1", remote.description);
        AudioItem live = p.getItem(2);
        assertTrue(live.source.isLive() && live.hasNetworkUri() && !live.isCacheable());
        assertEquals(2, p.indexOfUri(files[2]));
        // An index past the end gives null rather than an exception.
        assertNull(p.getItem(3));
        // Two builds from the same arrays match by content but are different instances.
        assertTrue(p.isSamePlaylist(build(files, types)));
        assertFalse(p.isSameInstance(build(files, types)));
        assertFalse(AudioItem.areSameTrack(AudioItem.empty(), AudioItem.empty()));
    }

    @Test
    public void advanceAndPreviousUnderEachRepeatMode() {
        Playlist p = three();
        // From -1 a manual advance lands on 0; previous at 0 returns false and stays there.
        assertTrue(p.advance(AdvanceReason.MANUAL));
        assertEquals(0, p.getCurrentIndex());
        assertFalse(p.previous());
        assertEquals(0, p.getCurrentIndex());
        p.setCurrentIndex(2);
        // With the default repeat mode, completion on the last track returns false and keeps index
        // 2.
        assertFalse(p.advance(AdvanceReason.COMPLETED));
        assertEquals(2, p.getCurrentIndex());

        p.repeatMode = RepeatMode.ONE_TRACK;
        p.setCurrentIndex(1);
        // ONE_TRACK replays index 1 on completion, but a manual advance still moves on, and it
        // stops at the end.
        assertTrue(p.advance(AdvanceReason.COMPLETED));
        assertEquals(1, p.getCurrentIndex());
        assertTrue(p.advance(AdvanceReason.MANUAL));
        assertEquals(2, p.getCurrentIndex());
        assertFalse(p.advance(AdvanceReason.MANUAL));

        p.repeatMode = RepeatMode.ALL_TRACKS;
        // ALL_TRACKS wraps both ways: completion goes from 2 to 0, and previous from 0 back to 2.
        assertTrue(p.advance(AdvanceReason.COMPLETED));
        assertEquals(0, p.getCurrentIndex());
        assertTrue(p.previous());
        assertEquals(2, p.getCurrentIndex());
    }

    @Test
    public void shuffledOrderVisitsEveryTrackOnce() {
        Playlist p = three();
        p.shuffleMode = ShuffleMode.SHUFFLE;
        p.setCurrentIndex(1);
        // Shuffling at index 1 puts the current track first in the order, which the wrap to 1 at
        // the end confirms.
        p.shuffle();
        List<Integer> seen = new ArrayList<Integer>(Arrays.asList(1));
        // Ends because the default repeat mode stops at the end of the order; it visits three
        // tracks with no repeats.
        while (p.advance(AdvanceReason.COMPLETED)) {
            seen.add(p.getCurrentIndex());
        }
        assertEquals(3, seen.size());
        assertTrue(seen.containsAll(Arrays.asList(0, 1, 2)));
        // Previous follows the shuffled order, so from the last track it goes to the second one
        // seen.
        assertTrue(p.previous());
        assertEquals((int) seen.get(1), p.getCurrentIndex());
        p.repeatMode = RepeatMode.ALL_TRACKS;
        p.setCurrentIndex(seen.get(2));
        assertTrue(p.advance(AdvanceReason.MANUAL));
        assertEquals(1, p.getCurrentIndex());
    }

    @Test
    public void fileWrittenThenReadGivesTheSamePlaylist() throws IOException {
        Playlist p = three();
        p.getItem(1).artist = "Band";
        p.repeatMode = RepeatMode.ALL_TRACKS;
        p.shuffleMode = ShuffleMode.SHUFFLE;
        p.setCurrentIndex(2);
        // The shuffled order is saved too, which sameOrder checks after reading back.
        p.shuffle();
        PlaylistFile saver = new PlaylistFile(p);
        saver.save(app, "list.json");

        PlaylistFile loader = new PlaylistFile();
        loader.read(app, "list.json");
        Playlist back = loader.getPlaylist(app);
        assertFalse(loader.hasFailed() || loader.isCancelled());
        // The timestamp is written with the file and read back unchanged.
        assertEquals(saver.timestamp, loader.timestamp);
        assertTrue(back.isSamePlaylist(p) && back.sameOrder(p));
        assertEquals(p.folder, back.folder);
        assertEquals(RepeatMode.ALL_TRACKS, back.repeatMode);
        assertEquals(ShuffleMode.SHUFFLE, back.shuffleMode);
        assertEquals(2, back.getCurrentIndex());
        for (int i = 0; i < 3; i++) {
            assertTrue(back.getItem(i).isSameTrack(p.getItem(i)));
            assertEquals(p.getItem(i).title, back.getItem(i).title);
            assertEquals(p.getItem(i).source, back.getItem(i).source);
        }
        // A field set after building, here artist, also survives the round trip.
        assertEquals("Band", back.getItem(1).artist);
    }

    @Test
    public void missingFileIsToldApartFromBadOne() throws IOException {
        try {
            // A missing file raises FileNotFoundException, which read lets through to the caller.
            new PlaylistFile().read(app, "none.json");
            fail();
        } catch (FileNotFoundException expected) {
        }
        OutputStream out = app.openFileOutput("bad.json", Context.MODE_PRIVATE);
        // Truncated JSON, so the read fails on parsing rather than on opening.
        out.write("{\"items\": [".getBytes("UTF-8"));
        out.close();
        PlaylistFile loader = new PlaylistFile();
        try {
            loader.read(app, "bad.json");
            fail();
        } catch (FileNotFoundException e) {
            fail();
        } catch (IOException expected) {
            assertTrue(loader.hasFailed());
        }
    }

    @Test
    public void itemTravelsInAParcel() {
        AudioItem item = three().getItem(0);
        item.year = "1999";
        Parcel parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
        // Rewinds to the start; without it createFromParcel would read from the end of the written
        // data.
        parcel.setDataPosition(0);
        AudioItem back = AudioItem.CREATOR.createFromParcel(parcel);
        assertTrue(back.isSameTrack(item) && back.isAsset());
        assertEquals("T0", back.title);
        assertEquals("D0", back.description);
        assertEquals("1999", back.year);
    }

    @Test
    public void feedExpandsIntoTracksAndAFailedFetchFails() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // "/feed" serves RSS with three items, one of them without an enclosure; every other
            // path gets an HTML page, and "/missing" gets it with status 404.
            byte[] body = (path.equals("/feed")
                    ? "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Show</title>"
                    + "<item><title>Ep 1</title><description>First &amp; best</description><enclosure url=\"http://127.0.0.1:1/1.mp3\" type=\"audio/mpeg\"/></item>"
                    + "<item><title>No audio</title></item>"
                    + "<item><title>Ep 2</title><enclosure url=\"http://127.0.0.1:1/2.mp3\"/></item></channel></rss>"
                    : "<html><body>no feed</body></html>").getBytes("UTF-8");
            exchange.sendResponseHeaders(path.equals("/missing") ? 404 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            String[] types = {"asset", "podcast"};
            PlaylistExpander expander = new PlaylistExpander("com.example.Screen", "Screen/playlist_1");
            // The podcast entry is replaced by the two items that have enclosures, so one asset
            // plus two episodes gives three, with "&amp;" decoded to "&".
            Playlist p = expander.addTracks(new String[] {"intro.mp3", base + "/feed"}, new String[] {"Intro", "Show"}, new String[] {"", ""}, types).build();
            assertEquals(3, p.size());
            assertTrue(p.getItem(0).isAsset());
            assertEquals("Ep 1", p.getItem(1).title);
            assertEquals("First & best", p.getItem(1).description);
            assertTrue(p.getItem(2).isCacheable());
            assertEquals("http://127.0.0.1:1/2.mp3", p.getItem(2).uri);
            assertEquals("Screen", p.folder);

            for (String bad : new String[] {"/missing", "/page"}) {
                PlaylistExpander failing = new PlaylistExpander("com.example.Screen", "Screen/playlist_1");
                // A 404 and a page that is not a feed both make build return null and leave the
                // expander FAILED; null titles and descriptions are accepted.
                assertNull(failing.addTracks(new String[] {"intro.mp3", base + bad}, null, null, types).build());
                assertEquals(PlaylistFile.LoaderState.FAILED, failing.state);
            }
        } finally {
            server.stop(0);
        }
    }
}

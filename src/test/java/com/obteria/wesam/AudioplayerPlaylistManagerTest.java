/*
 * Runs AudioplayerPlaylistManager under Robolectric by calling onHandleIntent directly on a
 * service built with buildIntentService, and records every local broadcast whose action is the
 * manager's prefix plus "broadcast." and an event name. Each test checks the last event recorded,
 * the LoadStatus read back through readStatus, and the static current playlist. setUp registers
 * the recorder before building the service and seeds the current playlist with sample(), so every
 * test starts from the same playlist. tearDown unregisters the recorder. handle clears the record,
 * runs one intent, and then idles the main looper so the queued broadcasts arrive before the last
 * one is returned.
 */
package com.obteria.wesam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioplayerPlaylistManagerTest {

    /**
     * The tests build extra keys by hand, such as EXTRA + "FILENAME", so this prefix must match
     * the keys the manager reads.
     */
    private static final String EXTRA = "com.obteria.wesam.PlaylistManager.extra.";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The recorder's onReceive fills this list on the main looper, so it holds nothing new until
     * that looper is idled.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    private AudioplayerPlaylistManager manager;

    @Before
    public void setUp() {
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Only these five events are recorded, so handle's answer is always one of them.
        for (String event : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(AudioplayerPlaylistManager.getPrefix() + "broadcast." + event);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
        manager = Robolectric.buildIntentService(AudioplayerPlaylistManager.class).create().get();
        // The current playlist is static and lives across tests, so it is reset here.
        AudioplayerPlaylistManager.setCurrentPlaylist(sample());
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
    }

    /**
     * Each call returns a new playlist with equal fields and no tracks, so tests compare with
     * assertEquals rather than by identity.
     */
    private static Playlist sample() {
        Playlist playlist = new Playlist("list-1", "Evening");
        playlist.author = "Ann";
        playlist.genre = "Jazz";
        playlist.album = "Blue";
        playlist.artwork = "cover.png";
        return playlist;
    }

    private static Intent action(String action, String filename) {
        // The filename may be null, as for CANCEL, or empty, which the error tests rely on.
        return new Intent(AudioplayerPlaylistManager.getPrefix() + "action." + action).putExtra(EXTRA + "FILENAME", filename);
    }

    /** Handles the intent on the worker, then delivers the broadcasts; answers the last one. */
    private Intent handle(Intent intent) {
        broadcasts.clear();
        manager.onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
        // If the intent sent none of the recorded events, this throws IndexOutOfBoundsException
        // instead of returning a broadcast.
        return broadcasts.get(broadcasts.size() - 1);
    }

    private static String event(Intent broadcast) {
        // Only the manager's prefix is stripped, so the result keeps "broadcast.", for example
        // "broadcast.PLAYLIST_LOADED".
        return broadcast.getAction().substring(AudioplayerPlaylistManager.getPrefix().length());
    }

    private LoadStatus status() {
        return AudioplayerPlaylistManager.readStatus(app);
    }

    @Test
    public void loadReadsASavedPlaylistAndTellsThePlayer() {
        Playlist saved = sample();
        saved.tracks.add(new Playlist.Track("a.mp3", "A", "First", "audio"));
        AudioplayerPlaylistManager.setCurrentPlaylist(saved);
        handle(action("SAVE", "list"));
        // Clearing the current playlist after saving means a passing load must have rebuilt it,
        // one track included, from the file.
        AudioplayerPlaylistManager.setCurrentPlaylist(null);

        Intent loaded = handle(AudioplayerPlaylistManager.createLoadIntent(app, "list"));
        assertEquals("broadcast.PLAYLIST_LOADED", event(loaded));
        assertEquals("list", loaded.getStringExtra(EXTRA + "FILENAME"));
        assertEquals("list-1", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(LoadStatus.FRESH, status());
        assertEquals(saved, AudioplayerPlaylistManager.getCurrentPlaylist());
        // The player is given the very instance the manager holds, not an equal copy.
        assertSame(AudioplayerPlaylistManager.getCurrentPlaylist(), AudioService.playlist);
    }

    @Test
    public void loadReportsStaleMissingAndUnnamedFiles() throws InterruptedException {
        handle(action("SAVE", "list"));
        // The 5 ms pause makes the file older than the 1 ms MAX_AGE_MILLISECS below, so a file
        // about 5 ms old counts as STALE.
        Thread.sleep(5);
        assertEquals("broadcast.PLAYLIST_NOT_LOADED", event(handle(action("LOAD", "list").putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L))));
        assertEquals(LoadStatus.STALE, status());

        assertEquals("broadcast.PLAYLIST_NOT_LOADED", event(handle(action("LOAD", "missing"))));
        assertEquals(LoadStatus.NOT_FOUND, status());

        // An empty filename is an error, ERROR_LOADING, which is kept apart from a name that
        // simply has no file (NOT_FOUND).
        assertEquals("broadcast.ERROR", event(handle(action("LOAD", ""))));
        assertEquals(LoadStatus.ERROR_LOADING, status());
    }

    @Test
    public void expandBuildsTheTracksFromTheArraysAndCanSaveThem() {
        Intent expand = action("EXPAND", "expanded")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types);
        assertEquals("broadcast.PLAYLIST_EXPANDED", event(handle(expand)));
        assertEquals(LoadStatus.EXPANDED, status());
        Playlist expanded = AudioplayerPlaylistManager.getCurrentPlaylist();
        // Expansion keeps the current playlist's fields and appends one track per entry of the
        // four arrays, two here.
        Playlist expected = sample();
        expected.tracks.add(new Playlist.Track("track_01.mp3", "Track 1", "The first track", "audio"));
        expected.tracks.add(new Playlist.Track("track_02.mp3", "Track 2", "The second track", "audio"));
        assertEquals(expected, expanded);
        assertSame(expanded, AudioService.playlist);

        // Resets the current playlist, which the first expansion filled with tracks, before
        // expanding again.
        AudioplayerPlaylistManager.setCurrentPlaylist(sample());
        // putExtra changes expand itself, so the final expansion below also carries
        // SAVE_AFTER_EXPANDING.
        assertEquals("broadcast.PLAYLIST_SAVED", event(handle(expand.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true))));
        assertTrue(app.getFileStreamPath("expanded").exists());

        AudioplayerPlaylistManager.setCurrentPlaylist(null);
        // With no current playlist, expansion fails as ERROR_EXPANDING, and the save flag does not
        // change that.
        assertEquals("broadcast.ERROR", event(handle(expand)));
        assertEquals(LoadStatus.ERROR_EXPANDING, status());
    }

    @Test
    public void saveWritesTheCurrentPlaylistUnderAName() {
        assertEquals("broadcast.PLAYLIST_SAVED", event(handle(action("SAVE", "list"))));
        assertEquals(LoadStatus.SAVED, status());
        assertTrue(app.getFileStreamPath("list").exists());

        assertEquals("broadcast.ERROR", event(handle(action("SAVE", ""))));
        assertEquals(LoadStatus.ERROR_SAVING, status());
    }

    @Test
    public void cancelStopsTheServiceAndALaterLoad() {
        handle(action("SAVE", "list"));
        // CANCEL goes through onStartCommand with start id 2 rather than onHandleIntent, and the
        // service stops itself.
        manager.onStartCommand(action("CANCEL", null), 0, 2);
        assertTrue(shadowOf(manager).isStoppedBySelf());

        // The load after the cancel reports CANCELLED_LOADING even though the file was saved, and
        // it leaves isLoading false.
        assertEquals("broadcast.ERROR", event(handle(AudioplayerPlaylistManager.createLoadIntent(app, "list"))));
        assertEquals(LoadStatus.CANCELLED_LOADING, status());
        assertFalse(AudioplayerPlaylistManager.isLoading(app));
    }
}

/*
 * Tests the playlist manager service under Robolectric: saving the current playlist and loading it
 * back, refusing stale, broken, missing and unnamed files, expanding from the app's resource
 * arrays, cancelling, and the stored status helpers. makePlaylist builds a one-track playlist
 * before each test, and most tests set it as the current playlist. handle() gives each intent to a
 * new manager after clearing the recorded broadcasts, then waits for the broadcast that ends the
 * work. The current playlist is set through a static method and so is shared across tests, which
 * is why forgetPlaylist resets it after each one.
 */
package com.telberia.tamiaulia;

import static com.telberia.tamiaulia.Audioplayer_1612364724_64560a0169_PlaylistManager.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest extends ServiceHost {

    private static final Class<Audioplayer_1612364724_64560a0169_PlaylistManager> MANAGER =
            Audioplayer_1612364724_64560a0169_PlaylistManager.class;

    private Playlist playlist;

    @Before
    public void makePlaylist() {
        // expand takes parallel arrays of file, title, description and track type, one entry per
        // track, and build gives a Playlist with the expander's id, name and tags.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("p1", "Evening");
        expander.title = "Stories";
        expander.artist = "Reader";
        expander.album = "Volume 1";
        expander.genre = "Spoken";
        playlist = expander.expand(new String[]{"one.mp3"}, new String[]{"One"},
                new String[]{"The first"}, new String[]{"mp3"}).build();
        // All result actions the tests wait for are heard from the start, before any manager runs.
        listen(BROADCAST_PLAYLIST_LOADED, BROADCAST_PLAYLIST_NOT_LOADED, BROADCAST_PLAYLIST_EXPANDED,
                BROADCAST_PLAYLIST_SAVED, BROADCAST_ERROR);
    }

    @After
    public void forgetPlaylist() {
        setCurrentPlaylist(null);
    }

    Intent intent(String action) {
        // An explicit intent to the manager class, with no data URI.
        return new Intent(action, null, app, MANAGER);
    }

    Intent expandIntent() {
        // The four arrays are passed by resource id; the manager reads the tracks from the app's
        // resources.
        return intent(ACTION_EXPAND)
                .putExtra(EXTRA_FILES_RES_ID, R.array.playlist_files)
                .putExtra(EXTRA_TITLES_RES_ID, R.array.playlist_titles)
                .putExtra(EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions)
                .putExtra(EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types);
    }

    /**
     * Hands the intent to a new manager and waits for the broadcast that ends it.
     */
    Intent handle(Intent intent, String result) throws InterruptedException {
        // Cleared first so an earlier broadcast of the same action can't satisfy await.
        broadcasts.clear();
        start(MANAGER, intent);
        return await(result);
    }

    @Test
    public void aSavedPlaylistLoadsBack() throws Exception {
        setCurrentPlaylist(playlist);
        // Saving writes p.json and leaves the stored status at SAVED.
        handle(intent(ACTION_SAVE).putExtra(EXTRA_FILENAME, "p.json"), BROADCAST_PLAYLIST_SAVED);
        assertEquals(PlaylistStatus.SAVED, readStatus(app));
        setCurrentPlaylist(null);

        // Loading must make the read playlist current and hand the same object to AudioService,
        // with every tag and track field kept.
        Intent loaded = handle(createLoadIntent(app, "p.json"), BROADCAST_PLAYLIST_LOADED);
        assertEquals("p1", loaded.getStringExtra(EXTRA_PLAYLIST_ID));
        Playlist current = getCurrentPlaylist();
        assertSame(current, AudioService.playlist);
        assertEquals("Evening Stories Reader Volume 1 Spoken", current.name + " " + current.title
                + " " + current.artist + " " + current.album + " " + current.genre);
        assertEquals(1, current.tracks.size());
        Playlist.Track track = current.tracks.get(0);
        assertEquals("one.mp3 One The first mp3", track.file + " " + track.title + " "
                + track.description + " " + track.trackType);
        // After a load the stored status reads FRESH.
        assertEquals(PlaylistStatus.FRESH, readStatus(app));
    }

    @Test
    public void aPlaylistThatIsTooOldBrokenMissingOrUnnamedIsNotLoaded() throws Exception {
        setCurrentPlaylist(playlist);
        handle(intent(ACTION_SAVE).putExtra(EXTRA_FILENAME, "p.json"), BROADCAST_PLAYLIST_SAVED);
        // Waits 5 ms so the saved file is older than the 1 ms max age given next, which makes the
        // load STALE.
        Thread.sleep(5);
        Intent stale = handle(createLoadIntent(app, "p.json").putExtra(EXTRA_MAX_AGE_IN_MILLISECS, 1L),
                BROADCAST_PLAYLIST_NOT_LOADED);
        assertEquals("STALE", stale.getStringExtra(EXTRA_STATUS));
        try (OutputStream out = app.openFileOutput("bad.json", 0)) {
            out.write("not a playlist".getBytes());
        }
        // a file that is not a playlist leaves the status LOADING
        Intent broken = handle(createLoadIntent(app, "bad.json"), BROADCAST_PLAYLIST_NOT_LOADED);
        assertEquals("LOADING", broken.getStringExtra(EXTRA_STATUS));
        // A file that does not exist gives NOT_LOADED with NOT_FOUND.
        Intent missing = handle(createLoadIntent(app, "none.json"), BROADCAST_PLAYLIST_NOT_LOADED);
        assertEquals("NOT_FOUND", missing.getStringExtra(EXTRA_STATUS));
        // An empty file name gives an ERROR broadcast with ERROR_LOADING rather than NOT_LOADED.
        Intent unnamed = handle(createLoadIntent(app, ""), BROADCAST_ERROR);
        assertEquals("ERROR_LOADING", unnamed.getStringExtra(EXTRA_STATUS));
        // None of the failed loads replaced the current playlist.
        assertSame(playlist, getCurrentPlaylist());
    }

    @Test
    public void expandAddsTheTracksOfTheAppsArraysAndSaves() throws Exception {
        setCurrentPlaylist(playlist);
        Intent expanded = handle(expandIntent().putExtra(EXTRA_SAVE_AFTER_EXPANDING, true)
                .putExtra(EXTRA_FILENAME, "x.json"), BROADCAST_PLAYLIST_EXPANDED);
        assertEquals("p1", expanded.getStringExtra(EXTRA_PLAYLIST_ID));
        // With EXTRA_SAVE_AFTER_EXPANDING, a separate SAVED broadcast follows, naming the file; it
        // is still in the list because handle cleared it only before starting.
        assertEquals("x.json", await(BROADCAST_PLAYLIST_SAVED).getStringExtra(EXTRA_FILENAME));
        // The two tracks come from the arrays and neither is one.mp3, while the playlist's own
        // title is kept.
        assertEquals(2, getCurrentPlaylist().tracks.size());
        assertEquals("Stories", getCurrentPlaylist().title);
        assertSame(getCurrentPlaylist(), AudioService.playlist);

        handle(createLoadIntent(app, "x.json"), BROADCAST_PLAYLIST_LOADED);
        Playlist loaded = getCurrentPlaylist();
        assertEquals(2, loaded.tracks.size());
        assertEquals("Introduction", loaded.tracks.get(0).title);
        assertEquals("chapter1.mp3", loaded.tracks.get(1).file);
    }

    @Test
    public void withNoCurrentPlaylistExpandAndSaveFail() throws Exception {
        // Nothing is current here, so expand and save each end in ERROR and no p.json is written.
        Intent expand = handle(expandIntent(), BROADCAST_ERROR);
        assertEquals("ERROR_EXPANDING", expand.getStringExtra(EXTRA_STATUS));
        Intent save = handle(intent(ACTION_SAVE).putExtra(EXTRA_FILENAME, "p.json"), BROADCAST_ERROR);
        assertEquals("ERROR_SAVING", save.getStringExtra(EXTRA_STATUS));
        assertFalse(app.getFileStreamPath("p.json").exists());
    }

    @Test
    public void cancelStopsALoadOrExpandNotYetHandled() throws Exception {
        setCurrentPlaylist(playlist);
        handle(intent(ACTION_SAVE).putExtra(EXTRA_FILENAME, "p.json"), BROADCAST_PLAYLIST_SAVED);
        broadcasts.clear();
        // the worker thread is still busy when CANCEL comes, then handles the LOAD and EXPAND queued before it
        Audioplayer_1612364724_64560a0169_PlaylistManager manager = start(MANAGER, intent(ACTION_CANCEL));

        // Called directly on the same manager, as its worker would handle the queued LOAD after
        // CANCEL; the load must end in CANCELLED_LOADING with no LOADED broadcast.
        manager.onHandleIntent(createLoadIntent(app, "p.json"));
        assertEquals("CANCELLED_LOADING", await(BROADCAST_ERROR).getStringExtra(EXTRA_STATUS));
        assertNull(received(BROADCAST_PLAYLIST_LOADED));
        broadcasts.clear();
        manager.onHandleIntent(expandIntent());
        assertEquals("CANCELLED_EXPANDING", await(BROADCAST_ERROR).getStringExtra(EXTRA_STATUS));
        // The cancel is also kept as the stored status, and the current playlist is left as it
        // was.
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, readStatus(app));
        assertSame(playlist, getCurrentPlaylist());
    }

    @Test
    public void theStatusHelpersReadTheStoredStatus() {
        // With nothing stored, the status reads UNKNOWN.
        assertEquals(PlaylistStatus.UNKNOWN, readStatus(app));
        String[] stored = {"LOADING", "EXPANDING", "SAVING", "SAVED"};
        // Each string gives isLoading, isExpanding and isSaving for the stored status at the same
        // position; for example, EXPANDING reads true true true.
        String[] expected = {"true false false", "true true true", "false false true", "false false false"};
        for (int i = 0; i < stored.length; i++) {
            // Writes the status under the key STATUS in the preferences named by the action prefix
            // without its trailing dot; commit writes at once, so the read that follows sees it.
            app.getSharedPreferences(getActionPrefix().replaceAll("\\.$", ""), 0).edit()
                    .putString("STATUS", stored[i]).commit();
            assertEquals(PlaylistStatus.valueOf(stored[i]), readStatus(app));
            assertEquals(expected[i], isLoading(app) + " " + isExpanding(app) + " " + isSaving(app));
        }
    }
}

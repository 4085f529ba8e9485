/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Every step records a LoadStatus both in a
 * field and in shared preferences, so other components can query progress through the static
 * helpers without binding to the service. A loaded or expanded playlist is kept in a static field,
 * and AudioService is notified. Later expand and save requests work on that shared playlist, so an
 * expand needs an earlier load or setCurrentPlaylist. A cancel request arrives through
 * onStartCommand on the main thread and sets volatile flags and states that the worker checks once
 * its current step returns.
 */
package com.obteria.wesam;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} that loads, expands and saves playlists on a
 * separate handler thread and reports the results through local broadcasts.
 */
public class AudioplayerPlaylistManager extends IntentService {
    // Playlist manager actions
    public static final String ACTION_LOAD_PLAYLIST =
            "com.obteria.wesam.Audioplayer_1604861187_95f0635109.PlaylistManager.action.LOAD";
    /**
     * Being private, the expand, save and cancel actions can only be put into intents by code
     * inside this class; createLoadIntent builds only the load action.
     */
    private static final String ACTION_EXPAND_PLAYLIST =
            "com.obteria.wesam.Audioplayer_1604861187_95f0635109.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE_CURRENT_PLAYLIST =
            "com.obteria.wesam.Audioplayer_1604861187_95f0635109.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL =
            "com.obteria.wesam.Audioplayer_1604861187_95f0635109.PlaylistManager.action.CANCEL";
    // Playlist manager broadcast actions
    public static final String BROADCAST_PLAYLIST_LOADED =
            "com.obteria.wesam.Audioplayer_1604861187_95f0635109.PlaylistManager.broadcast.PLAYLIST_LOADED";
    /**
     * Sent with EXTRA_STATUS holding the status name, so a receiver can tell a stale file from a
     * missing or unreadable one.
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.obteria.wesam.Audioplayer_1604861187_95f0635109.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.obteria.wesam.Audioplayer_1604861187_95f0635109.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED =
            "com.obteria.wesam.Audioplayer_1604861187_95f0635109.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /**
     * Always carries EXTRA_STATUS; the filename and playlist id extras are added only when the
     * caller of broadcastError passes them non-null.
     */
    public static final String BROADCAST_ERROR =
            "com.obteria.wesam.Audioplayer_1604861187_95f0635109.PlaylistManager.broadcast.ERROR";
    // Intent extras
    private static final String EXTRA_FILENAME =
            "com.obteria.wesam.PlaylistManager.extra.FILENAME";
    /**
     * A value of zero or less turns off the age check in loadPlaylist; when the extra is absent,
     * onHandleIntent uses one day (24 * 3600 * 1000 = 86,400,000 ms).
     */
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.obteria.wesam.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS =
            "com.obteria.wesam.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID =
            "com.obteria.wesam.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID =
            "com.obteria.wesam.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "com.obteria.wesam.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.obteria.wesam.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.obteria.wesam.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Read only when the filename extra is not the empty string.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.obteria.wesam.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    // Shared preferences holding the last status
    private static final String PREFS_NAME =
            "com.obteria.wesam.Audioplayer_1604861187_95f0635109.PlaylistManager";
    /**
     * setStatus writes the status name under this key, and readStatus reads it back from any
     * context.
     */
    private static final String PREF_KEY_STATUS = "STATUS";
    /**
     * The global currently-active playlist, used for passing large playlists
     * between Service objects.
     */
    private static Playlist currentPlaylist;
    /**
     * Loads and saves the playlist file.
     */
    volatile private Playlist.PlaylistFile playlistFile;
    /**
     * Expands the current playlist from resource arrays.
     */
    volatile private Playlist.PlaylistExpander playlistExpander;
    /**
     * Broadcaster for sending broadcast messages to other components in this application.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Last status of this service.
     */
    volatile private LoadStatus status = LoadStatus.UNKNOWN;
    /**
     * Set on the main thread in onStartCommand and read on the worker thread, hence volatile;
     * nothing in this class clears it, so after a cancel every later load or expand handled by
     * this instance reports cancellation.
     */
    volatile private boolean cancelled;

    /**
     * IntentService uses this name for its worker thread.
     */
    public AudioplayerPlaylistManager() {
        super("Audioplayer_1604861187_95f0635109_PlaylistManager");
    }

    /**
     * Builds an explicit intent for this service; the caller still has to start the service with
     * it.
     */
    static Intent createLoadIntent(Context context,
                                   String filename
    ) {
        Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context,
                AudioplayerPlaylistManager.class);
        intent.putExtra(
                EXTRA_FILENAME,
                filename);
        // Zero overrides the one-day default in onHandleIntent and disables the stale check, so a
        // readable file of any age is accepted.
        long maxAgeMillisecs = 0;
        intent.putExtra(
                EXTRA_MAX_AGE_MILLISECS,
                maxAgeMillisecs
        );
        return intent;
    }

    /**
     * Returns null when the file is stale, missing, unreadable or cancelled, and sets the matching
     * status on the way. The new PlaylistFile is stored in the field so onStartCommand and
     * onDestroy can cancel it while load runs.
     */
    private Playlist loadPlaylist(String filename
            , long maxAgeMillisecs
    ) {
        playlistFile = new Playlist.PlaylistFile();
        Playlist playlist = null;
        try {
            // The time is taken before loading, so the time spent reading the file does not count
            // toward its age.
            long now = System.currentTimeMillis();
            playlistFile.load(this, filename);
            // If the file was cancelled without failing, no status is set here; onHandleIntent
            // detects the cancel and reports it.
            if (!playlistFile.isCancelled() &&
                    playlistFile.state != Playlist.PlaylistFile.FileState.FAILED
            ) {
                long ageMS = now - playlistFile.timestamp;
                // Example: with a limit of 86,400,000 ms and a timestamp 90,000,000 ms before now,
                // the age exceeds the limit, so the status becomes STALE and null is returned; a
                // timestamp later than now gives a negative age and is also stale.
                if (maxAgeMillisecs > 0 && (ageMS < 0 || ageMS > maxAgeMillisecs)) {
                    setStatus(LoadStatus.STALE);
                } else {
                    playlist = new Playlist(playlistFile, this);
                    setStatus(LoadStatus.FRESH);
                    // AudioService hears of the playlist before onHandleIntent sends the loaded
                    // broadcast.
                    AudioService.onPlaylistLoaded(playlist);
                }
            } else if (playlistFile.state == Playlist.PlaylistFile.FileState.FAILED) {
                setStatus(LoadStatus.ERROR_LOADING);
            }
        } catch (FileNotFoundException fnf) {
            // FileNotFoundException is a subclass of IOException, so it must be caught first to
            // map to NOT_FOUND rather than ERROR_LOADING.
            setStatus(LoadStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(LoadStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Gives UNKNOWN when nothing has been stored yet; a stored string that is not a LoadStatus
     * constant name makes valueOf throw IllegalArgumentException.
     */
    static LoadStatus readStatus(ContextWrapper context) {
        LoadStatus status = LoadStatus.UNKNOWN;
        SharedPreferences sp = context.
                getSharedPreferences(
                        PREFS_NAME
                        , Context.MODE_PRIVATE
                );
        if (sp != null) {
            if (sp.contains(PREF_KEY_STATUS)) {
                String strStatus = sp.getString(PREF_KEY_STATUS, status.name());
                status = LoadStatus.valueOf(strStatus);
            }
        }

        return status;
    }

    /**
     * Matches the start of the action and broadcast strings above, but not of the extra keys,
     * which use a shorter prefix.
     */
    public static String getPrefix() {
        return "com.obteria.wesam.Audioplayer_1604861187_95f0635109.PlaylistManager.";
    }

    /**
     * Lets other code supply the playlist that a later expand or save request works on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename ends as ERROR_SAVING with an error broadcast,
     * and no file is written.
     */
    private void savePlaylist(Playlist playlist, final String filename) {
        if (playlist == null ||
                filename == null || "".equals(filename)
                ) {
            setStatus(LoadStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        // SAVING is set before the file is replaced and written, so onDestroy, which checks this
        // status, does not mark the file cancelled mid-save.
        setStatus(LoadStatus.SAVING);
        playlistFile = new Playlist.PlaylistFile(playlist);
        try {
            playlistFile.save(this, filename);
            setStatus(LoadStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(LoadStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The field serves broadcasts from this instance; the preference serves readStatus callers in
     * other components.
     */
    private void setStatus(LoadStatus status) {
        this.status = status;
        this.saveStatus(PREF_KEY_STATUS, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(
                EXTRA_FILENAME,
                filename);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * commit writes synchronously on the worker thread, so readStatus sees the new status before
     * the next step or broadcast; its boolean result is ignored.
     */
    private void saveStatus(String key, LoadStatus status) {
        SharedPreferences sp = this
                .getSharedPreferences(
                        PREFS_NAME
                        , Context.MODE_PRIVATE
                );
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The status extra comes from the field at call time, so every caller sets the status first.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The field is static, so the playlist outlives any one service instance and is shared with
     * all callers.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == LoadStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper context) {
        LoadStatus status = readStatus(context);
        return status == LoadStatus.LOADING
                || status == LoadStatus.EXPANDING
                ;
    }

    /**
     * EXPANDING counts here as well as in isLoading, so while an expand runs both isLoading and
     * isSaving return true.
     */
    static boolean isSaving(ContextWrapper context) {
        LoadStatus status = readStatus(context);
        return status == LoadStatus.SAVING
                || status == LoadStatus.EXPANDING
                ;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast method relies on this manager, which onCreate sets up before any intent
        // is handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the file is left alone so the write can finish; the expander is cancelled
        // whatever the status, as long as it is still NEW or RUNNING.
        if (status != LoadStatus.SAVING) {
            if (playlistFile != null &&
                    (playlistFile.state == Playlist.PlaylistFile.FileState.NEW
                            || playlistFile.state == Playlist.PlaylistFile.FileState.RUNNING)
                    ) {
                playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
            }
        }
        if (playlistExpander != null &&
                (playlistExpander.state == Playlist.PlaylistExpander.ExpanderState.NEW
                        || playlistExpander.state == Playlist.PlaylistExpander.ExpanderState.RUNNING)
                ) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The worker thread calls this method once for each queued intent, and intents are handled
        // strictly in order.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD_PLAYLIST.equals(action)) {

                setStatus(LoadStatus.LOADING);

                final String filename = intent.getStringExtra(
                        EXTRA_FILENAME);
                // The one-day default applies only when the sender omits the extra;
                // createLoadIntent always supplies zero.
                final long maxAgeMillisecs = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS
                        , 24L * 3600L * 1000L);
                // A null filename is reported here too, and in that case the error broadcast
                // carries no filename extra.
                if (filename == null || "".equals(filename)) {
                    setStatus(LoadStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                final Playlist playlist = loadPlaylist(filename
                        , maxAgeMillisecs
                );
                // Cancellation takes precedence over a successful load. The expander check also
                // covers one left over from an earlier expand in this instance.
                if (cancelled ||
                        (playlistFile != null && playlistFile.isCancelled()) ||
                        (playlistExpander != null && playlistExpander.isCancelled())
                        ) {
                    setStatus(LoadStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (playlist != null) {
                    Intent bcIntent = new Intent();
                    bcIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    bcIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // The playlist is stored before the broadcast, so receivers calling
                    // getCurrentPlaylist see the new one.
                    currentPlaylist = playlist;
                    bcIntent.putExtra(
                            EXTRA_FILENAME,
                            filename);
                    bcIntent.putExtra(
                            EXTRA_PLAYLIST_ID,
                            playlist.id);
                    broadcastManager.sendBroadcast(bcIntent);
                } else {
                    Intent bcIntent = new Intent();
                    bcIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Carries the status loadPlaylist set, such as STALE, NOT_FOUND or
                    // ERROR_LOADING.
                    bcIntent.putExtra(EXTRA_STATUS, status.name());
                    bcIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(bcIntent);
                }
            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {

                setStatus(LoadStatus.EXPANDING);

                // Works on whatever playlist a previous load, expand or setCurrentPlaylist left
                // behind; when it is null, the request ends at ERROR_EXPANDING with no id in the
                // broadcast.
                final Playlist playlistIn = currentPlaylist;
                Playlist playlistOut = null;

                if (playlistIn != null) {
                    String id = playlistIn.id;
                    int filesResId = intent.getIntExtra(
                            EXTRA_FILES_RES_ID
                            , 0);
                    int titlesResId = intent.getIntExtra(
                            EXTRA_TITLES_RES_ID
                            , 0);
                    int descriptionsResId = intent.getIntExtra(
                            EXTRA_DESCRIPTIONS_RES_ID
                            , 0);
                    int trackTypesResId = intent.getIntExtra(
                            EXTRA_TRACK_TYPES_RES_ID
                            , 0);
                    String newFilename = intent.getStringExtra(
                            EXTRA_FILENAME);
                    boolean saveAfterExpand = false;
                    // A null filename passes this test, so saving may still be requested;
                    // savePlaylist then reports ERROR_SAVING.
                    if (!"".equals(newFilename)) {
                        saveAfterExpand = intent.getBooleanExtra(
                                EXTRA_SAVE_AFTER_EXPANDING
                                , false);
                    }
                    if (cancelled) {
                        setStatus(LoadStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistIn.id);
                    } else {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander is stored before expanding, so onStartCommand or
                            // onDestroy can cancel it while expand runs on this thread.
                            playlistExpander = new Playlist.PlaylistExpander(
                                    playlistIn.id, playlistIn.title);
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions =
                                    resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            // Only id and title go through the constructor, so the other metadata
                            // is copied over by hand to keep it in the expanded playlist.
                            playlistExpander.author = playlistIn.author;
                            playlistExpander.genre = playlistIn.genre;
                            playlistExpander.album = playlistIn.album;
                            playlistExpander.artwork = playlistIn.artwork;
                            playlistOut =
                                    playlistExpander.expand(
                                            files,
                                            titles,
                                            descriptions,
                                            trackTypes
                                    ).build();
                        }
                    }
                    // Checked after expand returns, so a cancel during expansion wins over any
                    // playlist it produced.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(LoadStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                        return;
                    }
                    if (playlistOut != null) {
                        setStatus(LoadStatus.EXPANDED);
                        // AudioService is told first, then the shared playlist is replaced, and
                        // then the broadcast is sent.
                        AudioService.onPlaylistExpanded(playlistOut);
                        Intent bcIntent = new Intent();
                        bcIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        bcIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        currentPlaylist = playlistOut;
                        bcIntent.putExtra(
                                EXTRA_PLAYLIST_ID,
                                playlistOut.id);
                        broadcastManager.sendBroadcast(bcIntent);
                        // The save runs after the expanded broadcast, sends its own saved or error
                        // broadcast, and moves the status on to SAVED or ERROR_SAVING.
                        if (saveAfterExpand) {
                            savePlaylist(playlistOut, newFilename);
                        }
                    } else {
                        setStatus(LoadStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    }
                } else {
                    setStatus(LoadStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE_CURRENT_PLAYLIST.equals(action)) {
                // If currentPlaylist is null or the filename is missing or empty, savePlaylist
                // turns this into ERROR_SAVING.
                setStatus(LoadStatus.SAVING);
                final String filename = intent.getStringExtra(
                        EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * Runs on the main thread as each start request arrives, so a cancel takes effect while the
     * worker is still busy instead of waiting in the queue. super is still called, so the cancel
     * intent is also queued and later reaches onHandleIntent, where it does nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                this.stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}

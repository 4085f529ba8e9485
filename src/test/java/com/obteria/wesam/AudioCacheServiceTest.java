/*
 * Drives a real AudioCacheService under Robolectric. Robolectric only records the services it
 * starts, so runStarted takes each recorded start, runs that IntentService's onHandleIntent by
 * hand, and idles the main looper so local broadcasts are delivered. A recorder collects every
 * broadcast with the service's prefix, in order, for last() and statuses(). Download tests serve
 * real bytes from a local HttpServer. Cache-file tests share the names a and b through the
 * service's static registry, which tearDown clears.
 */
package com.obteria.wesam;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.obteria.wesam.CacheItem.CacheItemStatus;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

/** The cache service's jobs, run as Android runs them: started services are run from their intents. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * This prefix is shared by the service's actions and broadcasts, and EXTRA prefixes every
     * extra key.
     */
    private static final String PREFIX = "com.example.audio.AudioCache.";
    private static final String EXTRA = "com.example.audio.extra.";
    private static final String URI = "http://example.org/song.mp3";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Broadcasts are appended in the order they are delivered, which happens only when the main
     * looper idles.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    private final List<ServiceController<AudioCacheService>> controllers = new ArrayList<>();
    private AudioCacheService service;

    @Before
    public void setUp() {
        // AsyncTask background work runs on the calling thread, so AsyncFileDeleter deletes at
        // once. onPostExecute still goes through the main looper and needs idle().
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        IntentFilter filter = new IntentFilter();
        // Every broadcast sent here adds CATEGORY_DEFAULT, and an intent matches only a filter
        // that lists each of its categories.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String event : new String[]{"STATUS_CHANGE", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "SAVED", "LOADED"}) {
            filter.addAction(PREFIX + "broadcast." + event);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
        service = newService();
    }

    @After
    public void tearDown() {
        for (ServiceController<AudioCacheService> controller : controllers) {
            // Services whose cache field is null are skipped; the others are destroyed so no
            // service outlives its test.
            if (controller.get().cache != null) controller.destroy();
        }
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        // The registry is static and outlives a single test, so the cache names used here are
        // cleared for the next test.
        AudioCacheService.registerCache("a", null);
        AudioCacheService.registerCache("b", null);
    }

    private AudioCacheService newService() {
        // create() runs onCreate, and the controller is kept so the test or tearDown can destroy
        // the service later.
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        controllers.add(controller);
        return controller.get();
    }

    private void idle() {
        // Runs the work posted to the main looper, including LocalBroadcastManager delivery and
        // AsyncTask's onPostExecute.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void start(String action, String extra, String value) {
        Intent intent = new Intent(PREFIX + "action." + action);
        if (extra != null) intent.putExtra(EXTRA + extra, value);
        // The start is handed straight to onStartCommand with startId 1, and idling then delivers
        // what it broadcast.
        service.onStartCommand(intent, 0, 1);
        idle();
    }

    /** Runs the service that was started next, as Android would, and delivers its broadcasts. */
    private <T extends IntentService> Intent runStarted(Class<T> type, BiConsumer<T, Intent> handle) {
        // This takes the next start request that Robolectric recorded. If none was recorded,
        // intent is null and the test fails here.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // handle runs the service's onHandleIntent and can run test code right after it, before
        // the broadcasts are delivered.
        handle.accept(Robolectric.buildIntentService(type, intent).create().get(), intent);
        idle();
        return intent;
    }

    private Intent last(String event) {
        // The search runs backwards, so it finds the most recent broadcast of that event.
        for (int i = broadcasts.size() - 1; i >= 0; i--) {
            if (broadcasts.get(i).getAction().equals(PREFIX + "broadcast." + event)) return broadcasts.get(i);
        }
        return null;
    }

    private List<String> statuses() {
        List<String> statuses = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if (intent.getAction().endsWith("STATUS_CHANGE")) statuses.add(intent.getStringExtra(EXTRA + "STATUS"));
        }
        return statuses;
    }

    /** Tracks URI as downloaded into a file that exists. */
    private File cached(AudioCacheService target, String uri) throws IOException {
        // The file name is set on the map directly, since the service exposes only the downloaded
        // flag. An empty file is then created where getItemPath points.
        target.cache.setItemFileName(uri, "song.mp3");
        target.setItemDownloaded(uri, true);
        File file = new File(target.getItemPath(uri));
        // The cache directory may not exist yet on the test's external storage.
        file.getParentFile().mkdirs();
        new FileOutputStream(file).close();
        return file;
    }

    private void setOffline() {
        // With no active network, NetworkChecker.isConnected answers false.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    // The cache map: queries and status

    @SuppressWarnings("unchecked")
    @Test
    public void boundServiceAnswersForItsItems() {
        // onBind returns the ServiceBinder, and getService gives back the very service under test.
        AudioCacheService bound = ((ServiceBinder<AudioCacheService>) service.onBind(new Intent())).getService();
        bound.setItemProgressStatus(URI, 40, CacheItemStatus.DOWNLOADING);
        bound.setItemDownloaded(URI, true);
        bound.cache.setItemFileName(URI, "song.mp3");
        // Idling delivers the STATUS_CHANGE broadcasts sent by setItemStatus.
        idle();

        assertTrue(bound.isItemTracked(URI));
        assertTrue(bound.isItemCached(URI));
        CacheItem item = bound.getItem(URI);
        assertEquals(CacheItemStatus.DOWNLOADING, item.status);
        assertEquals(40, item.progress);
        assertEquals("song.mp3", bound.getItemFileName(URI));
        assertEquals(new File(bound.getCacheDirectory(), "song.mp3").getAbsolutePath(), bound.getItemPath(URI));
        Intent change = last("STATUS_CHANGE");
        assertEquals("DOWNLOADING", change.getStringExtra(EXTRA + "STATUS"));
        // The uri travels in the FILE extra.
        assertEquals(URI, change.getStringExtra(EXTRA + "FILE"));

        String other = "http://example.org/other.mp3";
        assertFalse(bound.isItemTracked(other));
        assertFalse(bound.isItemCached(other));
        // An untracked uri answers an empty path and the one shared empty item rather than null.
        assertEquals("", bound.getItemPath(other));
        assertSame(CacheItem.empty(), bound.getItem(other));
    }

    @Test
    public void deleteRemovesTheFileOfACachedItem() throws IOException {
        File file = cached(service, URI);
        // Because AsyncTask runs inline and start() idles, the file is already gone by the time
        // start returns.
        start("DELETE", "FROM_URI", URI);

        assertFalse(file.exists());
        assertFalse(service.isItemCached(URI));
        Intent deleted = last("DELETED");
        assertEquals(URI, deleted.getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(file.getAbsolutePath(), deleted.getStringExtra(EXTRA + "TO_PATH"));
    }

    @Test
    public void deleteRefusesAnUntrackedItemAndEndsOfflineOrAfterDestroy() throws IOException {
        // An untracked uri is refused with false, and no DELETED broadcast follows.
        assertFalse(service.deleteItem("http://example.org/untracked.mp3"));
        File file = cached(service, URI);
        setOffline();
        // Neither going offline nor destroying the service right after the request stops a
        // deletion that was already asked for.
        assertTrue(service.deleteItem(URI));
        controllers.get(0).destroy();

        assertFalse(file.exists());
        assertEquals(URI, last("DELETED").getStringExtra(EXTRA + "FROM_URI"));
    }

    @Test
    public void mapOverCapacityDeletesTheLeastRecentlyUsedFile() throws IOException {
        List<String> reported = new ArrayList<>();
        // The listener records each reported deletion as uri, path and result joined by spaces.
        AudioCacheMap map = new AudioCacheMap(2, (uri, path, deleted) -> reported.add(uri + " " + path + " " + deleted));
        map.setItemFileName(URI, "old.mp3");
        map.setItemDownloaded(URI, true);
        File file = new File(map.getItemPath(URI));
        file.getParentFile().mkdirs();
        new FileOutputStream(file).close();
        // After these two puts, the map holds three items against a capacity of 2, so URI, the
        // least recently used item, is dropped and its file deleted.
        map.setItemStatus("http://example.org/b.mp3", CacheItemStatus.READY);
        map.setItemStatus("http://example.org/c.mp3", CacheItemStatus.READY);
        // The deletion has already run inline; idling delivers onPostExecute, and with it the
        // listener call.
        idle();

        assertFalse(map.isItemTracked(URI));
        assertFalse(file.exists());
        assertEquals(List.of(URI + " " + file.getAbsolutePath() + " true"), reported);
    }

    // Downloads

    private HttpServer serve(String path, int code, String type, byte[] body) throws IOException {
        // Port 0 lets the system pick a free port, which url() reads back from the bound address.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext(path, exchange -> {
            exchange.getResponseHeaders().add("Content-Type", type);
            // The Content-Type and status are set per server, so one helper can serve success, 404
            // and HTML answers.
            exchange.sendResponseHeaders(code, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }

    private static String url(HttpServer server, String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Test
    public void downloadFetchesTheFileIntoTheCache() throws Exception {
        byte[] body = new byte[200_000];
        // The byte pattern makes any misplaced or missing chunk show up as an array mismatch. At
        // 200000 bytes the body also spans several progress reports.
        for (int i = 0; i < body.length; i++) body[i] = (byte) i;
        HttpServer server = serve("/song.mp3", 200, "audio/mpeg", body);
        try {
            String uri = url(server, "/song.mp3");
            Intent play = new Intent("play");
            Intent intent = new Intent(PREFIX + "action.DOWNLOAD").putExtra(EXTRA + "FROM_URI", uri)
                    .putExtra(EXTRA + "AUTOPLAY", true)
                    .putExtra(EXTRA + "AUTOPLAY_INTENT", PendingIntent.getBroadcast(app, 0, play, PendingIntent.FLAG_IMMUTABLE));
            service.onStartCommand(intent, 0, 1);
            // A download puts the service in the foreground as soon as it is started.
            assertNotNull(shadowOf(service).getLastForegroundNotification());
            runStarted(FileDownloader.class, FileDownloader::onHandleIntent);

            // Statuses are reported in this exact order, and nothing else is reported in between.
            assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses());
            String path = service.getItemPath(uri);
            assertTrue(path.startsWith(service.getCacheDirectory()));
            assertArrayEquals(body, Files.readAllBytes(new File(path).toPath()));
            assertTrue(service.isItemCached(uri));
            Intent downloaded = last("DOWNLOADED");
            assertEquals(uri, downloaded.getStringExtra(EXTRA + "FROM_URI"));
            assertEquals(path, downloaded.getStringExtra(EXTRA + "TO_PATH"));
            // The service leaves the foreground once the download has finished.
            assertTrue(shadowOf(service).isForegroundStopped());
            assertEquals("play", shadowOf(app).getBroadcastIntents().get(0).getAction());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void downloadOfACachedItemAnswersAlreadyInCache() throws IOException {
        File file = cached(service, URI);
        // queueDownload still answers true for a cached item, but it starts no download and enters
        // no foreground.
        assertTrue(service.queueDownload(URI));
        idle();

        assertEquals(file.getAbsolutePath(), last("ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
        assertNull(shadowOf(app).getNextStartedService());
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void refusedAnswersEndInErrorWithoutAFile() throws Exception {
        HttpServer missing = serve("/missing.mp3", 404, "audio/mpeg", new byte[0]);
        // This answer succeeds at the HTTP level but is an HTML page with a charset parameter.
        HttpServer page = serve("/page.mp3", 200, "text/html; charset=utf-8", "<html></html>".getBytes());
        try {
            for (String uri : new String[]{url(missing, "/missing.mp3"), url(page, "/page.mp3")}) {
                // The list is cleared for each uri, so last("ERROR") only finds the error from
                // that uri.
                broadcasts.clear();
                assertTrue(service.queueDownload(uri));
                runStarted(FileDownloader.class, FileDownloader::onHandleIntent);

                assertEquals(CacheItemStatus.ERROR, service.getItem(uri).status);
                assertNotNull(last("ERROR"));
                // Neither the target file nor the .part file may be left behind after a refused
                // answer.
                assertFalse(new File(service.getItemPath(uri)).exists());
                assertFalse(new File(service.getItemPath(uri) + ".part").exists());
            }
        } finally {
            missing.stop(0);
            page.stop(0);
        }
    }

    @Test
    public void offlineDownloadStartsNothing() {
        setOffline();
        // Offline, the request is refused at once and no service is started.
        assertFalse(service.queueDownload(URI));
        assertNull(shadowOf(app).getNextStartedService());
    }

    // Cache files

    @Test
    public void saveWritesTheCacheFile() throws Exception {
        cached(service, URI);
        // Setting a status counts as a change, so the first save has something to write.
        service.setItemStatus(URI, CacheItemStatus.READY);
        start("SAVE_CACHE", "FILENAME", "a");
        runStarted(AudioCacheSaver.class, AudioCacheSaver::onHandleIntent);

        assertTrue(app.getFileStreamPath("a").exists());
        assertEquals("a", last("SAVED").getStringExtra(EXTRA + "FILENAME"));

        Intent onlyIfChanged = new Intent(PREFIX + "action.SAVE_CACHE").putExtra(EXTRA + "ONLY_IF_CHANGED", true);
        service.onStartCommand(onlyIfChanged.putExtra(EXTRA + "FILENAME", "a"), 0, 1);
        // Right after a save, ONLY_IF_CHANGED finds nothing to write and starts no saver.
        assertNull(shadowOf(app).getNextStartedService());

        // A change made after the saver wrote the file, before SAVED arrives, is still unsaved.
        start("SAVE_CACHE", "FILENAME", "a");
        Thread.sleep(2);
        runStarted(AudioCacheSaver.class, (saver, intent) -> {
            saver.onHandleIntent(intent);
            // This change lands after the saver has written the file but before idling delivers
            // SAVED.
            service.setItemStatus(URI, CacheItemStatus.QUEUED);
        });
        service.onStartCommand(onlyIfChanged, 0, 1);
        // The change above still counts as unsaved, so ONLY_IF_CHANGED now starts a saver.
        assertNotNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void destroyingTheServiceSavesUnsavedChanges() {
        service.switchToCache("a", false);
        // switchToCache recorded a loader start, which is cleared so that runStarted finds the
        // saver next.
        shadowOf(app).clearStartedServices();
        service.setItemStatus(URI, CacheItemStatus.READY);
        // Destroying the service with an unsaved change starts a saver for the current cache a.
        controllers.get(0).destroy();

        Intent intent = runStarted(AudioCacheSaver.class, AudioCacheSaver::onHandleIntent);
        assertEquals("a", intent.getStringExtra(EXTRA + "FILENAME"));
        assertTrue(app.getFileStreamPath("a").exists());
    }

    /** Saves cache file "a" with URI cached in it, as a service that has since gone would have. */
    private File savedA() throws Exception {
        // A second service writes the file, so the service under test starts without the items in
        // memory.
        AudioCacheService earlier = newService();
        File file = cached(earlier, URI);
        earlier.saveCache("a");
        runStarted(AudioCacheSaver.class, AudioCacheSaver::onHandleIntent);
        // After the earlier service is destroyed and a is unregistered, the items exist only in
        // the file.
        controllers.get(controllers.size() - 1).destroy();
        AudioCacheService.registerCache("a", null);
        broadcasts.clear();
        return file;
    }

    @Test
    public void switchingLoadsTheCacheFileAndKeepsItemsSetMeanwhile() throws Exception {
        File file = savedA();
        service.switchToCache("a", false);
        // This item is set before the loader runs, and it must survive the loaded items being
        // combined with it.
        service.setItemStatus("http://example.org/new.mp3", CacheItemStatus.QUEUED);
        runStarted(AudioCacheLoader.class, AudioCacheLoader::onHandleIntent);

        assertEquals("a", last("LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(service.isItemCached(URI));
        assertEquals(file.getAbsolutePath(), service.getItemPath(URI));
        assertEquals("song.mp3", service.getItemFileName(URI));
        // The loaded file did not list this uri, yet it is still tracked after the switch.
        assertTrue(service.isItemTracked("http://example.org/new.mp3"));
    }

    @Test
    public void loadingAMissingCacheFileEndsInError() {
        start("LOAD_CACHE", "FILENAME", "missing");
        runStarted(AudioCacheLoader.class, AudioCacheLoader::onHandleIntent);
        // A missing file is reported to clients as the service's ERROR, and LOADED is never sent.
        assertNotNull(last("ERROR"));
        assertNull(last("LOADED"));
    }

    @Test
    public void mergeLoadCarriesTheItemsIntoTheCurrentCacheAndDeletesTheFile() throws Exception {
        savedA();
        // b becomes the current cache, and its loader start is cleared so that nothing else runs.
        service.switchToCache("b", false);
        shadowOf(app).clearStartedServices();
        Intent load = new Intent(app, AudioCacheLoader.class).putExtra(EXTRA + "FILENAME", "a")
                .putExtra(EXTRA + "MERGE_AND_DELETE", true);
        // The loader runs directly with MERGE_AND_DELETE, as if a merge had been requested for
        // cache a.
        Robolectric.buildIntentService(AudioCacheLoader.class, load).create().get().onHandleIntent(load);
        idle();

        // The items of a end up in the current cache b, and the file a is deleted.
        assertTrue(service.isItemCached(URI));
        assertFalse(app.getFileStreamPath("a").exists());
        assertEquals("a", last("LOADED").getStringExtra(EXTRA + "FILENAME"));
    }

    @Test
    public void downloadForAnotherCacheIsRecordedInItsFile() throws Exception {
        savedA();
        service.switchToCache("b", false);
        shadowOf(app).clearStartedServices();
        String uri = "http://example.org/other.mp3";
        String path = new File(service.getCacheDirectory(), "other.mp3").getAbsolutePath();
        // This stands in for FileDownloader's DOWNLOADED for cache a while b is current, so the
        // record must go to a's file.
        Intent done = new Intent("com.example.audio.FileDownloader.broadcast.DOWNLOADED")
                .putExtra(EXTRA + "FROM_URI", uri).putExtra(EXTRA + "TO_PATH", path)
                .putExtra(EXTRA + "AUDIO_CACHE_FILENAME", "a");
        LocalBroadcastManager.getInstance(app).sendBroadcast(done);
        idle();
        // The service hands that record to AudioCacheUpdater rather than to its current map.
        runStarted(AudioCacheUpdater.class, AudioCacheUpdater::onHandleIntent);

        assertEquals(path, last("DOWNLOADED").getStringExtra(EXTRA + "TO_PATH"));
        // Switching back to a and loading its file shows that the updater wrote the item with its
        // path.
        service.switchToCache("a", false);
        runStarted(AudioCacheLoader.class, AudioCacheLoader::onHandleIntent);
        assertTrue(service.isItemCached(uri));
        assertEquals(path, service.getItemPath(uri));
    }
}

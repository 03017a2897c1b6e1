/*
 * Runs DataDownloader against the shared portal server pointed at a temporary folder with a 3-byte
 * common.MPQ and a 2 MiB + 1000 byte sub/big.bin. Tests check the outcome, how many chunk requests
 * the server counted, and which files remain. download() blocks on a latch until the listener
 * reports, so each assertion sees a finished run. Server root and handlers are put back after each
 * change because other test classes share the server.
 */
package org.brivatix.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** DataDownloader against the portal stand-in, serving a data folder made here. */
@RunWith(RobolectricTestRunner.class)
public class DataDownloaderTest {
    static { PortalServer.shared(); }

    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private final PortalServer server = PortalServer.shared();
    private final Context context = RuntimeEnvironment.getApplication();
    private File served;
    private byte[] big;

    /** What the listener heard: null while running, "" when finished, else the failure. */
    private volatile String outcome;

    @Before
    public void serve() throws Exception {
        served = folder.newFolder("served");
        // 2 MiB + 1000 bytes spans three 1 MiB chunks: two full ones and one of 1000 bytes. The
        // chunk counts asserted below rely on this.
        big = new byte[2 * 1024 * 1024 + 1000];
        // Seed 1 makes the file contents the same on every run.
        new Random(1).nextBytes(big);
        Screens.write(new File(served, "Data/common.MPQ"), new byte[]{1, 2, 3});
        Screens.write(new File(served, "Data/sub/big.bin"), big);
        server.root = served;
    }

    @After
    public void restore() {
        // Points the shared server back at stubs/data, which the other test classes download from.
        server.root = new File("stubs/data").getAbsoluteFile();
    }

    private String download() throws Exception {
        // Either callback releases the latch; the 30 s timeout fails the test instead of hanging
        // it.
        CountDownLatch done = new CountDownLatch(1);
        // Reset so a previous run's outcome cannot satisfy this one.
        outcome = null;
        new DataDownloader().start(context, new DataDownloader.Listener() {
            @Override public void progress(long bytes, long total, double speed, String file) {}
            @Override public void finished(File data) { outcome = ""; done.countDown(); }
            @Override public void failed(String message) { outcome = message; done.countDown(); }
        });
        assertTrue(done.await(30, TimeUnit.SECONDS));
        return outcome;
    }

    private String version(String path) throws Exception {
        // Reads the served manifest and returns the version string stored under "#v:" plus the
        // path, so a test can write a matching .partver.
        return new org.json.JSONObject(new String(new java.net.URL(server.url + "data/manifest.json")
                .openStream().readAllBytes(), StandardCharsets.UTF_8)).getString("#v:" + path);
    }

    @Test
    public void downloadsEveryFileAndStampsItReady() throws Exception {
        assertFalse(DataDownloader.ready(context));
        assertEquals("", download());
        File data = DataDownloader.dataDir(context);
        assertArrayEquals(big, Files.readAllBytes(new File(data, "sub/big.bin").toPath()));
        assertTrue(DataDownloader.ready(context));
        // A file that changed size is no longer ready.
        Screens.write(new File(data, "sub/big.bin"), new byte[5]);
        assertFalse(DataDownloader.ready(context));
        // The next run fetches only that file again: three chunks.
        int chunks = server.chunks.get();
        assertEquals("", download());
        // Only big.bin's three chunks are fetched again; common.MPQ is left alone.
        assertEquals(chunks + 3, server.chunks.get());
    }

    @Test
    public void aRunWithNothingToFetchNeedsNoFreeSpace() throws Exception {
        assertEquals("", download());
        File data = DataDownloader.dataDir(context);
        // Deleting the ready stamp forces a run, but every file is already in place.
        new File(data, ".mythor-ok").delete();
        // This File reports zero usable space; ready() turning true afterwards shows the run
        // completed and rewrote the stamp without needing space.
        File full = new File(data.getPath()) { @Override public long getUsableSpace() { return 0; } };
        // run is private, so it is called by reflection with the patched folder.
        Method run = DataDownloader.class.getDeclaredMethod("run", File.class, DataDownloader.Listener.class);
        run.setAccessible(true);
        run.invoke(new DataDownloader(), full, new DataDownloader.Listener() {
            @Override public void progress(long bytes, long total, double speed, String file) {}
            @Override public void finished(File data) {}
            @Override public void failed(String message) {}
        });
        assertTrue(DataDownloader.ready(context));
    }

    @Test
    public void aPartResumesAtTheLastWholeChunkAndOneOfAnotherVersionIsDropped() throws Exception {
        File local = new File(DataDownloader.dataDir(context), "sub/big.bin");
        // 1.5 MB of this version: chunk 0 is kept, the half chunk is fetched again.
        Screens.write(new File(local.getPath() + ".part"), Arrays.copyOf(big, 1024 * 1024 + 512 * 1024));
        Screens.write(new File(local.getPath() + ".partver"), version("Data/sub/big.bin").getBytes(StandardCharsets.UTF_8));
        int chunks = server.chunks.get();
        assertEquals("", download());
        assertEquals(chunks + 3, server.chunks.get());   // common.MPQ, chunks 1 and 2
        assertArrayEquals(big, Files.readAllBytes(local.toPath()));

        local.delete();
        // Removing the finished file and its .ver makes big.bin count as missing, so the part file
        // is consulted again.
        new File(local.getPath() + ".ver").delete();
        Screens.write(new File(local.getPath() + ".part"), new byte[1024 * 1024]);
        // A .partver that does not match the manifest version makes the downloader drop the part
        // and fetch every chunk.
        Screens.write(new File(local.getPath() + ".partver"), "other".getBytes(StandardCharsets.UTF_8));
        chunks = server.chunks.get();
        assertEquals("", download());
        assertEquals(chunks + 3, server.chunks.get());   // chunks 0, 1 and 2
        assertArrayEquals(big, Files.readAllBytes(local.toPath()));
    }

    @Test
    public void aShortChunkIsRetried() throws Exception {
        AtomicInteger calls = new AtomicInteger();
        // Keeps the real chunk handler so it can be wrapped here and put back in the finally
        // block.
        HttpHandler real = server::chunk;
        server.server.removeContext("/data/chunks/");
        server.server.createContext("/data/chunks/", exchange -> {
            // Only the first common.MPQ request gets a well-formed 200 response carrying one byte
            // instead of three; every later request is served normally.
            if (exchange.getRequestURI().getPath().endsWith("common.MPQ") && calls.getAndIncrement() == 0) {
                exchange.sendResponseHeaders(200, 1);
                try (OutputStream out = exchange.getResponseBody()) { out.write(1); }
            } else real.handle(exchange);
        });
        try {
            assertEquals("", download());
            // Two calls show the short chunk was requested again, and the file ends with the full
            // 3 bytes.
            assertEquals(2, calls.get());
            assertArrayEquals(new byte[]{1, 2, 3},
                    Files.readAllBytes(new File(DataDownloader.dataDir(context), "common.MPQ").toPath()));
        } finally {
            server.server.removeContext("/data/chunks/");
            server.server.createContext("/data/chunks/", real);
        }
    }

    @Test
    public void hostileOrHugeManifestsAreRefusedBeforeWriting() throws Exception {
        HttpHandler real = server::manifest;
        try {
            String[] manifests = {
                    "{\"#chunks\":\"" + server.url + "data/chunks/\",\"Data/../escape\":1}",
                    "{\"#chunks\":\"" + server.url + "data/chunks/\",\"Data/huge\":1000000000000000}"};
            String[] messages = {"Se cortó la descarga (ruta inválida: Data/../escape). Toca Reintentar: sigue donde quedó.",
                    "No hay espacio suficiente"};
            for (int i = 0; i < 2; i++) {
                byte[] body = manifests[i].getBytes(StandardCharsets.UTF_8);
                server.server.removeContext("/data/manifest.json");
                server.server.createContext("/data/manifest.json", exchange -> {
                    exchange.sendResponseHeaders(200, body.length);
                    try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
                });
                // startsWith because each message goes on with further text after the prefix.
                assertTrue(download().startsWith(messages[i]));
            }
            // Neither refusal may leave a file behind: nothing next to the data folder, and no
            // part file for the huge entry.
            assertFalse(new File(DataDownloader.dataDir(context).getParentFile(), "escape").exists());
            assertFalse(new File(DataDownloader.dataDir(context), "huge.part").exists());
        } finally {
            server.server.removeContext("/data/manifest.json");
            server.server.createContext("/data/manifest.json", real);
        }
    }
}

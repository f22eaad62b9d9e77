/*
 * Runs Cocos2dxDownloader under Robolectric against a JDK HttpServer on a loopback port, with the
 * downloader's progress and finish methods shadowed so that each call is recorded in a static
 * list. Each test starts a fresh server with three routes: a fixed-length body, a chunked body
 * with no Content-Length, and a 404. A test creates a downloader and its tasks, then polls for
 * finish reports while draining the main looper. It then checks the recorded task ids, error codes
 * and bytes, or the file written to a temporary directory.
 */
package org.cocos2dx.lib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Engine downloads as the game asks for them: the downloader stand-in runs DownloadTask and
 * FileDownloadTask against a local HTTP server, and the results reach the game's natives.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class, instrumentedPackages = {"org.cocos2dx.lib"},
        shadows = {DownloadTaskTest.ShadowDownloader.class})
public class DownloadTaskTest {
    // This is 21 ASCII bytes, so its UTF-8 length is 21; the chunked route sends it as 5 + 16
    // bytes.
    private static final byte[] BODY = "level data 0123456789".getBytes(StandardCharsets.UTF_8);

    // Robolectric replaces these two static methods of Cocos2dxDownloader with the bodies below,
    // so reports land in plain lists instead of the real methods.
    @Implements(Cocos2dxDownloader.class)
    public static class ShadowDownloader {
        /**
         * These lists are static and shared by all tests, so startServer clears both of them
         * first. Each entry is {taskId, errCode, errStr, data}, and the ints are boxed as Integer,
         * so assertEquals against int literals matches.
         */
        static final List<Object[]> finished = new ArrayList<>();
        static final List<long[]> progress = new ArrayList<>();

        @Implementation
        protected static void nativeOnProgress(int id, int taskId, long dl, long dlnow, long dltotal) {
            // The downloader id is dropped, so index 2 holds dlnow; the chunked test expects it to
            // be 21 in the last report.
            progress.add(new long[]{taskId, dl, dlnow, dltotal});
        }

        @Implementation
        protected static void nativeOnFinish(int id, int taskId, int errCode, String errStr, byte[] data) {
            finished.add(new Object[]{taskId, errCode, errStr, data});
        }
    }

    private HttpServer server;
    private String base;

    @Before
    public void startServer() throws Exception {
        ShadowDownloader.finished.clear();
        ShadowDownloader.progress.clear();
        // Port 0 lets the OS pick a free port, which base reads back once the server has started.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/fixed", exchange -> {
            exchange.sendResponseHeaders(200, BODY.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(BODY);
            }
        });
        // Length 0 makes the JDK server send the body chunked, with no Content-Length.
        server.createContext("/chunked", exchange -> {
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(BODY, 0, 5);
                // The flush pushes out the first 5 bytes ahead of the rest, so the body arrives in
                // parts with no known total.
                os.flush();
                os.write(BODY, 5, BODY.length - 5);
            }
        });
        server.createContext("/missing", exchange -> {
            // A length of -1 sends the 404 with no body.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private void awaitFinished(int count) throws InterruptedException {
        // This runs up to 500 rounds of 10 ms, about five seconds, and idles the main looper each
        // round so anything queued there runs. It stops early once count reports are in.
        for (int i = 0; i < 500 && ShadowDownloader.finished.size() < count; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The count must match exactly, so an extra report fails here too.
        assertEquals(count, ShadowDownloader.finished.size());
    }

    @Test
    public void downloadsToMemory() throws Exception {
        Cocos2dxDownloader downloader = Cocos2dxDownloader.createDownloader(1, 5, 2);
        // With an empty path, the test expects the body to come back in the finish report's data
        // array.
        Cocos2dxDownloader.createTask(downloader, 7, base + "/fixed", "", "");
        awaitFinished(1);
        Object[] result = ShadowDownloader.finished.get(0);
        assertEquals(7, result[0]);
        assertEquals(0, result[1]);
        // Success means error code 0 and null error text.
        assertNull(result[2]);
        assertArrayEquals(BODY, (byte[]) result[3]);
    }

    @Test
    public void downloadsToFileWithoutContentLengthFinishingOnce() throws Exception {
        File dest = new File(Files.createTempDirectory("dl").toFile(), "level.bin");
        Cocos2dxDownloader downloader = Cocos2dxDownloader.createDownloader(1, 5, 1);
        Cocos2dxDownloader.createTask(downloader, 3, base + "/chunked", dest.getPath(), "");
        awaitFinished(1);
        // A further 100 ms and one more drain give any second finish for task 3 time to arrive,
        // and the next assert rejects it.
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ShadowDownloader.finished.size());
        assertEquals(0, ShadowDownloader.finished.get(0)[1]);
        assertArrayEquals(BODY, Files.readAllBytes(dest.toPath()));
        long[] last = ShadowDownloader.progress.get(ShadowDownloader.progress.size() - 1);
        assertEquals(BODY.length, last[2]);
    }

    @Test
    public void failsOverToTheBackupUrlAndStartsTheNextTask() throws Exception {
        File dest = new File(Files.createTempDirectory("dl").toFile(), "song.bin");
        // One task at a time: the second starts only once the first has finished.
        Cocos2dxDownloader downloader = Cocos2dxDownloader.createDownloader(1, 5, 1);
        // The primary URL answers 404, yet the task must finish with code 0 and the file must hold
        // the body, which is only possible through the backup URL.
        Cocos2dxDownloader.createTask(downloader, 1, base + "/missing", dest.getPath(), base + "/fixed");
        Cocos2dxDownloader.createTask(downloader, 2, base + "/missing", "", "");
        awaitFinished(2);
        assertEquals(1, ShadowDownloader.finished.get(0)[0]);
        assertEquals(0, ShadowDownloader.finished.get(0)[1]);
        assertArrayEquals(BODY, Files.readAllBytes(dest.toPath()));
        assertEquals(2, ShadowDownloader.finished.get(1)[0]);
        // Task 2 has no backup URL, so it reports the HTTP status 404 as its error code, and it is
        // reported second.
        assertEquals(404, ShadowDownloader.finished.get(1)[1]);
    }
}

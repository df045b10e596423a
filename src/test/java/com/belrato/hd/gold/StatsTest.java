/*
 * Robolectric tests for StatsController's path from sendCounterStats to POSTs at /stats/s on a
 * LocalServer. They cover in-memory batches, rows written to a file in filesDir while the activity
 * is stopped, and that file being sent on resume and then deleted. They also cover a size-capped
 * file sent in small batches, BgUploadService sending the file with no activity, and separators
 * stripped from row text. setUp gives each test a server that answers 200 and computes statsFile
 * from the controller's own prefix name. decoded URL-decodes a body so assertions can match rows
 * split on "|".
 */
package com.belrato.hd.gold;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class StatsTest {

    private LocalServer server;
    private Context context;
    private StatsController stats;
    private String statsFile;

    @Before
    public void setUp() throws Exception {
        AppHost.start();
        server = new LocalServer();
        server.answer(200);
        AppHost.pointAt(server);
        context = AppHost.app();
        stats = StatsController.sharedController();
        // This is the same file the tests check for on disk; its ".BG" sibling is checked by
        // adding that suffix.
        statsFile = context.getFilesDir().getPath() + "/" + stats.getSerializedStatsPrefixFileName(context);
    }

    @After
    public void tearDown() {
        server.close();
    }

    private void send(String counter, int count) {
        // The five trailing fields are always "k","p","c","f","g", so every row reads
        // counter,count,k,p,c,f,g, followed by whatever the controller appends.
        stats.sendCounterStats(context, counter, count, "k", "p", "c", "f", "g");
    }

    private static String decoded(LocalServer.Request request) {
        return URLDecoder.decode(request.body, StandardCharsets.UTF_8);
    }

    @Test
    public void rowsAreBatchedPostedSpilledOnPauseAndSentFromDiskOnce() throws Exception {
        ActivityController<gold> app = AppHost.launch();
        // Exactly STATS_BATCH_SIZE rows fill one batch and trigger one POST. The request is picked
        // out by its "batched,0," text.
        for (int i = 0; i < BelratoConfigs.STATS_BATCH_SIZE; i++) {
            send("batched", i);
        }
        String body = decoded(server.next("/stats/s", "batched,0,"));
        assertTrue(body, body.startsWith("p=,gplay|batched,0,k,p,c,f,g,"));
        // The "p=,gplay" header counts as one part when the body is split on "|". With a batch
        // size of 10, the body splits into 11 parts.
        assertEquals(BelratoConfigs.STATS_BATCH_SIZE + 1, body.split("\\|").length);

        app.pause().stop();
        // With the activity stopped, this row is expected in the file rather than in a POST, as
        // the next assertion checks.
        send("spilled", 1);
        assertTrue(FileUtil.getFileContent(statsFile).contains("spilled,1,k,p,c,f,g,"));

        app.restart().resume();
        assertTrue(decoded(server.next("/stats/s", "spilled,1,")).startsWith("p=,gplay|spilled,1,"));
        // After the rows are sent from disk, both the file and its ".BG" copy must disappear.
        AppHost.await(() -> !FileUtil.ifFileExist(statsFile) && !FileUtil.ifFileExist(statsFile + ".BG"));
        app.pause().stop().restart().resume();
        // A second pause and resume must not send the spilled row again within 1500 ms, so disk
        // rows are sent once.
        assertNull(server.next("/stats/s", "spilled,", 1500));

        // a failing server (code 1 on the device's HTTP stack too) is retried after 10 s; paused by
        // then, the rows go back to disk
        server.answer(500);
        app.pause().stop();
        send("refused", 1);
        app.restart().resume();
        assertNotNull(server.next("/stats/s", "refused,1,"));
        app.pause().stop();
        // Stopped before the retry, the refused row is expected back in the file, so the test
        // polls until it appears.
        AppHost.await(() -> FileUtil.getFileContent(statsFile).contains("refused,1,"));
    }

    @Test
    public void bgUploadServiceSendsTheRowsLeftOnDiskWithoutTheApp() throws Exception {
        send("left", 7);
        // Flushing puts the queued row on disk without any activity having been launched.
        stats.flushStatsToDisk(context);
        assertTrue(FileUtil.ifFileExist(statsFile));

        // The "path" extra tells the service which directory holds the stats file. onHandleWork is
        // called directly instead of going through a queue.
        Intent work = new Intent().putExtra("path", context.getFilesDir().getPath());
        Robolectric.buildService(BgUploadService.class).create().get().onHandleWork(work);
        assertNotNull(server.next("/stats/s", "left,7,k,p,c,f,g,"));
    }

    @Test
    public void aFullFileDropsItsOldestRowsAndDiskIsSentInBatches() throws Exception {
        ActivityController<gold> app = AppHost.launch();
        app.pause().stop();
        // These static limits shrink the file cap to 200 bytes and allow two rows per POST from
        // disk. They are not restored afterwards.
        BelratoConfigs.MAX_STATS_FILE_SIZE = 200;
        BelratoConfigs.STATS_FILE_BATCH_SIZE = 2;
        // All twelve rows are sent while stopped, so each goes to the capped file, and the oldest
        // rows are dropped to make room.
        for (int i = 0; i < 12; i++) {
            send("row" + i, i);
        }
        String kept = FileUtil.getFileContent(statsFile);
        assertFalse(kept.contains("row0,"));
        assertTrue(kept.contains("row11,"));
        // The file may go past the cap by up to 59 bytes, allowing for the row that crosses it.
        assertTrue(FileUtil.getFileSize(statsFile) < 200 + 60);

        app.restart().resume();
        StringBuilder sent = new StringBuilder();
        LocalServer.Request request;
        // Requests are drained until none matching "row" arrives within 2000 ms.
        while ((request = server.next("/stats/s", "row", 2000)) != null) {
            String rows = decoded(request);
            // Each POST from disk may hold at most three parts: the header and two rows.
            assertTrue(rows, rows.split("\\|").length <= 3);
            sent.append(rows);
        }
        for (int i = 0; i < 12; i++) {
            // The trailing comma stops "|row1," from matching "|row11,". For example,
            // "p=,gplay|row10,…|row11,…" split on "\|row11," gives 2 parts, so times is 1.
            int times = sent.toString().split("\\|row" + i + ",").length - 1;
            // Each row kept in the file must be sent exactly once, and each dropped row never.
            assertEquals("row" + i, kept.contains("row" + i + ",") ? 1 : 0, times);
        }
    }

    @Test
    public void rowsWaitForAFullBatchAndLoseTheirSeparators() throws Exception {
        AppHost.launch();
        // The launch's own java_stats request is taken first, so it is not counted as part of the
        // test's batch.
        assertNotNull(server.next("/stats/s", "java_stats"));
        // Starting at 1 sends one row fewer than a batch, so nothing should be posted yet.
        for (int i = 1; i < BelratoConfigs.STATS_BATCH_SIZE; i++) {
            send("a|b,c\"d", i);
        }
        // The counter "a|b,c\"d" is expected to arrive as "abcd", with its pipe, comma and quote
        // removed.
        assertNull(server.next("/stats/s", "abcd", 1000));
        send("a|b,c\"d", 0);
        String body = decoded(server.next("/stats/s", "abcd,"));
        // A full batch still splits into exactly the header plus STATS_BATCH_SIZE parts, so no "|"
        // survived inside any row.
        assertEquals(BelratoConfigs.STATS_BATCH_SIZE + 1, body.split("\\|").length);

        // sent as they are, rows with text beyond ASCII arrive whole
        BelratoConfigs.BASE_CONFIG.put("encode_stats", false);
        // The test polls the private isStatsDispatchInProgress flag until the previous POST
        // finishes, then builds the next batch.
        AppHost.await(() -> !(boolean) ReflectionHelpers.getField(stats, "isStatsDispatchInProgress"));
        for (int i = 0; i < BelratoConfigs.STATS_BATCH_SIZE; i++) {
            send("café", i);
        }
        assertNotNull(server.next("/stats/s", "café,0,k,p,c,f,g,"));
    }
}

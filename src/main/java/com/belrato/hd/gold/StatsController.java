/*
 * Collects counter stats as delimited rows, batches them, posts them over HTTP on background
 * threads, and saves them to a per-user file when sending is off or fails. New rows go into the
 * fill queue. flushStats moves them into the flush queue once a batch size or timeout is reached,
 * and then either hands them to a StatsThread or writes them to disk. The lifecycle hooks switch
 * the dispatch and queueing flags, and onAppCreate starts a repeating Handler task that sends a
 * per-interval "debug" count and retries disk uploads. isStatsDispatchInProgress allows one
 * StatsThread at a time and is shared by all paths. onAppCreate must run before onAppDestroy,
 * which uses its handler and runnable.
 */
package com.belrato.hd.gold;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;

public class StatsController {

    /**
     * Created on the first sharedController call; the lock is taken only while this is still null.
     */
    private static StatsController _statsController;
    /**
     * Combined with a "uid_os" prefix in getStatsFilePath, so each user id and install OS gets its
     * own file.
     */
    private static final String COUNTERSTAT_FILENAME = "unflushed_counter_stats.bin";
    private static final int MAX_RETRIES = 3;

    /**
     * Newline and '|' separate rows in the serialized and on-disk forms, and ',' separates the
     * prefix fields, so these characters are stripped from string columns.
     */
    private static final char[] INVALID_STATS_CHARS = new char[]{'\n', '\r', '|', ',', '\"'};
    private static final int STATS_COUNTER_COLUMN_LENGTH = 50;
    private static final String STAT_SERVER_URL_SUFFIX = "/stats/s";
    private Queue<String> statsFillQueue = new ConcurrentLinkedQueue<String>(); // fill queue, filled with new stats
    private Queue<String> statsFlushQueue = new ConcurrentLinkedQueue<String>(); // flush queue, copied from fill queue, cleared when flushed

    private Handler handler;
    private Runnable runnable;

    /**
     * True while a StatsThread owns a batch; flushStats, flushStatsFromMemory, sendStatsToServer
     * and readFromDiskAndSendToServer all skip or requeue work while it is set.
     */
    private boolean isStatsDispatchInProgress;

    /**
     * Starts false, so nothing is posted until onAppResumed enables dispatch.
     */
    private boolean isStatsDispatchEnabled = false;

    private boolean isStatsQueueingEnabled = true;

    /**
     * Starts at construction time, so the STATS_DISPATCH_TIMEOUT test in flushStats counts from
     * then until the first send.
     */
    private long lastDispatchTime = System.currentTimeMillis();
    private StatsThread statsThread;
    /**
     * Counts accepted calls to the public sendCounterStats and is reset to 0 on each tick of the
     * onAppCreate handler.
     */
    private final AtomicInteger statsInLastMin = new AtomicInteger(0);

    public static StatsController sharedController() {
        if (_statsController == null) {
            synchronized (StatsController.class) {
                if (_statsController == null) {
                    _statsController = new StatsController();
                }
            }
        }
        return _statsController;
    }

    private StatsController() {

    }

    /**
     * A null context is reported to Crashlytics as a non-fatal exception and the stat is dropped
     * without being counted.
     */
    public void sendCounterStats(Context context, String counter, int count, String kingdom, String phylum, String clas, String family, String genus) {
        if (context == null) {
            Crashlytics.logException(new RuntimeException("no context in send counter stats"));
            return;
        }
        statsInLastMin.incrementAndGet();
        StatCounter stat = new StatCounter(counter, count, kingdom, phylum, clas, family, genus);
        sendCounterStats(context, stat);
    }

    private void sendCounterStats(Context context, StatCounter statCounter) {
        // Cleaning must come before serialization so delimiter characters in the fields cannot
        // split the row; count, timestamp and version are not cleaned.
        statCounter.setTimeStampAndVersion(context);
        cleanStat(statCounter);
        String statString = statCounter.serializeStatsToRow(statCounter);
        statsFillQueue.add(statString);
        flushStats(context);
    }

    /**
     * Moves every pending row out of both queues and appends them to the stats file, one per line.
     * Example: flush queue ["a","b"] serializes to "|a|b" and is written as "\na\nb".
     */
    public void flushStatsToDisk(Context context) {
        if (statsFillQueue.size() != 0 || statsFlushQueue.size() != 0) {
            String stats;
            // Holding the lock means a StatsThread returning a batch to the flush queue cannot
            // slip in between the copy and the clears.
            synchronized (this) {
                statsFlushQueue.addAll(statsFillQueue);
                statsFillQueue.clear();
                stats = serializeStatsFlushQueue();
                statsFlushQueue.clear();
            }
            stats = stats.replace("|", "\n");
            // delete old stats to make space for new stats
            if (FileUtil.getFileSize(getStatsFilePath(context)) > BelratoConfigs.MAX_STATS_FILE_SIZE) {
                // Repeats the FileUtil batch call, STATS_FILE_BATCH_SIZE at a time, until the
                // reported file size is within MAX_STATS_FILE_SIZE, then appends the new rows.
                while (FileUtil.getFileSize(getStatsFilePath(context)) > BelratoConfigs.MAX_STATS_FILE_SIZE) {
                    FileUtil.getAndDeleteFileContentLineByLine(getStatsFilePath(context),
                            BelratoConfigs.STATS_FILE_BATCH_SIZE);
                }
            }
            FileUtil.putFileContent(getStatsFilePath(context), stats, true);
        }
    }

    protected void enableStatsDispatch() {
        if (!isStatsDispatchEnabled) {
            isStatsDispatchEnabled = true;
        }
    }

    protected void disableStatsDispatch() {
        isStatsDispatchEnabled = false;
    }

    protected void disableStatsQueueing () {
        isStatsQueueingEnabled = false;
    }

    protected void enableStatsQueueing () {
        if (!isStatsQueueingEnabled)
            isStatsQueueingEnabled = true;
    }

    protected void onAppCreate(final Context context) {
        // The no-argument Handler binds to the looper of the calling thread, so the runnable runs
        // there, once at once and then every STATS_HANDLER_TIMEOUT.
        handler = new Handler();
        runnable = new Runnable() {
            @Override
            public void run() {
                // The count sent is the number of stats received since the last tick; the row
                // skips the fill queue and cleanStat and goes straight out through
                // flushImmediateStats.
                StatCounter statCounter = new StatCounter("debug",statsInLastMin.intValue(),"java_stats","android","","","");
                statCounter.setTimeStampAndVersion(context);
                flushImmediateStats(statCounter.serializeStatsToRow(statCounter),context);
                statsInLastMin.set(0);
                flushStats(context);
                if (isStatsDispatchEnabled)
                    readFromDiskAndSendToServer(context);
                handler.postDelayed(runnable, BelratoConfigs.STATS_HANDLER_TIMEOUT);
            }
        };
        handler.post(runnable);
    }

    /**
     * Both flags are turned back on before the disk upload, since a disk batch is only posted
     * while dispatch is enabled.
     */
    protected void onAppResumed(Context context) {
        enableStatsQueueing();
        enableStatsDispatch();
        getStatsFilePath(context);
        readFromDiskAndSendToServer(context);
    }

    /**
     * With both flags off, any later stat is written straight to disk by flushStats. Clearing the
     * in-progress flag lets the next resume start a send; a running StatsThread sees dispatch off
     * on its next attempt and returns its batch to disk.
     */
    protected void onAppStop(Context context) {
        disableStatsDispatch();
        disableStatsQueueing();
        getStatsFilePath(context);
        isStatsDispatchInProgress = false;
    }

    /**
     * Only dispatch is turned off, so queueing stays on: later stats build up in memory and go to
     * disk once the flush queue exceeds MAX_STATS_QUEUE_SIZE or on the next pause.
     */
    protected void onAppPause(Context context) {
        disableStatsDispatch();
        flushStatsToDisk(context);
        isStatsDispatchInProgress = false;
    }

    protected void onAppDestroy() {
        handler.removeCallbacks(runnable);
    }

    private String getStatsFilePath(Context context) {
        // Example: uid "u1" and OS "gplay" give filesDir + "/u1_gplay" + COUNTERSTAT_FILENAME; an
        // empty uid gives "/_gplay…", the extra file that readFromDiskAndSendToServer also reads.
        return context.getApplicationContext().getFilesDir().getPath() + "/"+getSerializedStatsPrefix(context).replace(",", "_") + COUNTERSTAT_FILENAME;
    }

    /**
     * There are three outcomes. With both flags off, rows go straight to disk. Once the batch size
     * or the dispatch timeout is reached, they are moved into the flush queue and then sent or,
     * past the queue limit, written to disk. Otherwise they wait in the fill queue.
     */
    public void flushStats(Context context) {
        // flush directly to disk if both dispatch and queueing are disabled
        if (!isStatsDispatchEnabled && !isStatsQueueingEnabled) {
            // in case stats queue has been disabled, save the stats to disk to send later
            flushStatsToDisk(context);
        } else if (statsFillQueue.size() >= BelratoConfigs.STATS_BATCH_SIZE
                || System.currentTimeMillis() - lastDispatchTime >= BelratoConfigs.STATS_DISPATCH_TIMEOUT) {
            // While a send is running, new rows stay in the fill queue, so one batch is not mixed
            // into another.
            if (!isStatsDispatchInProgress && statsFillQueue.size() > 0) {
                synchronized (this) {
                    statsFlushQueue.addAll(statsFillQueue);
                    statsFillQueue.clear();
                }
            }

            // send to the stats server if dispatch is enabled, otherwise save to disk once the flush queue exceeds the max limit
            if (isStatsDispatchEnabled) {
                flushStatsFromMemory(context);
            } else if (statsFlushQueue.size() > BelratoConfigs.MAX_STATS_QUEUE_SIZE){
                flushStatsToDisk(context);
            }
        }
    }

    /**
     * Starts a new thread for each call and posts one row as "uid,os|row", URL-encoded when
     * BASE_CONFIG sets encode_stats. The result is only logged: a failed post is not retried or
     * saved.
     */
    private void flushImmediateStats(final String stats, final Context context){
        new Thread(new Runnable() {
            @Override
            public void run() {
                String statstobesent = getSerializedStatsPrefix(context) + "|" + stats;
                boolean bEncodeStatsPostData = false;
                try {
                    if(BelratoConfigs.BASE_CONFIG!=null)
                        bEncodeStatsPostData = BelratoConfigs.BASE_CONFIG.getBoolean("encode_stats");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if(bEncodeStatsPostData) {
                    try {
                        statstobesent = URLEncoder.encode(statstobesent, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
                if (BelratoConfigs.BINGO_STATS_SERVER_ADDRESS != null
                        && !BelratoConfigs.BINGO_STATS_SERVER_ADDRESS.isEmpty())
                {
                    HttpResponse response = Utils.postRequest(BelratoConfigs.BINGO_STATS_SERVER_ADDRESS + STAT_SERVER_URL_SUFFIX, "p=" + statstobesent);
                    if (response.getStatusCode() == HttpURLConnection.HTTP_OK) {
                        Log.d("Stat flush","success");
                    } else {
                        Log.e("FlushImmediateStats","Failed to send immediate stats call with error code " + response.getStatusCode());
                    }
                } else if (BelratoConfigs.FALLBACK_STAT_SERVER_ADDRESS != null && !BelratoConfigs.FALLBACK_STAT_SERVER_ADDRESS.isEmpty()) {
                    // When the primary address is empty, the fallback is copied into the shared
                    // primary field, so later sends by StatsThread use it too.
                    BelratoConfigs.BINGO_STATS_SERVER_ADDRESS = BelratoConfigs.FALLBACK_STAT_SERVER_ADDRESS;
                    HttpResponse response = Utils.postRequest(BelratoConfigs.BINGO_STATS_SERVER_ADDRESS + STAT_SERVER_URL_SUFFIX, "p=" + statstobesent);
                    if (response.getStatusCode() == HttpURLConnection.HTTP_OK) {
                        Log.d("Stat flush","success");
                    } else {
                        Log.e("FlushImmediateStats","Failed to send immediate stats call with error code " + response.getStatusCode());
                    }
                }
            }
        }).start();
    }


    /**
     * Does nothing while a send is in progress, which leaves the flush queue to be picked up by
     * the running thread's chained call after it succeeds.
     */
    private void flushStatsFromMemory(Context context) {
        if (!statsFlushQueue.isEmpty()) {
            if (!isStatsDispatchInProgress) {
                String stats;
                synchronized (this) {
                    stats = serializeStatsFlushQueue();
                    statsFlushQueue.clear();
                }
                sendStatsToServer(stats, false, context);
                // in case stats queue exceeds the max limit for stats queue, flush the stats to disk and clean the stats queue
                if (statsFlushQueue.size() >= BelratoConfigs.MAX_STATS_QUEUE_SIZE) {
                    flushStatsToDisk(context);
                    statsFlushQueue.clear();
                    lastDispatchTime = System.currentTimeMillis();
                }
            }
        }
    }

    private void sendStatsToServer(String stats, boolean fromDisk, Context context) {
        if (!isStatsDispatchInProgress) {
            // send the stats to server
            isStatsDispatchInProgress = true;
            // Resetting the time here restarts the STATS_DISPATCH_TIMEOUT window in flushStats.
            lastDispatchTime = System.currentTimeMillis();
            statsThread = new StatsThread(stats, fromDisk, context);
            statsThread.start();
        } else {
            // A batch that arrives while another send is running goes back to the fill queue as
            // rows split on newlines.
            statsFillQueue.addAll(convertStatsToList(stats));
        }
    }

    /**
     * Puts "|" before every row, so a non-empty result starts with "|": ["a","b"] becomes "|a|b",
     * and an empty queue gives "". StatsThread relies on the leading bar to separate the rows from
     * its prefix.
     */
    private String serializeStatsFlushQueue() {
        String serializedStats = "";
        if (!statsFlushQueue.isEmpty()) {
            StringBuilder builder = new StringBuilder();
            for (String serializedStat : statsFlushQueue) {
                builder.append("|").append(serializedStat);
            }
            return serializedStats + builder.toString();
        }
        return serializedStats;
    }

    /**
     * Only the six string columns from the constructor are sanitized.
     */
    private void cleanStat(StatCounter statCounter) {

        statCounter.setCounter(checkAndResizeStatVal(statCounter.getCounter()));

        statCounter.setKingdom(checkAndResizeStatVal(statCounter.getKingdom()));

        statCounter.setFamily(checkAndResizeStatVal(statCounter.getFamily()));

        statCounter.setGenus(checkAndResizeStatVal(statCounter.getGenus()));

        statCounter.setClas(checkAndResizeStatVal(statCounter.getClas()));

        statCounter.setPhylum(checkAndResizeStatVal(statCounter.getPhylum()));

    }

    // strips characters that would break the row format and truncates to the column length
    private String checkAndResizeStatVal(String value) {
        // Example: "a|b,c" becomes "abc"; a 60-character result is cut to its first 50 characters.
        String statStr = value;
        for (int i = 0; i < INVALID_STATS_CHARS.length; i++) {
            String statCharToReplace = Character.toString(INVALID_STATS_CHARS[i]);
            statStr = statStr.replace(statCharToReplace, "");
        }

        if (statStr.length() > STATS_COUNTER_COLUMN_LENGTH) {
            statStr = statStr.substring(0, STATS_COUNTER_COLUMN_LENGTH);
        }

        return statStr;
    }

    /**
     * Reads a batch from the ".BG" path first, turning newlines into "|". If renaming the live
     * file to ".BG" succeeds, it reads that path again and appends the result. It then appends the
     * empty-uid "_gplay" file if one exists, and posts the combined string with fromDisk set. New
     * stats keep going to the live file name while the upload runs.
     */
    public void readFromDiskAndSendToServer(Context context) {
        if (!isStatsDispatchInProgress) {
            // rename unflushed counter stats to a temp file so that stats can be saved on disk while the current file is being sent
            // to server asynchronously
            String tempStatsfilePath = getStatsFilePath(context) + ".BG";
            // read data from file
            String statsString = FileUtil.getFormattedContent(tempStatsfilePath, BelratoConfigs.STATS_FILE_BATCH_SIZE, "\n", "|").replace("\n", "|");

            // rename counter stats files to another temp file
            if (FileUtil.fileRename(getStatsFilePath(context), tempStatsfilePath)) {
                statsString = statsString + FileUtil.getFormattedContent(tempStatsfilePath, BelratoConfigs.STATS_FILE_BATCH_SIZE, "\n", "|");
            }

            if (FileUtil.ifFileExist(context.getApplicationContext().getFilesDir().getPath() + "/_gplay" + COUNTERSTAT_FILENAME)) {
                String gplayStatsString = FileUtil.getFormattedContent(context.getApplicationContext().getFilesDir().getPath() + "/_gplay" + COUNTERSTAT_FILENAME, BelratoConfigs.STATS_FILE_BATCH_SIZE, "\n", "|");
                statsString = statsString + gplayStatsString;
            }

            if (!statsString.isEmpty()) {
                // send the stats to server
                sendStatsToServer(statsString, true, context);
            }
        }
    }

    /**
     * Returns "uid,os", e.g. "u1,gplay". A failed preference read leaves uid empty. installOS
     * stays "gplay" when APP_CONFIG is null, and a missing key throws JSONException, which also
     * leaves "gplay".
     */
    public String getSerializedStatsPrefix(Context context) {

        // userid
        String uid = "";

        try{

            uid = context.getSharedPreferences("Cocos2dxPrefsFile", Context.MODE_PRIVATE).getString("mf:t:user_configuration_pid", "");

        }catch (Exception e){

            Log.e("statsCountBackground", "some exception", e);

        }

        // install os
        String osValue = "gplay";
        try {
            osValue = BelratoConfigs.APP_CONFIG != null ?
                    BelratoConfigs.APP_CONFIG.getString("installOS") : "gplay";
        } catch (JSONException e) {
        }

        return   uid + "," + osValue;
    }

    /**
     * Builds the same value as the file-name part of getStatsFilePath, without the directory, e.g.
     * "u1_gplay" + COUNTERSTAT_FILENAME.
     */
    public String getSerializedStatsPrefixFileName(Context context) {
        // userid
        String uid = "";
        try{

            uid = context.getSharedPreferences("Cocos2dxPrefsFile", Context.MODE_PRIVATE).getString("mf:t:user_configuration_pid", "");

        }catch (Exception e){

            Log.e("statsCountBackground", "some exception", e);

        }

        // install os
        String osValue = "gplay";
        try {
            osValue = BelratoConfigs.APP_CONFIG != null ?
                    BelratoConfigs.APP_CONFIG.getString("installOS") : "gplay";
        } catch (JSONException e) {
        }

        String prefixFileName =  uid + "," + osValue;

        return prefixFileName.replace(",","_") + COUNTERSTAT_FILENAME;
    }

    private ConcurrentLinkedQueue<String> convertStatsToList(String stats) {
        ConcurrentLinkedQueue<String> statsToSend = new ConcurrentLinkedQueue<String>();
        // Splits on newlines only, and String.split keeps a leading empty element but drops
        // trailing ones: "\na\nb" gives ["", "a", "b"], and a string with no newline gives one
        // element.
        String[] statsArray = stats.split("\n");
        for (String stat : statsArray) {
            statsToSend.add(stat);
        }
        return statsToSend;
    }

    /**
     * The listener runs on the new background thread, not the caller's thread, after the write
     * finishes.
     */
    public void flushStatsToDiskAsync(final Context context, final OnDiskFlushCompleteListener onDiskFlushCompleteListener) {
        new Thread(new Runnable() {
            public void run() {
                flushStatsToDisk(context);
                if (onDiskFlushCompleteListener != null) {
                    onDiskFlushCompleteListener.onDiskFlushCompleted();
                }
            }
        }).start();
    }

    public interface OnDiskFlushCompleteListener {
        public void onDiskFlushCompleted();
    }

    /**
     * Sends one batch with up to MAX_RETRIES posts. On success it chains the next batch from the
     * same source, memory or disk; otherwise it puts the batch back in the flush queue and writes
     * it to disk.
     */
    class StatsThread extends Thread {

        private Context context;
        private String stats;
        private boolean fromDisk;

        public StatsThread(String stats, boolean fromDisk, Context context) {
            this.fromDisk = fromDisk;
            this.stats = stats;
            this.context = context;
        }

        public String getStats() {
            return stats;
        }

        public void setStats(String stats) {
            this.stats = stats;
        }

        @Override
        public void run() {
            HttpResponse response = null;

            // The prefix is joined without a separator, so a flush-queue batch "|a|b" is sent as
            // "uid,os|a|b".
            String statstobesent = getSerializedStatsPrefix(context) + stats;
            boolean bEncodeStatsPostData = false;
            try {
                if(BelratoConfigs.BASE_CONFIG!=null)
                    bEncodeStatsPostData = BelratoConfigs.BASE_CONFIG.getBoolean("encode_stats");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if(bEncodeStatsPostData)
            {
                try {
                    statstobesent = URLEncoder.encode(statstobesent,"UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }

            // A primary address is required; if it is empty, the fallback is copied into it, and
            // the thread returns when the fallback is empty too.
            if (BelratoConfigs.BINGO_STATS_SERVER_ADDRESS == null
                    || BelratoConfigs.BINGO_STATS_SERVER_ADDRESS.isEmpty()) {
                if (BelratoConfigs.FALLBACK_STAT_SERVER_ADDRESS == null
                        || BelratoConfigs.FALLBACK_STAT_SERVER_ADDRESS.isEmpty()) {
                    return;
                }
                BelratoConfigs.BINGO_STATS_SERVER_ADDRESS = BelratoConfigs.FALLBACK_STAT_SERVER_ADDRESS;
            }

            for (int counter = 1; counter <= MAX_RETRIES; counter++) {
                // Dispatch is checked before every attempt, so a pause or stop during retries
                // sends the batch to disk instead of posting it.
                if(!isStatsDispatchEnabled){
                    synchronized (StatsController.this) {
                        statsFlushQueue.addAll(convertStatsToList(stats));
                    }
                    flushStatsToDisk(context);
                    isStatsDispatchInProgress = false;
                    return;
                }
                response = Utils.postRequest(BelratoConfigs.BINGO_STATS_SERVER_ADDRESS + STAT_SERVER_URL_SUFFIX, "p=" + statstobesent);
                // The flag is cleared after each post so the chained readFromDiskAndSendToServer
                // or flushStatsFromMemory can start the next thread.
                isStatsDispatchInProgress = false;
                // The chain also continues when the flush queue has grown past
                // MAX_STATS_QUEUE_SIZE, even if this post failed.
                if (response.getStatusCode() == HttpURLConnection.HTTP_OK || statsFlushQueue.size() > BelratoConfigs.MAX_STATS_QUEUE_SIZE) {
                    if (fromDisk) {
                        readFromDiskAndSendToServer(context);
                    } else {
                        flushStatsFromMemory(context);
                    }
                    return;
                } else if (response.getStatusCode() == 1) {
                    try {
                        // Only for a status code of 1 does the wait grow with the attempt: 10 s,
                        // 20 s, then 30 s. Any other non-OK code retries at once.
                        Thread.sleep(counter * 10000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
            // After every attempt fails, the batch is returned to the flush queue under the
            // controller's lock and appended to the stats file.
            isStatsDispatchInProgress = false;
            synchronized (StatsController.this) {
                statsFlushQueue.addAll(convertStatsToList(stats));
            }
            flushStatsToDisk(context);
        }
    }
}

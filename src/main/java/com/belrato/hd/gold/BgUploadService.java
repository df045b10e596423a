package com.belrato.hd.gold;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.core.app.TpgJobIntentService;

/**
 * Sends the stats rows left on disk to the stats server, also when the app is not running. The
 * work's "path" extra is the files folder that holds the stats file.
 */
public class BgUploadService extends TpgJobIntentService {
    /**
     * JobIntentService keys work by this id, so it must differ from the ids of the other job
     * services.
     */
    static final int JOB_ID = 9112;

    static void enqueueWork(Context context, Intent work) {
        enqueueWork(context, BgUploadService.class, JOB_ID, work);
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        String path = intent.getStringExtra("path");
        BelratoConfigs.initConfigs(getApplicationContext());
        StatsController statsController = StatsController.sharedController();
        // There is nothing to send without a path or a stats file. The folder comes from the
        // extra, but the file name comes from the controller.
        if (path == null || !FileUtil.ifFileExist(path + "/" + statsController.getSerializedStatsPrefixFileName(this))) {
            return;
        }
        // Dispatch is turned on before the rows are read, so the send is not skipped.
        statsController.enableStatsDispatch();
        statsController.readFromDiskAndSendToServer(this);
    }
}

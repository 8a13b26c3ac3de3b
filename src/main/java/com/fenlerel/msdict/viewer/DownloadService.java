package com.fenlerel.msdict.viewer;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.fenlerel.format.DictionaryHeader;
import com.fenlerel.msdict.viewer.manager.DictionaryEngine;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Downloads the dictionaries for offline use. Started with the action {@link #ACTION_START}, it
 * asks the content server for every file of the app's dictionaries that is not on the device
 * (all files of a dictionary whose server version differs from the one on the device), sends
 * {@link #ACTION_DB_SIZE} with the total size in bytes ({@link #EXTRA_DB_SIZE}), fetches the files
 * and sends {@link #ACTION_DOWNLOAD_COMPLETED} when all arrived. The broadcasts are local
 * (LocalBroadcastManager). A failed download sends no completion and leaves what arrived.
 */
public class DownloadService extends Service {

    public static final String ACTION_START = "com.fenlerel.msdict.START";
    public static final String ACTION_DB_SIZE = "com.fenlerel.msdict.intent.action.DB_SIZE";
    public static final String ACTION_DOWNLOAD_COMPLETED = "com.fenlerel.msdict.intent.action.DOWNLOAD_COMPLETED";
    public static final String EXTRA_DB_SIZE = "extra-db-size";

    private static final String TAG = "DownloadService";

    /**
     * Static and volatile so other components can read the state without binding. running is
     * written on the main thread; downloading is also written on the worker thread.
     */
    private static volatile boolean running;
    private static volatile boolean downloading;

    private Thread worker;

    /** Files are being fetched. */
    public static boolean isDownloading() {
        return downloading;
    }

    /** The service exists (started and not yet stopped). */
    public static boolean isRunning() {
        return running;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        running = true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        // Only one worker runs at a time, and a second START while it works is ignored. Another
        // action while idle stops the service at once. While busy, stopping is left to the worker.
        if (intent != null && ACTION_START.equals(intent.getAction()) && worker == null) {
            // Set before the thread starts, so isDownloading is already true when onStartCommand
            // returns.
            downloading = true;
            worker = new Thread(new Runnable() {
                @Override
                public void run() {
                    download();
                }
            }, "DownloadService");
            worker.start();
        } else if (worker == null) {
            stopSelf(startId);
        }
        // The service is not restarted after its process is killed. Files fetched before then
        // stay, and the rest wait for the next START.
        return START_NOT_STICKY;
    }

    private void download() {
        DictionaryEngine engine = DictionaryEngine.of(this);
        boolean ok = true;
        try {
            // Each job is {dictionary id, file}.
            List<String[]> jobs = new ArrayList<>();
            long total = 0;
            for (Dictionary d : engine.getDictionaries()) {
                String id = d.getId();
                DictionaryHeader remote = engine.fetchRemoteHeader(id);
                List<String> files;
                if (!remote.getVersionName().equals(d.getVersion())) {
                    // Another version on the server: its header and index first, then every file
                    // of the new index.
                    total += Math.max(0, engine.getRemoteSize(id, "HEADER"))
                            + Math.max(0, engine.getRemoteSize(id, "REC_0"));
                    // HEADER and REC_0 are fetched here, before the size is sent, because getFiles
                    // reads the new index. Their sizes still count toward total. A negative size
                    // counts as 0.
                    engine.fetch(id, "HEADER", false);
                    engine.fetch(id, "REC_0", false);
                    files = engine.getFiles(id);
                } else {
                    // Same version: only the files not yet on the device.
                    files = engine.getMissingFiles(id);
                }
                for (String file : files) {
                    jobs.add(new String[]{id, file});
                }
            }
            // All sizes are summed before any job runs, so ACTION_DB_SIZE always comes before the
            // data it measures.
            for (String[] job : jobs) {
                total += Math.max(0, engine.getRemoteSize(job[0], job[1]));
            }
            send(new Intent(ACTION_DB_SIZE).putExtra(EXTRA_DB_SIZE, total));
            // The first IOException ends the loop. Later jobs are not tried, and files already
            // fetched stay.
            for (String[] job : jobs) {
                engine.fetch(job[0], job[1], false);
            }
        } catch (IOException e) {
            ok = false;
            Log.w(TAG, "download failed", e);
        } finally {
            downloading = false;
        }
        if (ok) {
            send(new Intent(ACTION_DOWNLOAD_COMPLETED));
        }
        // worker is cleared on the main thread, where onStartCommand reads it, so a new START sees
        // either the running worker or none.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                worker = null;
                stopSelf();
            }
        });
    }

    private void send(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    public void onDestroy() {
        running = false;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

/*
 * Downloads files on the IntentService worker thread, one queued request at a time, and reports
 * each stage through app-local broadcasts: DOWNLOADING, PROGRESS, then DOWNLOADED, CANCELLED or
 * ERROR. CANCEL requests are read in onStartCommand on the main thread, which is why the current
 * download's URI, timestamp and cancel flag are volatile fields shared between the two threads.
 * downloadFile works out the target file, holds a Wi-Fi lock and runs FileFetcher with a
 * ProgressBroadcaster. That listener passes the cancel flag back to the fetcher on each progress
 * callback.
 */
package com.mivorio.dev798759.app1041014;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Identify the download running now; onHandleIntent writes them and onStartCommand compares
     * CANCEL requests against them.
     */
    private volatile long timestamp;
    private volatile String fromUri;
    private volatile boolean cancelled;

    /**
     * Returns the target file on success, or the existing file when overwrite is false. It returns
     * null on a null argument or an IOException, and throws when no file name can be guessed.
     */
    private File downloadFile(String fromUri, String toPath, String fileHeader, Collection<String> mimeTypes, boolean overwrite, Intent originalIntent) {
        if (fromUri != null && toPath != null) {
            File toFile = new File(toPath);

            if (toFile.isDirectory()) {
                String toFileName = URLUtil.guessFileName(fromUri, null, null);

                if (toFileName != null) {
                    toFile = new File(toFile, toFileName);
                } else {
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                }
            }

            // With overwrite off, an existing file is returned untouched, and the caller reports
            // it as DOWNLOADED without fetching.
            if (overwrite || !toFile.exists()) {
                WifiManager.WifiLock lock = ((WifiManager) getApplicationContext()
                        .getSystemService(Context.WIFI_SERVICE))
                        .createWifiLock(WifiManager.WIFI_MODE_FULL,
                                "Mivorio-FileDownloader");

                try {
                    if (lock != null) {
                        // Not reference-counted, so the single release in the finally block frees
                        // the lock.
                        lock.setReferenceCounted(false);

                        // If the lock cannot be acquired, the download still goes ahead without
                        // it.
                        try {
                            lock.acquire();
                        } catch (UnsupportedOperationException e) {
                            //fail silently
                            e.printStackTrace();
                        }
                    }

                    String toAbsPath = toFile.getAbsolutePath();

                    Intent intent = new Intent();
                    intent.setAction("com.mivorio.dev798759.app1041014.FileDownloader.broadcast.DOWNLOADING");
                    intent.addCategory("android.intent.category.DEFAULT");
                    // The request's extras are copied first so receivers can match the broadcast
                    // to their request. FROM_URI and the resolved absolute TO_PATH then overwrite
                    // any copied values.
                    if (originalIntent != null) {
                        intent.putExtras(originalIntent.getExtras());
                    }
                    intent.putExtra("com.mivorio.dev798759.app1041014.extra.FROM_URI", fromUri);
                    intent.putExtra("com.mivorio.dev798759.app1041014.extra.TO_PATH", toAbsPath);
                    broadcastManager.sendBroadcast(intent);

                    // Kept in a field so that a CANCEL or onDestroy on the main thread can flag
                    // this download's listener.
                    progressListener = new ProgressBroadcaster(fromUri, new Intent(originalIntent));

                    FileFetcher.fetch(fromUri, toFile, fileHeader, mimeTypes, progressListener);
                    return toFile;
                } catch (IOException e) {
                    e.printStackTrace();
                    broadcastError(fromUri, e.getMessage(), originalIntent);
                } finally {
                    // Runs on every exit, including the exception paths.
                    if (lock != null && lock.isHeld()) {
                        lock.release();
                    }
                }
            } else {
                return toFile;
            }
        }

        return null;
    }

    private void broadcastCancelled(String fromUri, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev798759.app1041014.FileDownloader.broadcast.CANCELLED");
        intent.addCategory("android.intent.category.DEFAULT");
        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra("com.mivorio.dev798759.app1041014.extra.FROM_URI", fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String fromUri, String message, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev798759.app1041014.FileDownloader.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra("com.mivorio.dev798759.app1041014.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev798759.app1041014.extra.ERROR_MESSAGE", message);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Set in onCreate before any intent is handled; every broadcast here goes through it.
     */
    LocalBroadcastManager broadcastManager;
    volatile ProgressBroadcaster progressListener;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Stops the running fetch at its next progress callback when the service is torn down.
        cancelled = true;

        if (progressListener != null) {
            progressListener.cancelled = true;
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A CANCEL was handled in onStartCommand; it only passes through here so that the queue
        // stops the service once it is empty.
        if ("com.mivorio.dev798759.app1041014.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        // Cleared per request, so a cancel aimed at an earlier download does not stop this one.
        cancelled = false;
        fromUri = intent.getStringExtra("com.mivorio.dev798759.app1041014.extra.FROM_URI");
        timestamp = intent.getLongExtra("com.mivorio.dev798759.app1041014.extra.TIMESTAMP", 0L);
        String toPath = intent.getStringExtra("com.mivorio.dev798759.app1041014.extra.TO_PATH");
        String fileHeader = intent.getStringExtra("com.mivorio.dev798759.app1041014.extra.ACCEPT_HEADER");
        ArrayList<String> mimeTypes = intent.getStringArrayListExtra("com.mivorio.dev798759.app1041014.extra.UNACCEPTABLE_MIME_TYPES");
        // Existing files are overwritten unless the request says otherwise.
        boolean overwrite = intent.getBooleanExtra("com.mivorio.dev798759.app1041014.extra.OVERWRITE", true);

        if (fromUri != null && toPath != null) {
            File toFile = downloadFile(fromUri, toPath, fileHeader, mimeTypes, overwrite, intent);

            // Cancellation is checked first, so a stopped download reports CANCELLED even if a
            // file object came back.
            if (cancelled) {
                broadcastCancelled(fromUri, intent);
            } else if (toFile != null) {
                String toAbsPath = toFile.getAbsolutePath();
                Intent doneIntent = new Intent();
                doneIntent.setAction("com.mivorio.dev798759.app1041014.FileDownloader.broadcast.DOWNLOADED");
                doneIntent.addCategory("android.intent.category.DEFAULT");
                if (intent != null) {
                    doneIntent.putExtras(intent.getExtras());
                }
                doneIntent.putExtra("com.mivorio.dev798759.app1041014.extra.FROM_URI", fromUri);
                doneIntent.putExtra("com.mivorio.dev798759.app1041014.extra.TO_PATH", toAbsPath);
                broadcastManager.sendBroadcast(doneIntent);
            }
        } else {
            // A missing URI or path is reported as ERROR; fromUri may be null here.
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String intentAction = intent.getAction();

            if (intentAction != null && intentAction.equals("com.mivorio.dev798759.app1041014.FileDownloader.action.CANCEL")) {
                String cancelUri = intent.getStringExtra("com.mivorio.dev798759.app1041014.extra.FROM_URI");
                long cancelTimestamp = intent.getLongExtra("com.mivorio.dev798759.app1041014.extra.TIMESTAMP", 0L);

                // A zero on either side skips the check. Otherwise a cancel stamped 900 is ignored
                // while a download stamped 1000 runs, because it targeted an older request for the
                // same URI.
                boolean timestampOk = cancelTimestamp == 0 || timestamp == 0 || cancelTimestamp >= timestamp;

                // A cancel without FROM_URI stops whatever is running; an empty one stops nothing.
                if (cancelUri == null || (cancelUri.length() > 0 && cancelUri.equals(fromUri) && timestampOk)) {
                    cancelled = true;

                    // The download's own thread broadcasts CANCELLED once its fetch stops; the
                    // downloads queued behind it still run.
                    if (progressListener != null) {
                        progressListener.cancelled = true;
                    }
                }
            }
        }

        // CANCEL intents are queued too, as the comment in onHandleIntent relies on.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Turns fetch progress into PROGRESS broadcasts and hands the cancel flag back to the fetcher.
     */
    private final class ProgressBroadcaster implements FileFetcher.ProgressListener {
        private String fromUri;
        private long totalBytes;
        private Intent originalIntent;

        ProgressBroadcaster(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        /**
         * Written from the main thread by onStartCommand or onDestroy and read on the worker
         * thread.
         */
        volatile boolean cancelled;

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        @Override
        public final boolean onProgress(long downloadedBytes) {
            if (!cancelled) {
                Intent intent = new Intent();
                intent.setAction("com.mivorio.dev798759.app1041014.FileDownloader.broadcast.PROGRESS");
                intent.addCategory("android.intent.category.DEFAULT");
                if (originalIntent != null) {
                    intent.putExtras(originalIntent.getExtras());
                }
                intent.putExtra("com.mivorio.dev798759.app1041014.extra.FROM_URI", fromUri);
                intent.putExtra("com.mivorio.dev798759.app1041014.extra.PROGRESS_BYTES", downloadedBytes);
                // Holds the last value given to setTotalBytes, or 0 if none was given.
                intent.putExtra("com.mivorio.dev798759.app1041014.extra.TOTAL_BYTES", totalBytes);
                broadcastManager.sendBroadcast(intent);
            }

            return cancelled;
        }

        @Override
        public final int getChunkSize() {
            // 5% of the total, but never below 2097152. A 100,000,000-byte file gives 5,000,000; a
            // 10,000,000-byte file gives 500,000, so 2097152 is used; an unknown total of 0 also
            // gives 2097152.
            return Math.max((int) (totalBytes * 0.05), 2097152);
        }
    }
}

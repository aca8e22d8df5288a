/*
 * Each path gives exactly one progress report, in path order, so the listener gets as many results
 * as there were paths.
 */
package com.mivorio.dev798759.app1041014;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the files at the given paths in the background and tells its listener, on the main
 * thread, whether each delete succeeded.
 */
public class FileDeleteTask extends AsyncTask<String, Boolean, Void> {

    public interface DeleteResultListener {
        void onDeleteProgress(boolean result);
    }

    private final DeleteResultListener listener;

    public FileDeleteTask(DeleteResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected Void doInBackground(String... paths) {
        for (String path : paths) {
            // A null path counts as a failed delete instead of throwing. File.delete also returns
            // false for a missing file or a non-empty directory.
            publishProgress(path != null && new File(path).delete());
        }
        return null;
    }

    @Override
    protected void onProgressUpdate(Boolean... results) {
        // Each publishProgress call passes one value, so results[0] is that value. A null listener
        // just drops it.
        if (listener != null) listener.onDeleteProgress(results[0]);
    }
}

package com.mivorio.dev546104.app985278;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the files at the given paths on a worker thread and reports to the callback on the main
 * thread. A path whose file is already gone counts as deleted.
 */
public class AsyncFileDeleter extends AsyncTask<String, Void, Boolean> {
    private final FileDeleteCallback callback;

    public AsyncFileDeleter(FileDeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean deleted = true;
        for (String path : paths) {
            File file = new File(path);
            if (file.exists() && !file.delete()) {
                deleted = false;
            }
        }
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        if (callback != null) {
            callback.onDeleted(deleted);
        }
    }
}

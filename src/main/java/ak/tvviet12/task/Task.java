/*
 * An AsyncTask that reports its start, each item passed to publishProgress and its end to the
 * TaskManager set on it. That manager passes the reports on only while the task is its current
 * one. With no manager set, the task runs but reports nothing.
 */
package ak.tvviet12.task;

import android.os.AsyncTask;

/**
 * Background load whose subclasses override doInBackground and publish each item they find. The
 * start, every published item and the end reach the listener of the TaskManager that runs it;
 * a cancelled task reports no further items.
 */
public class Task extends AsyncTask<String, Object, Boolean> {

    private TaskManager mManager;

    /**
     * Package-private: set by TaskManager.setupTask, or by handleRetainedTask when a task is taken
     * over.
     */
    void setManager(TaskManager manager) {
        mManager = manager;
    }

    @Override
    protected Boolean doInBackground(String... params) {
        // The base task does no work and succeeds.
        return true;
    }

    @Override
    protected void onPreExecute() {
        if (mManager != null) {
            // Runs on the calling thread during execute, which is why setupTask records the task
            // before it calls execute.
            mManager.started(this);
        }
    }

    @Override
    protected void onProgressUpdate(Object... values) {
        // Items that arrive after a cancel are dropped here, even when the manager still holds the
        // task.
        if (mManager != null && !isCancelled()) {
            // A single publishProgress call with several values gives one onProgress call for each
            // value.
            for (Object value : values) {
                mManager.progress(this, value);
            }
        }
    }

    @Override
    protected void onPostExecute(Boolean result) {
        if (mManager != null) {
            mManager.finished(this);
        }
    }

    @Override
    protected void onCancelled(Boolean result) {
        // A cancelled task gets this callback instead of onPostExecute, so the manager hears of
        // its end either way.
        if (mManager != null) {
            mManager.finished(this);
        }
    }
}

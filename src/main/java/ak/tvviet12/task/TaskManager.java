/*
 * Keeps one current Task and passes on to the listener only the reports of that task. Replacing
 * the task in setupTask silences the old one without cancelling it. cancel and finished clear the
 * current task, so onTaskComplete reaches the listener once for each task.
 */
package ak.tvviet12.task;

import android.os.AsyncTask;

/**
 * Runs one Task at a time for a listener. Only the current task reaches the listener: a task that
 * was cancelled or replaced reports nothing more.
 */
public class TaskManager {

    private final OnTaskProgressListener mListener;
    private Task mTask;

    public TaskManager(OnTaskProgressListener listener) {
        mListener = listener;
    }

    /**
     * The task is recorded and linked to this manager before execute, so its start report already
     * matches the current task.
     */
    public void setupTask(Task task, String... params) {
        mTask = task;
        task.setManager(this);
        task.execute(params);
    }

    public boolean isWorking() {
        // False when no task is held, or when it has finished or been cancelled.
        return mTask != null && mTask.getStatus() != AsyncTask.Status.FINISHED && !mTask.isCancelled();
    }

    /**
     * Stops the current task and reports its end at once, so the listener's progress indicator
     * stops even when no other task follows.
     */
    public void cancel() {
        Task task = mTask;
        if (task != null) {
            // Cleared before the cancel, so the onCancelled callback that follows no longer
            // matches and the listener is told only once.
            mTask = null;
            task.cancel(true);
            mListener.onTaskComplete(task);
        }
    }

    /**
     * Takes over a task that the activity kept over its recreation, if the object is one.
     */
    public void handleRetainedTask(Object retained) {
        if (retained instanceof Task) {
            mTask = (Task) retained;
            // From now on the task's remaining reports go to this manager's listener.
            mTask.setManager(this);
        }
    }

    void started(Task task) {
        if (task == mTask) {
            mListener.onTaskStart();
        }
    }

    void progress(Task task, Object value) {
        if (task == mTask) {
            mListener.onProgress(value);
        }
    }

    void finished(Task task) {
        // The reports of a replaced or cancelled task are ignored here.
        if (task == mTask) {
            mTask = null;
            mListener.onTaskComplete(task);
        }
    }
}

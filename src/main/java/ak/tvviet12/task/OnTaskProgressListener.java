/*
 * Callback set that a TaskManager drives for the task it runs: onTaskStart, then onProgress for
 * each item, then onTaskComplete.
 */
package ak.tvviet12.task;

/**
 * Receives, on the UI thread, the start, each published value and the end of a {@link Task}
 * that a {@link TaskManager} runs.
 */
public interface OnTaskProgressListener {

    void onTaskStart();

    void onProgress(Object progress);

    void onTaskComplete(Task task);
}

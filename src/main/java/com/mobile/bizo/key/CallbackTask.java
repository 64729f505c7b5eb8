/*
 * start runs the task, setCallback(null) detaches its receiver, and cancelTask(true) may interrupt
 * the work.
 */
package com.mobile.bizo.key;

/**
 * A background task that reports to one TaskCallback at a time. A callback set after the task
 * finished gets its result at once.
 */
public interface CallbackTask {
	void start();

	void setCallback(TaskCallback callback);

	void cancelTask(boolean interrupt);
}

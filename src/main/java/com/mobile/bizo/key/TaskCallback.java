/*
 * Either onProgress argument may be null; TaskController then keeps the last value.
 */
package com.mobile.bizo.key;

/**
 * What a CallbackTask reports to: progress, then either its result or its cancellation.
 */
public interface TaskCallback {
	void onProgress(String message, Integer progress);

	void onFinished(TaskResult result);

	void onCancelled();
}

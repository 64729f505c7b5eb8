/*
 * Each controller belongs to one activity instance and wraps one task at a time. attach registers
 * it as the task's callback, and every task event goes through showProgress or hideProgress before
 * reaching the listener. task stays non-null from attach until onFinished or onCancelled, which is
 * what isRunning reports. release must run when the activity goes away so the task stops calling
 * into it; the next instance then calls attach.
 */
package com.mobile.bizo.key;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;

/**
 * Runs a CallbackTask for an activity: shows the task's progress while attached and hands its
 * finish or cancellation to the listener. A new activity instance re-attaches to a task still
 * running with attach().
 */
public class TaskController implements TaskCallback {
	protected final Activity activity;
	protected final TaskListener listener;
	protected final int maxProgress;
	protected final boolean cancelable;
	protected CallbackTask task;
	protected ProgressDialog progressDialog;
	protected String lastMessage;
	/**
	 * Kept between calls so that a null argument, or a dialog rebuilt after release, shows the
	 * last values.
	 */
	protected Integer lastProgress;

	public TaskController(Activity activity, TaskListener listener, int maxProgress, boolean cancelable) {
		this.activity = activity;
		this.listener = listener;
		this.maxProgress = maxProgress;
		this.cancelable = cancelable;
	}

	/**
	 * Takes over reporting of a task already started; null does nothing.
	 */
	public void attach(CallbackTask task) {
		if (task == null) {
			return;
		}
		this.task = task;
		// A task that already finished reports at once, so onFinished can run before attach
		// returns.
		task.setCallback(this);
	}

	public void execute(CallbackTask task) {
		attach(task);
		// Attached before start so the first progress report already has a receiver.
		task.start();
	}

	public boolean isRunning() {
		return task != null;
	}

	/**
	 * Shows the progress dialog; a null message or progress keeps the last one reported.
	 */
	public void showProgress(String message, Integer progress) {
		if (message != null) {
			lastMessage = message;
		}
		if (progress != null) {
			lastProgress = progress;
		}
		// While the activity finishes, values are still recorded but no dialog is shown on its
		// closing window.
		if (activity.isFinishing()) {
			return;
		}
		if (progressDialog == null) {
			progressDialog = new ProgressDialog(activity);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progressDialog.setMax(maxProgress);
			// The back key cannot dismiss the dialog; cancelling is possible only through the
			// button added when cancelable.
			progressDialog.setCancelable(false);
			if (cancelable) {
				progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, activity.getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (task != null) {
							// The task then ends through onCancelled, which clears task and hides
							// the dialog.
							task.cancelTask(true);
						}
					}
				});
			}
		}
		progressDialog.setMessage(lastMessage);
		// Shows 0 until a progress value has been reported.
		progressDialog.setProgress(lastProgress != null ? lastProgress : 0);
		if (!progressDialog.isShowing()) {
			progressDialog.show();
		}
	}

	public void hideProgress() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

	/**
	 * Detaches from the task (it keeps running) and drops the dialog.
	 */
	public void release() {
		if (task != null) {
			task.setCallback(null);
		}
		hideProgress();
		// Dropped so a later showProgress builds a new dialog.
		progressDialog = null;
	}

	@Override
	public void onProgress(String message, Integer progress) {
		showProgress(message, progress);
		listener.onProgress(message, progress);
	}

	@Override
	public void onFinished(TaskResult result) {
		// Cleared before the listener runs, so the listener sees isRunning false and may execute
		// another task.
		task = null;
		hideProgress();
		listener.onFinished(result);
	}

	@Override
	public void onCancelled() {
		task = null;
		hideProgress();
		listener.onCancelled();
	}
}

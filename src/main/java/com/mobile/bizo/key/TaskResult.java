/*
 * completed, successful and error are fixed at construction. The payload is attached afterwards
 * with setData and read back through getResult, which returns null until it is set.
 */
package com.mobile.bizo.key;

/**
 * The outcome of a task: whether it completed and succeeded, an error text, and the data it made.
 */
public class TaskResult {
	protected final boolean completed;
	protected final boolean successful;
	protected final String error;
	/**
	 * The only mutable field, of any type; callers cast what getResult returns.
	 */
	protected Object data;

	public TaskResult(boolean completed, boolean successful, String error) {
		this.completed = completed;
		this.successful = successful;
		this.error = error;
	}

	public void setData(Object data) {
		this.data = data;
	}

	public boolean isCompleted() {
		return completed;
	}

	public boolean isSuccessful() {
		return successful;
	}

	public String getError() {
		return error;
	}

	public Object getResult() {
		return data;
	}
}

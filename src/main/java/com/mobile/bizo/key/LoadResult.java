/*
 * Adds nothing to TaskResult; only its type marks a video load.
 */
package com.mobile.bizo.key;

/**
 * The result of loading a video into an editor.
 */
public class LoadResult extends TaskResult {

	public LoadResult(boolean completed, boolean successful, String error) {
		super(completed, successful, error);
	}
}

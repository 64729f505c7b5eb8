/*
 * Stops the given ffmpeg processes, then empties the temp folder, so an aborted editor job leaves
 * no running process or intermediate file.
 */
package com.mobile.bizo.videolibrary;

import android.content.Context;

import java.io.File;
import java.util.Collection;

/**
 * Cleans up after an editor job that is being cancelled.
 */
public class EditorCleanService {

	/**
	 * Ends the given ffmpeg sessions and deletes the intermediate files they and the editor left in
	 * the temp folder. The caller holds the sessions' lock.
	 */
	public static void cleanSessions(Context context, Collection<Process> sessions) {
		for(Process session : sessions) {
			session.destroy();
		}
		// Every file there goes, not only this job's; a missing folder gives null and nothing is
		// deleted.
		File[] files = StorageFolders.getTempFolder(context).listFiles();
		if(files != null) {
			for(File file : files) {
				file.delete();
			}
		}
	}
}

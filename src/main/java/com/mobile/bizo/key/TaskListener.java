package com.mobile.bizo.key;

/**
 * What a TaskController hands its task's progress, result and cancellation to.
 */
public interface TaskListener extends TaskCallback {
}

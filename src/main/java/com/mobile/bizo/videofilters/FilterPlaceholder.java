/*
 * An empty public class with no fields or methods.
 */
package com.mobile.bizo.videofilters;

public class FilterPlaceholder {
}

package com.mobile.bizo.videofilters;

import com.mobile.bizo.videolibrary.VideoLibraryApp;

public class FiltersApp extends VideoLibraryApp {
}

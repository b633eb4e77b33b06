package com.ralsaro.ebox.eclipse.plugin.util;

/**
 * Values are comma-separated extensions with their leading dots.
 */
public class Config {
    // Files with these extensions are dropped
    public static String SKIP_FILE_EXTENSION = ".jar,.prefs";
    /**
     * Uses the same comma-separated form as the skip list.
     */
    public static String ALLOWED_PROJECT_FILE_METRIC_EXTENSION = ".java,.xml,.properties";
}

/*
 * Reads environment variables, treating unset, empty and whitespace-only values alike, and prints
 * errors in red to standard error.
 */
package com.tds.ci.util;

public class EnvUtil {

    public static final String ANSI_RESET = "\u001B[0m";
    public static final String ANSI_RED = "\u001B[31m";

    public static String getOrAssert(String key) {
        String getenv = System.getenv(key);
        if (null == getenv || getenv.length() == 0 || getenv.trim().length() == 0) {
            errput(key + " not set");
            System.exit(2);
        }
        // Trimmed, so "  C123 " yields "C123"; a blank value never gets here because of the exit
        // above.
        return getenv.trim();
    }

    public static String get(String key) {
        String getenv = System.getenv(key);
        if (null == getenv || getenv.length() == 0 || getenv.trim().length() == 0) {
            return null;
        }
        return getenv.trim();
    }

    public static void errput(String message) {
        // The reset code keeps later terminal output from staying red.
        System.err.println(ANSI_RED + message + ANSI_RESET);
    }

}

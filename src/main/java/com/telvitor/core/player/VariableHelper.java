/*
 * Holds three mutable static flags shared process-wide, each starting false.
 */
package com.telvitor.core.player;

public class VariableHelper  {

    public static boolean needRefreshPlaylists = false;
    public static boolean isForeground = false;
    public static boolean isClickOnCaver = false;
}

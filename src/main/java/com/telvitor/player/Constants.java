/*
 * Holds one shared string constant and has no other members.
 */
package com.telvitor.player;

public class Constants {
    public static final String SOURCE = "source";
}

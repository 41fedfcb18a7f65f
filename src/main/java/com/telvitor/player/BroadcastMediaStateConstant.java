/*
 * Declares an empty class with no fields, methods or constants.
 */
package com.telvitor.player;

public class BroadcastMediaStateConstant {
}

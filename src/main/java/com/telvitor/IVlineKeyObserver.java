/*
 * Receives VLineKeyEvent values and returns a boolean for each one.
 */
package com.telvitor;

public interface IVlineKeyObserver
{
	boolean onKeyEvent (VLineKeyEvent e);
}

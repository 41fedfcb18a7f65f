/*
 * Names the enter, wheel and arrow key events, each with a fixed integer code in its event field.
 */
package com.telvitor;

public enum VLineKeyEvent
{
	ENTER(0x122),
	WHEEL_LEFT(0x123),
	WHEEL_RIGHT(0x124),
	KEY_LEFT(0x125),
	KEY_RIGHT(0x126),
	KEY_UP(0x127),
	KEY_DOWN(0x128);

	public final int event;

	VLineKeyEvent(int event)
	{
		this.event = event;
	}

}

/*
 * Holds one track's cover texture: its GL id, which stays -1 until setTexture, and the texture
 * coordinates in a direct float buffer for drawing.
 */
package com.telvitor.core.player.ui.widget.cover;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class CoverTexture {
	public boolean preload = false;
	public boolean isAutoCoverArt = false;
	public float[] texture;
	public FloatBuffer buffer;
	public int id;
	public float u;
	public float v;
	public long trackIndex;
	
	public CoverTexture(long trackIndex) {
		this.trackIndex = trackIndex;
		id = -1;
	}
	
	public void dispose() {
		preload = false;
		texture = null;
		if(buffer != null) {
			buffer.clear();
		}
	}
	
	public void setTexture(int id, float u, float v) {
		this.id = id;
		// Four (s, t) pairs, one per quad corner, span 0..u by 0..v; the 8 floats take 8 * 4 = 32
		// bytes in native order, and position resets to 0 so GL reads from the start.
		texture = new float[] { 
				0.0f, v, 
				0.0f, 0.0f, 
				u, v, 
				u, 0.0f 
			};
        final ByteBuffer textureBuffer =
            ByteBuffer.allocateDirect(texture.length*4);
        textureBuffer.order(ByteOrder.nativeOrder());
        buffer = textureBuffer.asFloatBuffer();
        buffer.put(texture);
        buffer.position(0);
	}
}

/*
 * Draws one textured quad with OpenGL ES 1.x fixed-function calls, placed along a carousel curve
 * by a position value. Vertices are copied once into a direct buffer, and the shared index list
 * splits the quad into two triangles.
 */
package com.telvitor.core.player.ui.widget.cover;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.opengles.GL10;

public class MeshSquare {
    public static final int ALIGN_LEFT = 0;
    public static final int ALIGN_RIGHT = 1;

    private FloatBuffer vertexBuffer;
    private ShortBuffer indexBuffer;

    /**
     * Triangles 0-1-2 and 2-1-3 share the edge 1-2, so four vertices form one quad.
     */
    private static short[] INDICIES = new short[] { 0, 1, 2, 2, 1, 3 };

    /**
     * vertices holds x, y, z per corner, 12 floats for the four corners INDICIES uses; corner i
     * takes texture pair i from CoverTexture.
     */
    public MeshSquare(float[] vertices) {
        ByteBuffer vbb = ByteBuffer.allocateDirect(vertices.length*4);
        vbb.order(ByteOrder.nativeOrder());
        vbb.position(0);
        vertexBuffer = vbb.asFloatBuffer();
        vertexBuffer.put(vertices);
        vertexBuffer.position(0);

        ByteBuffer ibb = ByteBuffer.allocateDirect(INDICIES.length * 2);
        ibb.order(ByteOrder.nativeOrder());
        indexBuffer = ibb.asShortBuffer();
        indexBuffer.put(INDICIES);
        indexBuffer.position(0);
    }

    public void draw(final GL10 gl, final float position, CoverTexture coverTexture) {
        gl.glPushMatrix();


        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);

        gl.glEnable(GL10.GL_TEXTURE_2D);


        // Position 0 draws the quad facing front and opaque; 0.5 rotates 22.5 degrees about Y,
        // moves by (0.33, 0, 1) and sets alpha 0.5, and alpha reaches 0 at a magnitude of 1.
        gl.glRotatef(45.0f * position, 0, 1, 0);
        gl.glTranslatef(0.66f * position, 0, 2f * Math.abs(position));

        gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f - Math.abs(position));

        gl.glBindTexture(GL10.GL_TEXTURE_2D, coverTexture.id);


        gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, coverTexture.buffer);
        gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertexBuffer);


        gl.glDrawElements(GL10.GL_TRIANGLES, INDICIES.length, GL10.GL_UNSIGNED_SHORT, indexBuffer);

        gl.glDisable(GL10.GL_TEXTURE_2D);

        gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);

        // Popping undoes the rotation and translation so the next quad starts from the same
        // transform.
        gl.glPopMatrix();
    }
}

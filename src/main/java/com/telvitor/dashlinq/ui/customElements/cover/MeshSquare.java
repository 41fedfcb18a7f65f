/*
 * Holds a textured quad in direct, native-order buffers and draws it with OpenGL ES 1.0, rotating
 * it, pushing it back and fading it by an offset.
 */
package com.telvitor.dashlinq.ui.customElements.cover;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.opengles.GL10;

class MeshSquare
{

    private ShortBuffer mIndexBuffer;
    private FloatBuffer mVertexBuffer;


    /* The order we like to connect them. */
    private static final short[] INDICIES = {0, 1, 2, 2, 1, 3};

    /**
     * The constructor for the Square.  This initializes all of
     * the vertex data for the filled version of the square.
     */
    MeshSquare(float [] coords) {
        // float has 4 bytes.
        ByteBuffer vbb = ByteBuffer.allocateDirect(coords.length * 4);
        // OpenGL reads these buffers directly, so native byte order is required. The vertex
        // pointer reads 3 floats per vertex, so four corners take 12 floats.
        vbb.order(ByteOrder.nativeOrder());
        vbb.position(0);
        mVertexBuffer = vbb.asFloatBuffer();
        mVertexBuffer.put(coords);
        mVertexBuffer.position(0);

        // The indices form two triangles, 0-1-2 and 2-1-3, which share the edge 1-2 and together
        // cover the quad. Each short index takes 2 bytes.
        ByteBuffer ibb = ByteBuffer.allocateDirect(INDICIES.length * 2);
        ibb.order(ByteOrder.nativeOrder());
        mIndexBuffer = ibb.asShortBuffer();
        mIndexBuffer.put(INDICIES);
        mIndexBuffer.position(0);
    }
    /**
     * The actual draw call.
     */
    public void draw(GL10 gl, float poolMenuOffset, CoverTexture mTexture) {

        gl.glPushMatrix();
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        gl.glEnable(GL10.GL_TEXTURE_2D);

        // With poolMenuOffset 0.5 the quad turns 22.5 degrees about Y, moves 0.33 in x and 1.0 in
        // z, and is drawn at alpha 0.5. At 1 or -1 the alpha reaches 0.
        gl.glRotatef(45f * poolMenuOffset, 0.0f, 1.0f, 0.0f);
        gl.glTranslatef(poolMenuOffset * 0.66f, 0.0f, Math.abs(poolMenuOffset) * 2.0f);

        gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f - Math.abs(poolMenuOffset));

        gl.glBindTexture(GL10.GL_TEXTURE_2D, mTexture.mID);

        gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, mTexture.mBuffer);
        gl.glVertexPointer(3, GL10.GL_FLOAT, 0, mVertexBuffer);
        gl.glDrawElements(GL10.GL_TRIANGLES, INDICIES.length, GL10.GL_UNSIGNED_SHORT, mIndexBuffer);

        // Texture and client states are switched off and the matrix is popped so later drawing
        // does not inherit them.
        gl.glDisable(GL10.GL_TEXTURE_2D);

        gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glPopMatrix();
    }
}

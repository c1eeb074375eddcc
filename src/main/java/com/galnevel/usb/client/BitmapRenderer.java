/*
 * A fixed-function OpenGL ES 1.0 renderer that stretches one texture over the whole surface as a
 * two-triangle strip. onSurfaceCreated creates and binds the texture and leaves it bound, so later
 * uploads on the render thread go into it. onSurfaceChanged sizes the viewport, and onDrawFrame
 * redraws the same quad from two preallocated buffers.
 */
package com.galnevel.usb.client;

import android.opengl.GLES10;
import android.opengl.GLSurfaceView;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Draws the texture that the views upload (GLUtils.texImage2D on the render thread) over the
 * whole viewport, top row at the top, on every frame.
 */
public class BitmapRenderer implements GLSurfaceView.Renderer
{
	/**
	 * Clip-space corners in strip order (bottom-left, bottom-right, top-left, top-right), so the
	 * four points form two triangles that cover the viewport.
	 */
	private static final float[] VERTICES = { -1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f };
	// Bitmap rows start at the top, so texture row 0 goes to the top edge.
	private static final float[] TEX_COORDS = { 0f, 1f, 1f, 1f, 0f, 0f, 1f, 0f };

	private final FloatBuffer vertices = toBuffer(VERTICES);
	private final FloatBuffer texCoords = toBuffer(TEX_COORDS);

	private static FloatBuffer toBuffer(float[] values)
	{
		// GL reads client arrays from native memory, so the buffer is direct and in native byte
		// order, at 4 bytes per float.
		FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		// put leaves the position at the end, so it is reset to 0 for GL to read from the first
		// value.
		buffer.put(values).position(0);
		return buffer;
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config)
	{
		int[] textures = new int[1];
		GLES10.glGenTextures(1, textures, 0);
		GLES10.glBindTexture(GLES10.GL_TEXTURE_2D, textures[0]);
		GLES10.glTexParameterf(GLES10.GL_TEXTURE_2D, GLES10.GL_TEXTURE_MIN_FILTER, GLES10.GL_LINEAR);
		GLES10.glTexParameterf(GLES10.GL_TEXTURE_2D, GLES10.GL_TEXTURE_MAG_FILTER, GLES10.GL_LINEAR);
		GLES10.glTexParameterf(GLES10.GL_TEXTURE_2D, GLES10.GL_TEXTURE_WRAP_S, GLES10.GL_CLAMP_TO_EDGE);
		GLES10.glTexParameterf(GLES10.GL_TEXTURE_2D, GLES10.GL_TEXTURE_WRAP_T, GLES10.GL_CLAMP_TO_EDGE);
		GLES10.glEnable(GLES10.GL_TEXTURE_2D);
		GLES10.glClearColor(0f, 0f, 0f, 1f);
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height)
	{
		// The viewport is the whole surface, so the image is stretched to it without keeping its
		// aspect ratio.
		GLES10.glViewport(0, 0, width, height);
	}

	@Override
	public void onDrawFrame(GL10 gl)
	{
		GLES10.glClear(GLES10.GL_COLOR_BUFFER_BIT);
		GLES10.glEnableClientState(GLES10.GL_VERTEX_ARRAY);
		GLES10.glEnableClientState(GLES10.GL_TEXTURE_COORD_ARRAY);
		GLES10.glVertexPointer(2, GLES10.GL_FLOAT, 0, vertices);
		GLES10.glTexCoordPointer(2, GLES10.GL_FLOAT, 0, texCoords);
		GLES10.glDrawArrays(GLES10.GL_TRIANGLE_STRIP, 0, 4);
		GLES10.glDisableClientState(GLES10.GL_TEXTURE_COORD_ARRAY);
		GLES10.glDisableClientState(GLES10.GL_VERTEX_ARRAY);
	}
}

/*
 * Shows decoded frames on an OpenGL ES 1 surface that sizes and places itself instead of taking
 * bounds from its parent. setSize computes a rectangle from the screen size and a display mode,
 * and onLayout forces the view onto that rectangle. drawImage decodes bytes into an RGB_565
 * bitmap, and drawBitmap hands it to the rendering thread, which uploads it as a texture while the
 * surface redraws continuously.
 */
package com.galnevel.usb.client;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.opengl.GLES10;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;
import android.view.WindowManager;

public class GLImageView extends GLSurfaceView
{
	public static final int DISPLAY_SCREEN_FIT = 0;
	public static final int DISPLAY_PROPORTIONAL = 1;
	
	// Our utilities
	private final Point screenSize = new Point(0, 0);
	private final BitmapFactory.Options options = new BitmapFactory.Options();
	
	// Our position and size
	private int width = 0;
	private int height = 0;
	private int left = 0;
	private int top = 0;
	
	public GLImageView(Context context) 
	{
        super(context);
        setEGLContextClientVersion(1);
        setEGLConfigChooser(true);
        setRenderer(new BitmapRenderer());
        setRenderMode(RENDERMODE_CONTINUOUSLY);

		((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getSize(screenSize);
		options.inPreferredConfig = Bitmap.Config.RGB_565;
    }

    /**
     * Only stores the rectangle, so the change takes effect at the next layout pass. Proportional
     * mode scales by the smaller screen ratio and centers the result: a 640x480 image on a
     * 1920x1080 screen gives scale 2.25, size 1440x1080, left 240 and top 0. An unknown mode
     * leaves the previous rectangle.
     */
    public void setSize(int effect, int origWidth, int origHeight)
    {
    	float scale;
    	
    	switch (effect)
    	{
    		case DISPLAY_SCREEN_FIT:
    			width = screenSize.x;
    			height = screenSize.y;
    			left = 0;
    			top = 0;
    			break;
    			
            case DISPLAY_PROPORTIONAL:
            	float xScale = (float)screenSize.x / (float)origWidth;
            	float yScale = (float)screenSize.y / (float)origHeight;
            	scale = (xScale <= yScale) ? xScale : yScale;

            	width = (int)(scale * origWidth);
            	height = (int)(scale * origHeight);
            	left = ((screenSize.x > width) ? ((screenSize.x - width) / 2) : 0);
            	top = ((screenSize.y > height) ? ((screenSize.y - height) / 2) : 0);
            	break;
    	}
    }
    
	public int getImageWidth()
    {
    	return width;
    }
    
	public int getImageHeight()
    {
    	return height;
    }
 
	public void drawImage(byte[] buffer, int offset, int length)
	{
		final Bitmap bitmap = BitmapFactory.decodeByteArray(buffer, offset, length, options);
		drawBitmap(bitmap);
	}
	
	public void drawBitmap(final Bitmap bitmap)
	{
		if (bitmap != null)
		{
			// GL calls must run on the thread that owns the context, so the upload is queued there
			// and replaces the image of the currently bound texture.
			queueEvent(
	    			new Runnable() 
	    			{
	    				@Override
	    				public void run() 
	    				{
	    					GLUtils.texImage2D(GLES10.GL_TEXTURE_2D, 0, bitmap, 0);
	    				}
	
	    			}
	    	);
		}
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) 
	{
		// Returns once the view already sits at the computed rectangle; without this check, the
		// layout call below would re-enter this method endlessly.
		if (!changed && (l == left) && (t == top) && (r == (left + width)) && (b == (top + height)))
		{
			return;
		}

		layout(left, top, left + width, top + height);
	}
}

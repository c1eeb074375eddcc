/*
 * Shows decoded frames by drawing bitmaps onto its own surface through a locked canvas, on
 * whatever thread calls it. setSize computes a rectangle from the screen size and a display mode,
 * onLayout forces the view onto it, and each frame is stretched to fill that rectangle.
 */
package com.galnevel.usb.client;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.SurfaceView;
import android.view.WindowManager;

public class MyImageView extends SurfaceView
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
	
	public MyImageView(Context context) 
	{
		// The screen size is captured once here, so setSize never sees later display changes.
		super(context);
		((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getSize(screenSize);
		options.inPreferredConfig = Bitmap.Config.RGB_565;
    }
        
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
            	// Centering offsets: a 640x480 image on a 1920x1080 screen scales by 2.25 to
            	// 1440x1080, so left is 240 and top is 0.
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
		// A null source rectangle draws the whole bitmap, and bytes that fail to decode give null,
		// which drawBitmap skips.
		drawBitmap(bitmap, null);
	}
	
	public void drawBitmap(Bitmap bitmap, Rect src)
	{
		try
		{
			if (getHolder() != null && bitmap != null)
			{
				Canvas canvas = getHolder().lockCanvas();
				// lockCanvas gives null while the surface isn't ready, and the frame is then
				// dropped.
				if (canvas != null)
				{
					// The destination starts at 0,0 because canvas coordinates are relative to the
					// view, which onLayout has already placed at left and top.
					canvas.drawBitmap(bitmap, src, new Rect(0, 0, width, height), null);
					getHolder().unlockCanvasAndPost(canvas);
				}
			}
		}
		catch (RuntimeException e)
		{
			e.printStackTrace();
		}
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) 
	{
		// Returns once the view already sits at the computed rectangle, which stops the layout
		// call below from re-entering this method endlessly.
		if (!changed && (l == left) && (t == top) && (r == (left + width)) && (b == (top + height)))
		{
			return;
		}
		
		layout(left, top, left + width, top + height);
	}
}

/*
 * Shows decoded images on an OpenGL ES 1 surface rendered continuously by the library's
 * BitmapRenderer. setSize works out the view's pixel bounds, either the whole screen or the image
 * scaled to fit and centred, and onLayout forces the view to those bounds. drawImage decodes
 * compressed bytes into an RGB_565 Bitmap, and drawBitmap hands it to the GL thread, where it is
 * uploaded as the 2D texture image.
 */
package jp.co.evvilor.hadacamera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.opengl.GLES10;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;
import android.view.WindowManager;

import com.galnevel.usb.client.BitmapRenderer;

public class CustomGLImageView extends GLSurfaceView {
    public static final int DISPLAY_SCREEN_FIT   = 0;
    public static final int DISPLAY_PROPORTIONAL = 1;

    /**
     * Read once in the constructor from the default display; every size computation below uses
     * these values.
     */
    private final Point screenSize = new Point(0, 0);
    /**
     * RGB_565 takes two bytes per pixel, half of ARGB_8888, and has no alpha channel.
     */
    private final BitmapFactory.Options options = new BitmapFactory.Options();

    private int width  = 0;
    private int height = 0;
    private int left = 0;
    private int top = 0;

    public CustomGLImageView(Context context) {
        super(context);

        setEGLContextClientVersion(1);
        setEGLConfigChooser(true);
        setRenderer(new BitmapRenderer());
        setRenderMode(RENDERMODE_CONTINUOUSLY);

        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getSize(screenSize);

        options.inPreferredConfig = Bitmap.Config.RGB_565;
    }

    public void setSize(int displayMode, int width, int height) {
        // The new bounds are only stored; they take effect at the next layout pass through
        // onLayout, and DISPLAY_SCREEN_FIT ignores the width and height arguments.
        switch (displayMode) {
            case DISPLAY_SCREEN_FIT:
                this.width  = screenSize.x;
                this.height = screenSize.y;
                this.left = 0;
                this.top  = 0;
                break;
            case DISPLAY_PROPORTIONAL:
                // The smaller ratio keeps the whole image on screen: a 640x480 image on a
                // 1080x1920 screen gives min(1.6875, 4) = 1.6875, so the view is 1080x810 with
                // left 0 and top (1920 - 810) / 2 = 555.
                float scale = Math.min((float)screenSize.x / (float)width, (float)screenSize.y / (float)height);

                this.width  = (int)(width  * scale);
                this.height = (int)(height * scale);
                this.left   = screenSize.x > this.width  ? (screenSize.x - this.width)  / 2 : 0;
                this.top    = screenSize.y > this.height ? (screenSize.y - this.height) / 2 : 0;
                break;
            // An unknown mode leaves the previous bounds unchanged.
            default:
                break;
        }
    }

    /**
     * Sets explicit bounds, bypassing the screen-based computation.
     */
    public void setSize(int width, int height, int left, int top) {
        this.width  = width;
        this.height = height;
        this.left   = left;
        this.top    = top;
    }

    public int getImageWidth() {
        return width;
    }

    public int getImageHeight() {
        return height;
    }

    public void drawImage(byte[] data, int offset, int length) {
        // decodeByteArray returns null for data it cannot decode, and drawBitmap then does
        // nothing.
        drawBitmap(BitmapFactory.decodeByteArray(data, offset, length, options));
    }

    public void drawBitmap(final Bitmap bitmap) {
        if (bitmap != null) {
            // texImage2D needs the GL context, which is current only on the renderer's thread, so
            // the upload is queued there instead of running on the caller's thread.
            queueEvent(new Runnable() {
                @Override
                public void run() {
                    GLUtils.texImage2D(GLES10.GL_TEXTURE_2D, 0, bitmap, 0);
                }
            });
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Whatever position the parent assigns, the view is laid out again to the stored bounds,
        // e.g. left 0, top 555, right 1080, bottom 1365 in the example above.
        if (changed || (left != this.left) || (top != this.top)
                    || (right  != this.left + width)
                    || (bottom != this.top  + height)) {
            layout(this.left, this.top, this.left + width, this.top + height);
        }
    }
}

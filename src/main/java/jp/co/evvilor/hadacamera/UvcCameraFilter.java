/*
 * Overlay view that fills a rectangle with one color except for a circular hole, or clears itself
 * when hidden. showCanvas stores the visibility flag, rectangle, circle and color, then calls
 * invalidate so onDraw repaints with them. Until showCanvas is first called, the view is visible
 * with all coordinates zero, so nothing shows.
 */
package jp.co.evvilor.hadacamera;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

public class UvcCameraFilter extends View {

    private Boolean viewflg = false;
    private int left = 0;
    private int top = 0;
    private int right = 0;
    private int buttom = 0;
    private int centerX = 0;
    private int centerY = 0;
    private int radius = 0;
    private int background_color = 0xFFF3F3F3;
    private int bgcolor = Color.WHITE;
    private Paint paint = new Paint();
    private Path path = new Path();


    //コンストラクタ
    public UvcCameraFilter(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Starts visible, but with all-zero geometry the first draw fills nothing.
        viewflg = true;
    }

    public void showCanvas(boolean show, int left, int top, int right, int buttom,
                           int centerX, int centerY, int radius, int bgcolor) {

        // Every argument replaces the stored value, and invalidate schedules onDraw to use them.
        viewflg = show;
        this.left = left;
        this.top = top;
        this.right = right;
        this.buttom = buttom;
        this.centerX = centerX;
        this.centerY = centerY;
        this.radius = radius;
        this.bgcolor = bgcolor;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Log.d("TestView"," onDraw()");

        if ( viewflg == true ) {
            Log.d("TestView", " viewflg = true");
            paint.setColor(bgcolor);
            //矩形から円をくり抜いた領域を塗りつぶす
            Path path = new Path();
            // The rectangle is clockwise and the circle counter-clockwise, so under the default
            // winding fill the circle's inside is left unpainted; for example, rect 0,0,100,100
            // with a circle at 50,50 of radius 30 fills everything except that disk.
            path.addRect(left, top, right, buttom, Path.Direction.CW);
            CLog.d("left:" + left + ",top:" + top + ",right:" + right + ",buttom:" + buttom);
            path.addCircle(centerX, centerY, radius, Path.Direction.CCW);
            CLog.d("centerX:" + centerX + ",centerY:" + centerY + ",radius:" + radius);
            canvas.drawPath(path, paint);
        } else {
            Log.d("TestView", " viewflg = false");
            // CLEAR mode wipes the view's pixels to fully transparent.
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        }
    }
}

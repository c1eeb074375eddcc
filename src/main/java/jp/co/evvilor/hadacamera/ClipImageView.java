/*
 * Image view that draws its image clipped to a circle of radius 24 centred in the view;
 * onSizeChanged rebuilds the circle path and onDraw applies it before the image is drawn.
 */
package jp.co.evvilor.hadacamera;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class ClipImageView extends AppCompatImageView {
    private Path pathCircle = new Path();
    private static final String TAG = "ClipImageView";

    public ClipImageView(Context context) {
        super(context);
    }

    public ClipImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ClipImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        pathCircle.reset();
        // The centre uses integer division, so a 101x60 view gives (50, 30); the radius does not
        // change with view size.
        pathCircle.addCircle(w / 2, h / 2, 24, Path.Direction.CW);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.clipPath(pathCircle);
        super.onDraw(canvas);
    }
}

/*
 * Fills a rectangle with the scheme background color and cuts a circular hole into it. showCanvas
 * stores the bounds, the circle center and the radius, then calls invalidate, so the next onDraw
 * uses the new values. Passing false clears the view to transparent instead. All coordinates start
 * at zero, so drawing before the first showCanvas fills nothing.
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

/**
 * 背景色で塗りつぶし、円形の穴を開けて描画するカスタムView
 */
public class CustomButtonBorderView extends View {
	private Boolean viewflg = false;
	private int right = 0;
	private int buttom = 0;
	private int centerX = 0;
	private int centerY = 0;
	private int radius = 0;
	private int left = 0;
	private int top = 0;

	/**
	 * A field initializer, so the color is read from resources during construction, right after
	 * super(context, attrs) returns.
	 */
	private int bgcolor = getResources().getColor(R.color.scheme_bg, null);
	private Paint paint = new Paint();
	private Path path = new Path();

	public CustomButtonBorderView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Drawing is on from creation, but it draws nothing until showCanvas sets nonzero bounds.
		viewflg = true;
	}

	/* 描画範囲と円を設定して再描画する。 */
	public void showCanvas(boolean viewflg, int left, int top, int right, int buttom, int x, int y, int radius) {

		this.viewflg = viewflg;
		this.left = left;
		this.top = top;
		this.right = right;
		this.buttom = buttom;
		this.centerX = x;
		this.centerY = y;
		this.radius = radius;

		this.invalidate();

	}

	/**
	 * 描画します
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		Log.d("TestView", " onDraw()");
/*
 * viewflg:true→描画を行う
 * viewflg:false→Canvas クリアーカラー設定。
 */
		if (viewflg) {
			Log.d("TestView", " viewflg = true");

			paint.setColor(bgcolor);

			// A new Path on each draw keeps rectangles and circles from earlier draws from piling
			// up.
			Path path = new Path();
			path.addRect(left, top, right, buttom, Path.Direction.CW);
			CLog.d("left:" + left + ",top:" + top + ",right:" + right + ",buttom:" + buttom);
			// The rectangle winds CW and the circle CCW, so under the default non-zero fill rule
			// their windings cancel inside the circle and the hole stays unpainted. Any part of
			// the circle that lies outside the rectangle has winding −1, so it gets filled.
			path.addCircle(centerX, centerY, radius, Path.Direction.CCW);
			CLog.d("centerX:" + centerX + ",centerY:" + centerY + ",radius:" + radius);
			canvas.drawPath(path, paint);

		} else {
			Log.d("TestView", " viewflg = false");
			// CLEAR mode erases the pixels rather than painting over them, so views behind this
			// one show through.
			canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
		}

	}
}

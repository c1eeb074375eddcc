/*
 * Text span that draws and measures text in a given Typeface, faking bold or italic when the paint
 * asks for a style the typeface lacks.
 */
package jp.co.evvilor.hadacamera.graph;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.TypefaceSpan;

public class CustomFontTypefaceSpan extends TypefaceSpan {

	private final Typeface mTypeface;

	public CustomFontTypefaceSpan(Context context, Typeface type) {
		super("");
		mTypeface = type;
	}

	@Override
	public void updateDrawState(TextPaint ds) {
		super.updateDrawState(ds);
		applyTypeface(ds);

	}

	@Override
	public void updateMeasureState(TextPaint paint) {
		super.updateMeasureState(paint);
		applyTypeface(paint);
	}

	private void applyTypeface(TextPaint paint) {
		if (mTypeface != null) {
			final Typeface oldTypeface = paint.getTypeface();
			final int oldStyle = oldTypeface != null ? oldTypeface.getStyle() : 0;
			// These are the styles the paint wanted but the new typeface lacks; for example, an
			// old BOLD_ITALIC with a bold typeface leaves ITALIC, which is applied as a -0.25
			// skew.
			final int fakeStyle = oldStyle & ~mTypeface.getStyle();

			if ((fakeStyle & Typeface.BOLD) != 0) {
				paint.setFakeBoldText(true);
			}

			if ((fakeStyle & Typeface.ITALIC) != 0) {
				paint.setTextSkewX(-0.25f);
			}

			paint.setTypeface(mTypeface);
		}
	}
}

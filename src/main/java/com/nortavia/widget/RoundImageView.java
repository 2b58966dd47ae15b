/*
 * The style attributes are read once in the constructor, and onMeasure makes the view square when
 * drawing a circle. onDraw paints the drawable through a BitmapShader whose local matrix does the
 * centre crop, then fills a circle or rounded rectangle with that paint. A drawable that is not
 * backed by a bitmap is rendered into a new bitmap on every draw.
 */
package com.nortavia.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ImageView;

import com.garvarel.R;

/**
 * Draws its image scaled to fill the view (centre crop) and clipped to a circle (type circle, the
 * default) or to a rectangle with rounded corners of borderRadius (type round, default 10 dp).
 */
public class RoundImageView extends ImageView {

	private static final int TYPE_CIRCLE = 0;
	private static final int TYPE_ROUND = 1;

	private int type;
	private float borderRadius;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Matrix matrix = new Matrix();
	private final RectF rect = new RectF();

	public RoundImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RoundImageView);
		// The attribute is a dimension in pixels; without it, 10 dp is converted with the screen
		// density, for example 20 px at density 2.
		borderRadius = a.getDimension(R.styleable.RoundImageView_borderRadius, TypedValue
				.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics()));
		type = a.getInt(R.styleable.RoundImageView_type, TYPE_CIRCLE);
		a.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if (type == TYPE_CIRCLE) {
			// The smaller measured side wins, so a measured 200x120 becomes 120x120.
			int size = Math.min(getMeasuredWidth(), getMeasuredHeight());
			setMeasuredDimension(size, size);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Drawable d = getDrawable();
		int w = getWidth(), h = getHeight();
		if (d == null || w == 0 || h == 0) {
			return;
		}
		Bitmap bmp = toBitmap(d, w, h);
		// The larger ratio covers the view on both axes. A 100x50 bitmap in a 200x200 view scales
		// by max(2, 4) = 4 to 400x200, then shifts by (200 - 400) / 2 = -100 on x and 0 on y to
		// stay centred.
		float scale = Math.max(w * 1f / bmp.getWidth(), h * 1f / bmp.getHeight());
		matrix.setScale(scale, scale);
		matrix.postTranslate((w - bmp.getWidth() * scale) / 2, (h - bmp.getHeight() * scale) / 2);
		// CLAMP only affects edge pixels, since after the crop the bitmap already covers the view.
		BitmapShader shader = new BitmapShader(bmp, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
		shader.setLocalMatrix(matrix);
		paint.setShader(shader);
		if (type == TYPE_ROUND) {
			rect.set(0, 0, w, h);
			canvas.drawRoundRect(rect, borderRadius, borderRadius, paint);
		} else {
			// The radius is half the shorter side, so the circle fits even when the view is not
			// square.
			canvas.drawCircle(w / 2f, h / 2f, Math.min(w, h) / 2f, paint);
		}
	}

	private static Bitmap toBitmap(Drawable d, int w, int h) {
		if (d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap() != null) {
			return ((BitmapDrawable) d).getBitmap();
		}
		// An intrinsic size of 0 or less, as with a plain colour drawable, falls back to the view
		// size.
		int bw = d.getIntrinsicWidth() > 0 ? d.getIntrinsicWidth() : w;
		int bh = d.getIntrinsicHeight() > 0 ? d.getIntrinsicHeight() : h;
		Bitmap bmp = Bitmap.createBitmap(bw, bh, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(bmp);
		d.setBounds(0, 0, bw, bh);
		d.draw(c);
		return bmp;
	}
}

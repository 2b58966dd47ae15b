/*
 * Image view that draws a white left-pointing chevron over its image.
 */
package com.nortavia.widget.barcode;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.widget.ImageView;

public class GoBackImageView extends ImageView {
	
	Paint paint;
	float density;

	public GoBackImageView(Context context) {
		super(context);
		density = context.getResources().getDisplayMetrics().density;
		paint = new Paint();
		paint.setColor(Color.WHITE);
		paint.setStrokeWidth(2 * density);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		// Coordinates are in dp scaled by density: at density 2 this stroke runs from (30,50) to
		// (46,36) px and is 4 px wide.
		canvas.drawLine(15 * density, 25 * density, 23 * density, 18 * density, paint);
		canvas.drawLine(15 * density, 23 * density, 23 * density, 30 * density, paint);
	}

}

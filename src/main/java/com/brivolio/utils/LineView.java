/*
 * Draws vertical bars on a custom Android view, one bar per label, from a flat list of
 * coordinates. The constructor keeps references to the caller's list and map objects. onDraw walks
 * the coordinates in steps of three and paints each bar yellow when its label maps to true in
 * flags, and grey otherwise.
 */
package com.brivolio.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import java.util.List;
import java.util.Map;

public class LineView extends View {

	private List<Float> values;
	private Map<String, Boolean> flags;
	private List<String> labels;

	public LineView(Context context, List<Float> values,
			Map<String, Boolean> flags, List<String> labels) {
		super(context);
		this.values = values;
		this.flags = flags;
		this.labels = labels;
	}

	@SuppressLint("DrawAllocation")
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		Paint paint = new Paint();
		paint.setColor(Color.GRAY);
		// Both paints use a 20-pixel stroke, which sets the bar thickness.
		paint.setStrokeWidth(20);
		Paint yellowPaint = new Paint();
		yellowPaint.setColor(Color.YELLOW);
		yellowPaint.setStrokeWidth(20);
		// values holds triples (x, startY, endY), one per label
		for (int i = 0; i < values.size(); i += 3) {
			// Triple index i maps to label i / 3, so i = 6 reads labels.get(2). Labels absent from
			// flags fall back to grey, the same as labels mapped to false.
			if (flags.containsKey(labels.get(i / 3))) {
				if (flags.get(labels.get(i / 3))) {
					canvas.drawLine(values.get(i), values.get(i + 1),
							values.get(i), values.get(i + 2), yellowPaint);
				} else {
					canvas.drawLine(values.get(i), values.get(i + 1),
							values.get(i), values.get(i + 2), paint);
				}
			} else {
				canvas.drawLine(values.get(i), values.get(i + 1),
						values.get(i), values.get(i + 2), paint);
			}
		}
	}
}

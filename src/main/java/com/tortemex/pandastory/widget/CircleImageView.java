/*
 * Clips the normal ImageView drawing to the largest circle centred in the view.
 */
package com.tortemex.pandastory.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 把图片裁成圆形显示的ImageView
 */
public class CircleImageView extends ImageView {

	private final Path clipPath = new Path();

	public CircleImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int w = getWidth();
		int h = getHeight();
		clipPath.reset();
		// The radius uses the shorter side, e.g. a 200x100 view gets a circle of radius 50 centred
		// at (100, 50).
		clipPath.addCircle(w / 2f, h / 2f, Math.min(w, h) / 2f, Path.Direction.CW);
		int saveCount = canvas.save();
		canvas.clipPath(clipPath);
		super.onDraw(canvas);
		// Restoring the saved state removes the clip, so later drawing on this canvas is not
		// clipped.
		canvas.restoreToCount(saveCount);
	}
}

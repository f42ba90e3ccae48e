/*
 * A Canvas that records the centre and radius of each drawCircle() call and the text of each
 * drawText(String, ...) call in public lists, then draws as usual. drawn() sizes its bitmap from
 * the view, so the view must already be laid out: Bitmap.createBitmap() throws on a zero width or
 * height.
 */
package com.fennetro.wmt;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/** A canvas that also notes the circles and texts drawn on it. */
public class RecordingCanvas extends Canvas {
	/**
	 * Each entry is {cx, cy, radius}, in call order.
	 */
	public final List<float[]> circles = new ArrayList<float[]>();
	public final List<String> texts = new ArrayList<String>();

	public RecordingCanvas(Bitmap bitmap) {
		super(bitmap);
	}

	/** Draws the view on a new recording canvas of its size. */
	public static RecordingCanvas drawn(View view) {
		RecordingCanvas canvas = new RecordingCanvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888));
		view.draw(canvas);
		return canvas;
	}

	@Override
	public void drawCircle(float cx, float cy, float radius, Paint paint) {
		circles.add(new float[] {cx, cy, radius});
		super.drawCircle(cx, cy, radius, paint);
	}

	@Override
	public void drawText(String text, float x, float y, Paint paint) {
		// Only this overload is recorded. Text drawn through the other drawText() forms does not
		// appear in the list.
		texts.add(text);
		super.drawText(text, x, y, paint);
	}
}

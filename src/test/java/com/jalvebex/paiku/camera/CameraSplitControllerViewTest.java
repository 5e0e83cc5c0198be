/*
 * Lays out a CameraSplitControllerView built in code at 480 by 480 and draws it onto a bitmap
 * canvas. It then reads the canvas's rectangle history: there must be exactly two rectangles,
 * meeting at one edge, the second dimmed.
 */
package com.jalvebex.paiku.camera;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCanvas;

@RunWith(RobolectricTestRunner.class)
public class CameraSplitControllerViewTest
{
	@Test
	public void aSplitMadeInCodeDrawsAClearAndADimmedHalf()
	{
		FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
		// Built from a Context alone, so the view's own defaults must produce the split without
		// any layout attributes.
		parent.addView(new CameraSplitControllerView(RuntimeEnvironment.getApplication()), 480, 480);
		int size = View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY);
		parent.measure(size, size);
		parent.layout(0, 0, 480, 480);
		Canvas canvas = new Canvas(Bitmap.createBitmap(480, 480, Bitmap.Config.ARGB_8888));
		parent.draw(canvas);

		ShadowCanvas drawn = shadowOf(canvas);
		assertEquals(2, drawn.getRectPaintHistoryCount());
		// The first rectangle's right edge equals the second's left, so the halves touch with no
		// gap or overlap; a delta of 0 makes the float comparison exact.
		assertEquals(drawn.getDrawnRect(0).right, drawn.getDrawnRect(1).left, 0);
		// Alpha 179 of 255 is about 70% opaque black, the dimmed half.
		assertEquals(Color.argb(179, 0, 0, 0), drawn.getDrawnRect(1).paint.getColor());
	}
}

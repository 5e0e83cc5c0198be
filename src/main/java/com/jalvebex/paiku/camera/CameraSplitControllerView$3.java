package com.jalvebex.paiku.camera;

import android.view.MotionEvent;
import android.view.View;

import com.jalvebex.paiku.Utils.PaikuLog;

/**
 * Drag listener on the handle. It only stores handleX/handleY, and onLayout applies them.
 */
class CameraSplitControllerView$3 implements View.OnTouchListener
{
	final CameraSplitControllerView	view;
	
	CameraSplitControllerView$3(CameraSplitControllerView controllerView)
	{
		view = controllerView;
	}
	
	@Override
	public boolean onTouch(View handle, MotionEvent event)
	{
		switch (event.getAction())
		{
			case MotionEvent.ACTION_DOWN:
				PaikuLog.d("CameraSplitControllerView", "touch down");
				handle.setPressed(true);
				break;
				
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_OUTSIDE:
			case MotionEvent.ACTION_CANCEL:
				PaikuLog.d("CameraSplitControllerView", "touch up");
				handle.setPressed(false);
				break;
				
			case MotionEvent.ACTION_MOVE:
				// Event coordinates are relative to the handle. Adding its left/top converts them
				// to the parent view.
				int x = (int) (handle.getLeft() + event.getX());
				int y = (int) (handle.getTop() + event.getY());
				// 0 is LinearLayout.HORIZONTAL.
				if (view.orientation == 0)
				{
					// Centers the handle on the finger, clamped minEdge from both edges. Example:
					// width 720, minEdge 150, handle 60 keeps left within 150..510. The cross axis
					// stays centered.
					int left = Math.min(Math.max(x - handle.getWidth() / 2, view.minEdge), (view.getWidth() - view.minEdge) - handle.getWidth());
					int top = view.getHeight() / 2 - handle.getHeight() / 2;
					view.handleX = left;
					view.handleY = top;
				} else
				{
					int left = view.getWidth() / 2 - handle.getWidth() / 2;
					int top = Math.min(Math.max(y - handle.getHeight() / 2, view.minEdge), (view.getHeight() - view.minEdge) - handle.getHeight());
					view.handleX = left;
					view.handleY = top;
				}
				view.requestLayout();
				view.invalidate();
				break;
				
			default:
				break;
		}
		// Every event is consumed, so the handle keeps receiving the rest of the gesture.
		return true;
	}
}

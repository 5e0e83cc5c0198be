/*
 * Provides a top bar layout with a title slot and left and right button slots. It expects its
 * inflated children to carry the camera_top_bar ids, and each setter swaps in a single view per
 * slot.
 */
package com.jalvebex.paiku.camera;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.jalvebex.paiku.R;

public class CameraTopBar extends FrameLayout {

	public CameraTopBar(Context context) {
		super(context);
	}

	public CameraTopBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CameraTopBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Does nothing if the title view is absent.
	 */
	public void setTitle(String title) {
		TextView tvTitle = (TextView) findViewById(R.id.camera_top_bar_title);
		if (tvTitle != null) {
			tvTitle.setText(title);
		}
	}

	public void setLeftBarButton(View button) {
		// Only Button instances get the 17dip white text; other views keep their own styling.
		if(button instanceof Button){
            ((Button)button).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
            ((Button)button).setTextColor(button.getContext().getResources().getColor(R.color.white));
        }
		button.setPadding(0, 0, 0, 0);
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
			ViewGroup.LayoutParams.WRAP_CONTENT,
			ViewGroup.LayoutParams.WRAP_CONTENT);
		// Unlike setTitle, there is no null check here, so the layout must contain this wrapper.
		FrameLayout leftButtonWrapper = 
			(FrameLayout) findViewById(R.id.camera_top_bar_left_button_wrapper);
		// Clearing the wrapper first keeps at most one left button; a second call replaces the
		// first.
		leftButtonWrapper.removeAllViews();
		leftButtonWrapper.addView(button, params);
		requestLayout();
	}

	public void setRightBarButton(View button) {
        if(button instanceof Button){
            ((Button)button).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
            ((Button)button).setTextColor(button.getContext().getResources().getColor(R.color.white));
        }
		button.setPadding(0, 0, 0, 0);
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		FrameLayout rightButtonWrapper = 
			(FrameLayout) findViewById(R.id.camera_top_bar_right_button_wrapper);
		// Same rule as on the left: one right button at a time, replaced on each call.
		rightButtonWrapper.removeAllViews();
		rightButtonWrapper.addView(button, params);
		requestLayout();
	}
}

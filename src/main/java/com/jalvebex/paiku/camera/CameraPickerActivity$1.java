package com.jalvebex.paiku.camera;

import android.view.animation.Animation;

/**
 * Only onAnimationEnd acts. Finishing there lets the slide-out play fully before the picker
 * closes.
 */
class CameraPickerActivity$1 implements Animation.AnimationListener
{
	final CameraPickerActivity activity;
	
	CameraPickerActivity$1(CameraPickerActivity activity)
	{
		this.activity = activity;
	}
	
	@Override
	public void onAnimationStart(Animation animation)
	{
	}
	
	@Override
	public void onAnimationRepeat(Animation animation)
	{
	}
	
	@Override
	public void onAnimationEnd(Animation animation)
	{
		activity.finish();
	}
}

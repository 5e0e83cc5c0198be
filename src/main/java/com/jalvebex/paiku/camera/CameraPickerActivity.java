/*
 * Shows a two-button chooser that slides up over a fading dim background and opens
 * PaikuCameraActivity. onCreate starts the slide-in and fade-in. A back press plays the reverse
 * slide and fade, and FinishOnHideListener finishes the activity when the slide-out ends. Tapping
 * either button starts the camera activity and finishes this one at once.
 */
package com.jalvebex.paiku.camera;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;

import com.jalvebex.paiku.BaseActivity;
import com.jalvebex.paiku.R;

public class CameraPickerActivity extends BaseActivity
{	
	private View						dimBackground	= null;
	private View						buttonWrapper	= null;
	
	private TranslateAnimation			showAnimation	= null;
	private TranslateAnimation			hideAnimation	= null;
	
	private View.OnClickListener		clickListener	= new CategoryClickListener(this);
	
	@Override
	public void onBackPressed()
	{
		// Super is not called, so back does not close the activity right away; it closes only when
		// hideAnimation ends and its listener calls finish.
		buttonWrapper.startAnimation(hideAnimation);
		
		// The fade-out runs on the dim view's parent rather than on the dim view itself, and
		// fillAfter holds it at alpha 0 until the activity finishes.
		AlphaAnimation animation = new AlphaAnimation(1.0f, 0.0f);
		animation.setDuration(200);
		animation.setFillAfter(true);
		((View) dimBackground.getParent()).startAnimation(animation);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_camera_picker);
		
		findViewById(R.id.btn_normal_category).setOnClickListener(clickListener);
		findViewById(R.id.btn_split_category).setOnClickListener(clickListener);
		
		dimBackground = findViewById(R.id.view_dim_background);
		buttonWrapper = findViewById(R.id.btn_wrapper);
		
		// Y goes from 1.0 to 0.0 of the wrapper's own height, so it slides up from one full height
		// below into place; fillAfter keeps it there after the animation ends.
		showAnimation = new TranslateAnimation(
				TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
				TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
				TranslateAnimation.RELATIVE_TO_SELF, 1.0f,
				TranslateAnimation.RELATIVE_TO_SELF, 0.0f);
		showAnimation.setDuration(200);
		showAnimation.setInterpolator(new DecelerateInterpolator());
		showAnimation.setFillAfter(true);
		buttonWrapper.startAnimation(showAnimation);
		
		// The reverse of showAnimation: Y goes from 0.0 to 1.0 of its own height, sliding the
		// wrapper out downward.
		hideAnimation = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
				TranslateAnimation.RELATIVE_TO_SELF, 1.0f);
		hideAnimation.setDuration(200);
		hideAnimation.setFillAfter(true);
		// finishes the activity once the buttons have slid out
		hideAnimation.setAnimationListener(new FinishOnHideListener(this));
		
		AlphaAnimation animation = new AlphaAnimation(0.0f, 1.0f);
		animation.setDuration(200);
		animation.setFillAfter(true);
		dimBackground.startAnimation(animation);
	}
	
	private static class FinishOnHideListener implements Animation.AnimationListener
	{
		final CameraPickerActivity activity;
	
		FinishOnHideListener(CameraPickerActivity activity)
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
	
	private static class CategoryClickListener implements View.OnClickListener
	{
		final CameraPickerActivity activity;
	
		CategoryClickListener(CameraPickerActivity activity)
		{
			this.activity = activity;
		}
	
		@Override
		public void onClick(View v)
		{
			Intent intent = new Intent(activity, PaikuCameraActivity.class);
			switch (v.getId())
			{
				case R.id.btn_normal_category:
				{
					break;
				}
				// Only the split button adds the category extra, with value 16; the normal button
				// sends the intent without it.
				case R.id.btn_split_category:
				{
					intent.putExtra("paiku_record_key_camera_category", 16);
					break;
				}
				default:
					break;
			}
			activity.startActivity(intent);
			// Finishing right after the launch drops the picker from the back stack, so leaving
			// the camera does not return here.
			activity.finish();
		}
	}
}

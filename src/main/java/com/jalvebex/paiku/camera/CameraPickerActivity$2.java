package com.jalvebex.paiku.camera;

import android.content.Intent;
import android.view.View;

import com.jalvebex.paiku.R;

/**
 * Shared by both picker buttons. Either one opens the camera and then closes the picker.
 */
class CameraPickerActivity$2 implements View.OnClickListener
{
	final CameraPickerActivity activity;
	
	CameraPickerActivity$2(CameraPickerActivity activity)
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
			case R.id.btn_split_category:
			{
				// Only the split button sets this extra. The normal button leaves it absent.
				intent.putExtra("paiku_record_key_camera_category", 16);
				break;
			}
			default:
				break;
		}
		activity.startActivity(intent);
		// Finishing removes the picker from the back stack, so leaving the camera does not return
		// here.
		activity.finish();
	}
}

package com.jalvebex.paiku.camera;

import android.view.View;

/**
 * The back button of MusicBillboardActivity's top bar: closes the billboard without a result.
 */
class BackClickListener implements View.OnClickListener
{
	private final MusicBillboardActivity activity;

	BackClickListener(MusicBillboardActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public void onClick(View v)
	{
		activity.finish();
	}
}

/*
 * Finishes the billboard activity on click without setting a result, so the caller receives
 * RESULT_CANCELED.
 */
package com.jalvebex.paiku.camera;

import android.view.View;

/**
 * The back button of MusicBillboardActivity's top bar: closes the billboard without a result.
 */
class BillboardBackClickListener implements View.OnClickListener
{
	private final MusicBillboardActivity activity;

	BillboardBackClickListener(MusicBillboardActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public void onClick(View v)
	{
		activity.finish();
	}
}

package com.jalvebex.paiku.camera;

import android.view.View;

/**
 * The back button of MusicSongListActivity's top bar: back to the billboard without a result.
 */
class BackClickListener2 implements View.OnClickListener
{
	private final MusicSongListActivity activity;

	BackClickListener2(MusicSongListActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public void onClick(View v)
	{
		activity.finish();
	}
}

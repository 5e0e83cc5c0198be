/*
 * Closes the song list on a click; finish runs with no setResult, so the caller gets the default
 * canceled result.
 */
package com.jalvebex.paiku.camera;

import android.view.View;

/**
 * The back button of MusicSongListActivity's top bar: back to the billboard without a result.
 */
class SongListBackClickListener implements View.OnClickListener
{
	private final MusicSongListActivity activity;

	SongListBackClickListener(MusicSongListActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public void onClick(View v)
	{
		activity.finish();
	}
}

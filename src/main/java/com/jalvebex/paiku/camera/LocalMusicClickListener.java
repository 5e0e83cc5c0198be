/*
 * Opens the system content picker filtered to audio types with request code 0, so the pick comes
 * back alongside the song list's choices.
 */
package com.jalvebex.paiku.camera;

import android.content.Intent;
import android.view.View;

/**
 * The local-music button of MusicBillboardActivity: lets the user pick an audio file; the pick
 * comes back through the billboard's onActivityResult like a song of the list.
 */
class LocalMusicClickListener implements View.OnClickListener
{
	private final MusicBillboardActivity activity;

	LocalMusicClickListener(MusicBillboardActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public void onClick(View v)
	{
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("audio/*");
		activity.startActivityForResult(intent, 0);
	}
}

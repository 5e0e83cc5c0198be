/*
 * Turns the ListView position into a billboardItems index by subtracting the header count, then
 * branches. Below zero is the header, at or past the size is the footer, and anything else is a
 * billboard row.
 */
package com.jalvebex.paiku.camera;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import com.jalvebex.paiku.content.BillboardNode;

/**
 * A tap on MusicBillboardActivity's list: the "no music" header returns an empty choice, a
 * billboard opens its songs (MusicSongListActivity), whose choice the billboard passes back. The
 * load-more footer does nothing.
 */
class BillboardItemClickListener implements AdapterView.OnItemClickListener
{
	private final MusicBillboardActivity activity;

	BillboardItemClickListener(MusicBillboardActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		// Example: with one header, position 0 gives -1 (the header) and position 3 gives index 2.
		int index = position - activity.billboardList.getHeaderViewsCount();
		if (index < 0)
		{
			activity.setResult(Activity.RESULT_OK, new Intent());
			activity.finish();
			return;
		}
		if (index >= activity.billboardItems.size())
		{
			return;
		}
		BillboardNode billboard = (BillboardNode) activity.billboardItems.get(index);
		Intent intent = new Intent(activity, MusicSongListActivity.class);
		// The extras carry the billboard's id and title. Request code 0 is the one
		// LocalMusicClickListener also uses, so both choices arrive through the same
		// onActivityResult path.
		intent.putExtra("key_music_type_id", billboard.id);
		intent.putExtra("key_music_type_title", billboard.title);
		activity.startActivityForResult(intent, 0);
	}
}

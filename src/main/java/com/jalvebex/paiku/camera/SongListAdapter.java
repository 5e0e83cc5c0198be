/*
 * Backs a ListView with the activity's songs list, read live on each call, using the same
 * recycled-row pattern. A row is inflated only when there is no convertView, its two TextViews are
 * cached in a ViewHolder tag, and every call rebinds the title and the singer-plus-length line.
 */
package com.jalvebex.paiku.camera;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.jalvebex.paiku.R;
import com.jalvebex.paiku.model.SongInfo;

/**
 * The rows of MusicSongListActivity's songs: name, then singer and length.
 */
class SongListAdapter extends BaseAdapter
{
	private final MusicSongListActivity activity;

	SongListAdapter(MusicSongListActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public int getCount()
	{
		return activity.songs.size();
	}

	@Override
	public Object getItem(int position)
	{
		return activity.songs.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		// The position is the id, so ids shift when the list changes.
		return position;
	}

	class ViewHolder
	{
		TextView title;
		TextView singer;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		ViewHolder holder = null;
		if (convertView == null)
		{
			convertView = LayoutInflater.from(activity).inflate(R.layout.song_list_item, parent, false);
			holder = new ViewHolder();
			holder.title = (TextView) convertView.findViewById(R.id.song_list_tv_title);
			holder.singer = (TextView) convertView.findViewById(R.id.song_list_tv_singer);
			convertView.setTag(holder);
		}
		else
		{
			holder = (ViewHolder) convertView.getTag();
		}
		SongInfo song = (SongInfo) activity.songs.get(position);
		holder.title.setText(song.title);
		// Two spaces separate singer and length, so a singer Foo with duration 200 shows as Foo
		// 3:20.
		holder.singer.setText(song.singer + "  " + String.format("%d:%02d", song.duration / 60, song.duration % 60));
		return convertView;
	}
}

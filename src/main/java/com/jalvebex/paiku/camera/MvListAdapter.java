/*
 * Backs a ListView with the activity's mvList, which is read afresh on every call, so counts and
 * rows always match what the activity holds and nothing is copied. getView inflates a row only
 * when the ListView offers no recycled one. It keeps the row's three child views in a ViewHolder
 * stored as the row's tag, and on every call rebinds the thumbnail, title and length for the
 * position asked.
 */
package com.jalvebex.paiku.camera;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.jalvebex.paiku.R;
import com.jalvebex.paiku.Utils.PaikuUtils;
import com.jalvebex.paiku.Views.HttpThumbnailView;
import com.jalvebex.paiku.model.MvInfo;

/**
 * The rows of MVListActivity's mvList: thumbnail, name and length of each MV.
 */
class MvListAdapter extends BaseAdapter
{
	private final MVListActivity activity;

	MvListAdapter(MVListActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public int getCount()
	{
		// After mvList changes, the ListView sees the new size only once notifyDataSetChanged is
		// called on this adapter.
		return activity.mvList.size();
	}

	@Override
	public Object getItem(int position)
	{
		return activity.mvList.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	class ViewHolder
	{
		HttpThumbnailView thumb;
		TextView title;
		TextView duration;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		ViewHolder holder = null;
		if (convertView == null)
		{
			convertView = LayoutInflater.from(activity).inflate(R.layout.mv_list_item, parent, false);
			holder = new ViewHolder();
			holder.thumb = (HttpThumbnailView) convertView.findViewById(R.id.mv_list_iv_thumb);
			holder.title = (TextView) convertView.findViewById(R.id.mv_list_tv_title);
			holder.duration = (TextView) convertView.findViewById(R.id.mv_list_tv_duration);
			convertView.setTag(holder);
		}
		else
		{
			holder = (ViewHolder) convertView.getTag();
		}
		MvInfo mv = (MvInfo) activity.mvList.get(position);
		PaikuUtils.setThumbnail(holder.thumb, mv.thumbUrl, false);
		holder.title.setText(mv.title);
		// Seconds become minutes and two-digit seconds: 125 gives 2:05 and 59 gives 0:59; minutes
		// are not capped, so 3600 gives 60:00.
		holder.duration.setText(String.format("%d:%02d", mv.duration / 60, mv.duration % 60));
		return convertView;
	}
}

/*
 * Reads the activity's billboardItems directly rather than keeping a copy, so every
 * notifyDataSetChanged after the list is refilled shows the new rows. The ListView adds the header
 * and footer rows itself, so positions here are already item indices. Rows are recycled through a
 * ViewHolder tag, and icons load through PaikuUtils.setThumbnail.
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
import com.jalvebex.paiku.content.BillboardNode;

/**
 * The rows of MusicBillboardActivity's billboardItems: icon, name and description of each
 * billboard.
 */
class MusicListAdapter extends BaseAdapter
{
	private final MusicBillboardActivity activity;

	MusicListAdapter(MusicBillboardActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public int getCount()
	{
		return activity.billboardItems.size();
	}

	@Override
	public Object getItem(int position)
	{
		return activity.billboardItems.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		// The position doubles as the id; the rows have no stable ids.
		return position;
	}

	class ViewHolder
	{
		HttpThumbnailView icon;
		TextView title;
		TextView desc;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		ViewHolder holder = null;
		if (convertView == null)
		{
			// Inflated against the parent but not attached to it, because the ListView attaches
			// rows itself.
			convertView = LayoutInflater.from(activity).inflate(R.layout.billboard_list_item, parent, false);
			holder = new ViewHolder();
			holder.icon = (HttpThumbnailView) convertView.findViewById(R.id.billboard_list_iv_icon);
			holder.title = (TextView) convertView.findViewById(R.id.billboard_list_tv_title);
			holder.desc = (TextView) convertView.findViewById(R.id.billboard_list_tv_desc);
			convertView.setTag(holder);
		}
		else
		{
			// A recycled row keeps its holder, so only the three values bound below change.
			holder = (ViewHolder) convertView.getTag();
		}
		BillboardNode billboard = (BillboardNode) activity.billboardItems.get(position);
		PaikuUtils.setThumbnail(holder.icon, billboard.iconUrl, false);
		holder.title.setText(billboard.title);
		holder.desc.setText(billboard.desc);
		return convertView;
	}
}

/*
 * Binds PaikuNode rows into recycled views whose ViewHolder tag holds the row's data index. Inline
 * play is a small state machine over playingIndex, playingView and urlRequest. autoPlay picks a
 * row and asks the server for its play URL. urlHandler starts that row's video view once the
 * matching reply arrives. stop() resets all three fields and shrinks the view to zero so the
 * thumbnail shows again. paused is kept apart, so a URL that arrives while the activity is paused
 * loads without playing and resume starts it.
 */
package com.jalvebex.paiku.adapter;

import android.app.Activity;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.cr_wd.android.network.HttpHandler;
import com.cr_wd.android.network.HttpResponse;
import com.jalvebex.paiku.R;
import com.jalvebex.paiku.VideoViewCustom;
import com.jalvebex.paiku.Utils.PaikuLog;
import com.jalvebex.paiku.Utils.PaikuServerApi;
import com.jalvebex.paiku.Utils.PaikuServerClient;
import com.jalvebex.paiku.Utils.PaikuUtils;
import com.jalvebex.paiku.Utils.XMLReader;
import com.jalvebex.paiku.Views.HttpThumbnailView;
import com.jalvebex.paiku.common.FragmentType;
import com.jalvebex.paiku.content.PaikuNode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParserException;

/**
 * The video list of action/ActionDetailActivity: one PaikuNode per row (thumbnail, title, author,
 * play count); a tap on a row opens the video's detail. autoPlay plays one row inline, looping,
 * over its thumbnail; the row stops when it leaves the screen, and pause, resume and release
 * follow the activity.
 */
public class ItemListAdapter extends BaseAdapter implements View.OnClickListener
{
	private static final String TAG = "ItemListAdapter";

	private Activity activity = null;
	private ListView listView = null;
	private ArrayList items = null;
	private FragmentType type = null;
	/**
	 * Index in items of the row that plays or waits for its play URL; -1 when none does.
	 */
	private int playingIndex = -1;
	/**
	 * The VideoViewCustom inside the chosen row; getView compares holders to it by identity to
	 * spot a recycled row.
	 */
	private VideoViewCustom playingView = null;
	/**
	 * -1 means no play URL request is in flight.
	 */
	private int urlRequest = -1;
	/**
	 * Set by pause() and cleared by resume(); start(Uri) reads it to hold back a video that
	 * arrives while the activity is paused.
	 */
	private boolean paused = false;

	public ItemListAdapter(Activity activity, ListView listView, ArrayList items, FragmentType type)
	{
		this.activity = activity;
		this.listView = listView;
		this.items = items;
		this.type = type;
	}

	@Override
	public int getCount()
	{
		return items == null ? 0 : items.size();
	}

	@Override
	public Object getItem(int position)
	{
		return items.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	class ViewHolder
	{
		/**
		 * Data index last bound into this row, read by onClick and by the recycle check in
		 * getView.
		 */
		int index;
		HttpThumbnailView thumb;
		VideoViewCustom video;
		TextView title;
		TextView name;
		TextView playCount;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		ViewHolder holder = null;
		if (convertView == null)
		{
			convertView = LayoutInflater.from(activity).inflate(R.layout.item_list_item, parent, false);
			holder = new ViewHolder();
			holder.thumb = (HttpThumbnailView) convertView.findViewById(R.id.item_list_iv_thumb);
			holder.video = (VideoViewCustom) convertView.findViewById(R.id.item_list_video);
			holder.title = (TextView) convertView.findViewById(R.id.item_list_tv_title);
			holder.name = (TextView) convertView.findViewById(R.id.item_list_tv_name);
			holder.playCount = (TextView) convertView.findViewById(R.id.item_list_tv_play_count);
			convertView.setTag(holder);
			// One listener serves every row; onClick reads the index from the holder tag because
			// the view is reused for other positions.
			convertView.setOnClickListener(this);
		}
		else
		{
			holder = (ViewHolder) convertView.getTag();
			// A recycled row that still plays another video stops it first.
			if (holder.video == playingView && holder.index != position)
				stop();
		}
		// Set only after the recycle check, which needs the old index to tell whether the playing
		// video belongs to this row.
		holder.index = position;
		PaikuNode node = (PaikuNode) items.get(position);
		PaikuUtils.setThumbnail(holder.thumb, node.paikuServerThumbUrl, false);
		// A finished event lists its entries in ranking order, so they are numbered from 1.
		if (type == FragmentType.ActionDetailFinishFragment)
			holder.title.setText((position + 1) + "." + node.paikuTitle);
		else
			holder.title.setText(node.paikuTitle);
		holder.name.setText(node.paikuTakenUser);
		// times_play is a format string that takes the view count as its argument.
		holder.playCount.setText(activity.getString(R.string.times_play, node.paikuViewCount));
		return convertView;
	}

	@Override
	public void onClick(View v)
	{
		int index = ((ViewHolder) v.getTag()).index;
		// Guards against a row still tagged with an index past the end after the list has shrunk.
		if (index < getCount())
			PaikuUtils.startMovieDetailActivity((PaikuNode) items.get(index), activity);
	}

	/**
	 * Plays the first video row in the visible list positions first..last whose top is on screen;
	 * header and footer rows are skipped. A row that already plays keeps playing.
	 */
	public void autoPlay(int first, int last)
	{
		// ListView positions count header rows and items indices do not: with one header, visible
		// position 3 is items index 2.
		int headers = listView.getHeaderViewsCount();
		for (int position = first; position <= last; position++)
		{
			int index = position - headers;
			// getChildAt takes an index among the attached children, so position minus first maps
			// the first visible position to child 0.
			View row = listView.getChildAt(position - first);
			// A negative top means the row is partly scrolled off the top, so the next row is
			// tried; for example, first=5 with child 0 at top -40 moves on to position 6.
			if (index >= 0 && index < getCount() && row != null && row.getTop() >= 0)
			{
				// Only a different row stops the current one and sends a new request; the returned
				// id becomes the only one urlHandler accepts.
				if (index != playingIndex)
				{
					stop();
					playingIndex = index;
					playingView = ((ViewHolder) row.getTag()).video;
					urlRequest = PaikuServerClient.Instance().getPaikuPlayerUrl(((PaikuNode) items.get(index)).paikuId, urlHandler);
				}
				// Returns at the first eligible row, whether it was just chosen or already
				// playing, so later rows are never considered.
				return;
			}
		}
	}

	/**
	 * Stops the playing row once it has left the visible positions.
	 */
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
	{
		// Adds the header count back to get a ListView position. Example: playingIndex 2 with one
		// header is position 3; with firstVisibleItem 4 that is off screen, so the video stops.
		int position = playingIndex + listView.getHeaderViewsCount();
		// The playingIndex check matters: with nothing playing, -1 plus one header is 0, which is
		// in range when the list is at its top.
		if (playingIndex >= 0 && (position < firstVisibleItem || position >= firstVisibleItem + visibleItemCount))
			stop();
	}

	public void pause()
	{
		paused = true;
		// Only a video that is playing is paused; a row still waiting for its URL is held back by
		// paused instead.
		if (playingView != null && playingView.isPlaying())
			playingView.pause();
	}

	public void resume()
	{
		paused = false;
		// A row still waiting for its URL starts when the URL arrives.
		if (playingView != null && urlRequest == -1)
			playingView.start();
	}

	public void release()
	{
		stop();
	}

	private void stop()
	{
		// Clearing urlRequest makes urlHandler ignore any reply still in flight, because its
		// requestId no longer matches.
		urlRequest = -1;
		playingIndex = -1;
		if (playingView != null)
		{
			playingView.stopPlayback();
			// Zero dimensions collapse the video view so the row's thumbnail shows again;
			// requestLayout applies the new size.
			playingView.setDimensions(0, 0);
			playingView.requestLayout();
			playingView = null;
		}
	}

	/**
	 * Sizes the row's video view to its thumbnail and starts the video, looping.
	 */
	private void start(Uri uri)
	{
		// The thumbnail is looked up within the video view's parent and its size is copied, so the
		// video covers it exactly.
		View row = (View) playingView.getParent();
		HttpThumbnailView thumb = (HttpThumbnailView) row.findViewById(R.id.item_list_iv_thumb);
		playingView.setDimensions(thumb.getWidth(), thumb.getHeight());
		playingView.requestLayout();
		playingView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp)
			{
				// Set on every prepare, so the video restarts when it reaches its end.
				mp.setLooping(true);
			}
		});
		playingView.setVideoURI(uri);
		// When paused is set the URI is still loaded; resume() starts it later because urlRequest
		// is already -1 by then.
		if (!paused)
			playingView.start();
	}

	private HttpHandler urlHandler = new HttpHandler() {
		@Override
		public void onSuccess(HttpResponse response)
		{
			// Only the reply to the newest request counts; stop() has dropped the others.
			if (response.requestId != urlRequest)
				return;
			// Cleared before parsing so resume() can tell that the URL has arrived.
			urlRequest = -1;
			String url = null;
			try
			{
				HashMap map = XMLReader.parseToHashMap(response.getResponseString());
				if (PaikuServerApi.getResponseCode(map) == 0)
				{
					// One PlayUrl element, as the detail screen's player reads it.
					Object playUrl = XMLReader.retrieveXMLMapForPath(map, "response.PlayUrlList.PlayUrl");
					// Anything other than a single map, or a map without item_url, leaves url
					// null.
					if (playUrl instanceof HashMap && ((HashMap) playUrl).get("item_url") != null)
						url = ((HashMap) playUrl).get("item_url").toString();
				}
			}
			catch (XmlPullParserException e)
			{
			}
			catch (IOException e)
			{
			}
			PaikuLog.d(TAG, "play url: " + url);
			// Every failure path (rc not 0, a parse exception, no item_url) ends here with url
			// null and stops the row.
			if (url != null)
				start(Uri.parse(url));
			else
				stop();
		}

		@Override
		public void onError(HttpResponse response)
		{
			// An error from an older request is ignored, so it cannot stop a row chosen since.
			if (response.requestId == urlRequest)
				stop();
		}

		@Override
		public void onCancel(HttpResponse response)
		{
		}

		@Override
		public void onStart(HttpResponse response)
		{
		}

		@Override
		public void onRetry(HttpResponse response)
		{
		}
	};
}
